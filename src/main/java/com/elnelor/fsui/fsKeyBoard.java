/*
 * Maps a touch to a key by row and column, edits the shared text, then calls every listener with a
 * null view so each focused field copies the text. The key grid is worked out from the current
 * Layout on every draw and touch, so it follows the keyboard's size. Only the done key skips the
 * listeners.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.anUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard drawn on the dialog and shared by its fsEdit fields. A key acts when it is pressed: it
 * changes text and then notifies every listener; each field copies text only while it has the
 * focus. "确定" hides the keyboard.
 */
public class fsKeyBoard extends fsView {
    public static int MODE_TEXT = 0;
    static final String BACK = "退格";
    static final String DONE = "确定";
    // Four rows of equal-width keys, each row centred.
    static final String[][] ROWS = {
        {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
        {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
        {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
        {"z", "x", "c", "v", "b", "n", "m", BACK, DONE},
    };

    public String text = "";
    /** Only the text layout exists, so the mode is kept but changes no key. */
    int keyMode = MODE_TEXT;
    List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

    public fsKeyBoard(CGRect rect) {
        super(rect);
    }

    public void setKeyMode(int mode) {
        keyMode = mode;
    }

    public void addListener(View.OnClickListener listener) {
        listeners.add(listener);
    }

    /**
     * Every key is a tenth of the width, since the longest row has ten keys.
     */
    float keyWidth() { return Layout.width / 10f; }
    float keyHeight() { return Layout.height / (float) ROWS.length; }
    /**
     * Shorter rows are shifted right by half the missing keys: at 1080 pixels wide a key is 108,
     * so a nine-key row starts at 54.
     */
    float rowLeft(int row) { return (10 - ROWS[row].length) * keyWidth() / 2; }

    @Override
    public void onDraw(Canvas canvas) {
        if (visible == false)
            return;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, Layout.width, Layout.height, paint);
        float kw = keyWidth(), kh = keyHeight();
        for (int r = 0; r < ROWS.length; r++) {
            for (int c = 0; c < ROWS[r].length; c++) {
                float x = rowLeft(r) + c * kw;
                paint.setColor(Color.WHITE);
                canvas.drawRect(x + 2, r * kh + 2, x + kw - 2, (r + 1) * kh - 2, paint);
                // The two word keys use size 12, single characters 20, both through
                // anUtils.scaleSize; each key is inset 2 pixels on every side.
                drawText(ROWS[r][c], canvas, x, r * kh + kh / 2, kw, Color.BLACK, anUtils.scaleSize(ROWS[r][c].length() > 1 ? 12 : 20), 0);
            }
        }
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        int r = (int) (y / keyHeight());
        if (r < 0 || r >= ROWS.length) return true;
        // floor sends a touch left of a centred row to -1, where truncation would give column 0:
        // at x 30 on a nine-key row, (30 - 54) / 108 floors to -1 and is ignored.
        int c = (int) Math.floor((x - rowLeft(r)) / keyWidth());
        if (c < 0 || c >= ROWS[r].length) return true;
        String key = ROWS[r][c];
        if (key.equals(DONE)) {
            visible = false;
            return true;
        }
        if (key.equals(BACK)) {
            // Backspace on empty text changes nothing, but the listeners are still called.
            if (text.length() > 0) text = text.substring(0, text.length() - 1);
        } else {
            text = text + key;
        }
        for (View.OnClickListener listener : listeners) {
            listener.onClick(null);
        }
        // Any touch inside the keyboard counts as handled, even in the gaps between keys.
        return true;
    }
}
