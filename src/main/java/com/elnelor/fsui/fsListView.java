/*
 * Keeps its rows in its own list instead of the fsView children, so drawing and touch routing are
 * done here by row index. The row under a down is remembered, and the move and up after it go to
 * that row even when the finger leaves it.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;

import com.elnelor.common.CGRect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of fsItemView stacked from the top, each itemHeight pixels tall whatever the row's own
 * rect says. Rows past the bottom of the list are cut off.
 */
public class fsListView extends fsView {
    public int itemHeight = 0;
    List<fsItemView> items = new CopyOnWriteArrayList<fsItemView>();
    private fsItemView touchedItem;
    private int touchedTop;

    public fsListView(CGRect rect) {
        super(rect);
    }

    public void clear() {
        items.clear();
    }

    public void addItemView(fsItemView item) {
        items.add(item);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (visible == false)
            return;
        canvas.save();
        canvas.clipRect(0, 0, Layout.width, Layout.height);
        for (int i = 0; i < items.size(); i++) {
            canvas.save();
            // Rows are placed only by index, whatever their bounds; with itemHeight 0 every row is
            // drawn at the top.
            canvas.translate(0, i * itemHeight);
            items.get(i).onDraw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        touchedItem = null;
        // With no row height set, touches are ignored and no division by zero happens.
        if (itemHeight <= 0) return false;
        // With itemHeight 100, y 250 picks row 2; touchedTop is 200, so the row sees y 50.
        int row = y / itemHeight;
        if (row >= items.size()) return false;
        touchedItem = items.get(row);
        touchedTop = row * itemHeight;
        // x is passed unchanged, so rows span the list from its left edge.
        return touchedItem.onTouchDown(x, y - touchedTop);
    }

    @Override
    public boolean onTouchMove(int x, int y) {
        if (touchedItem == null) return false;
        return touchedItem.onTouchMove(x, y - touchedTop);
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        // The row is cleared before the call, so the next gesture starts with no row.
        fsItemView item = touchedItem;
        touchedItem = null;
        if (item == null) return false;
        return item.onTouchUp(x, y - touchedTop);
    }
}
