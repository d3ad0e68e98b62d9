/*
 * Lays out its parts as fractions of the box and keeps them as its own children, so fsView routes
 * their touches and draws them over the white box. The input stays hidden until
 * setInputEnabled(true), and getInputText reads it back afterwards. A button only hides the box;
 * it stays among the page's controls until the next openMessage removes it.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.elnelor.common.CGRect;

/**
 * Message box drawn on the dialog: a title, the message, an optional masked input typed on the
 * shared keyboard, and an OK button with an optional Cancel button. Either button hides the box
 * and then calls its listener with a null view.
 */
public class fsMsgView extends fsView {
    fsEdit input;

    public fsMsgView(CGRect rect, Context context, String title, String message,
                     View.OnClickListener ok, View.OnClickListener cancel, boolean withCancel) {
        super(rect);
        // For a 360-pixel-high box the title is 72 high, the message starts at 72 and is 144 high,
        // the input starts at 216, and the buttons start at 288, each 60 high.
        int w = rect.width, h = rect.height;
        fsLabel titleLabel = new fsLabel(new CGRect(0, 0, w, h / 5));
        titleLabel.text = title;
        titleLabel.bold = true;
        addChild(titleLabel);

        fsEdit messageText = new fsEdit(new CGRect(w / 20, h / 5, w * 9 / 10, h * 2 / 5), context, "", null);
        messageText.multiLine = true;
        messageText.editable = false;
        messageText.setText(message);
        addChild(messageText);

        input = new fsEdit(new CGRect(w / 10, h * 3 / 5, w * 4 / 5, h / 6), context, "edit.png", BaseDialog.keyBoard);
        input.masked = true;
        input.visible = false;
        addChild(input);

        if (withCancel) {
            // With a 560-wide box the two buttons start at 56 and 336 and are each 168 wide.
            addChild(makeButton(new CGRect(w / 10, h * 4 / 5, w * 3 / 10, h / 6), context, "确定", ok));
            addChild(makeButton(new CGRect(w * 6 / 10, h * 4 / 5, w * 3 / 10, h / 6), context, "取消", cancel));
        } else {
            // A single button starts at 35% of the width, so its 30% width is centred: 196 to 364
            // in a 560-wide box.
            addChild(makeButton(new CGRect(w * 35 / 100, h * 4 / 5, w * 3 / 10, h / 6), context, "确定", ok));
        }
    }

    fsButton makeButton(CGRect rect, Context context, String text, final View.OnClickListener listener) {
        fsButton button = new fsButton(rect, context);
        button.text = text;
        button.setNormalImage("button_n.png");
        button.setPressedImage("button_p.png");
        button.onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box hides before the listener runs, so a listener that opens a new box is
                // not hidden by this one.
                visible = false;
                // The keyboard opened for the input closes with the box.
                if (input.visible) BaseDialog.keyBoard.visible = false;
                if (listener != null) listener.onClick(null);
            }
        };
        return button;
    }

    public String getInputText() {
        return input.getText();
    }

    public void setInputEnabled(boolean enabled) {
        input.visible = enabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (visible == false)
            return;
        // White fill, then a grey outline on the same box; the style goes back to fill before the
        // children are drawn.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, Layout.width, Layout.height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, Layout.width, Layout.height, paint);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }
}
