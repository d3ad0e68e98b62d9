/*
 * Turns a finished tap on a row into a listener call: fsListView passes down, move and up in row
 * coordinates, the row hands them to its children, and on up it calls the listener with a new View
 * tagged with the Integer index.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.view.View;

import com.elnelor.common.CGRect;

/**
 * One row of an fsListView. Its children are placed relative to the row. A tap on the row goes to
 * the listener with a View whose tag is the row index given to bindItem.
 */
public class fsItemView extends fsView {
    Context context;
    int index;
    View.OnClickListener onClick;

    public fsItemView(CGRect rect, Context context) {
        super(rect);
        this.context = context;
    }

    public void bindItem(int index, View.OnClickListener listener) {
        this.index = index;
        this.onClick = listener;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        // Children get the up first; the row then reports the tap whatever they returned.
        super.onTouchUp(x, y);
        if (onClick != null) {
            View view = new View(context);
            view.setTag(index);
            onClick.onClick(view);
        }
        return true;
    }
}
