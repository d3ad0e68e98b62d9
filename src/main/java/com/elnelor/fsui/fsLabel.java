/*
 * Draws its text on one line across the full width, vertically centred from Screen.offsetY, with
 * the size passed through anUtils.scaleSize.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;
import android.graphics.Color;

import com.elnelor.common.CGRect;
import com.elnelor.common.anUtils;

/**
 * One line of text in its box, centred (align 0) or from the left (align -1).
 */
public class fsLabel extends fsView {
    public String text = "";
    public int textSize = 20;
    public int textColor = Color.BLACK;
    public int align = 0;
    public boolean bold = false;
    /** Labels always draw one line; multi-line text goes through BaseDialog.addTextView. */
    public boolean singleLine = true;

    public fsLabel(CGRect rect) {
        super(rect);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (visible == false)
            return;
        paint.setFakeBoldText(bold);
        // Drawn from x 0 across the whole width; the fake bold is turned off again after the text
        // is drawn.
        drawText(text, canvas, Layout.paddingLeft, Screen.offsetY, Layout.width, textColor, anUtils.scaleSize(textSize), align);
        paint.setFakeBoldText(false);
    }
}
