/*
 * Draws a one-line text field onto a bitmap and pairs it with an on-screen FSKeyboard. A tap gives
 * the shared keyboard this field's input listener and text and marks the field focused. Each key
 * press then copies the keyboard's whole text back, trimmed to maxLength, and redraws the field. A
 * handler flips cursorVisible on each blink message and redraws; the blink timer stops when the
 * view is detached.
 */
package com.elnelor.uictrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.CGPoint;
import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.common.fsTimer;

/**
 * FSEdit - 文本编辑控件
 *
 * 继承 FSView，使用 Canvas 绘制实现。
 * 支持绑定 FSKeyboard 进行文本输入。
 *
 */
public class FSEdit extends FSView {

    long lastClickTime = 0;
    boolean cursorVisible = true;
    // ---- 成员变量 ----

    private String text = "";
    public boolean editable = false;
    public boolean focused = false;
    public boolean enabled = true;
    public View.OnClickListener userClickListener;
    /**
     * Zero or less means no limit; otherwise the text is cut only once its length exceeds this
     * value.
     */
    public int maxLength = 0;

    /**
     * May be null: the field still draws its text, but it never takes focus or shows a cursor.
     */
    FSKeyboard keyboard;
    String imagePath;


    /**
     * 模拟键盘输入回调
     */
    View.OnClickListener keyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A key view with no tag throws here, and the catch below drops that keystroke
                // without changing the text.
                String key = v.getTag().toString();

                if (!focused) return;
                if (keyboard == null) return;

                // The keyboard owns the edit buffer, and the field mirrors its full text rather
                // than appending the key. With maxLength 5 and a six-character buffer, the text is
                // cut by subString(…, 0, 5) and written back, so both hold the same value.
                String strText = keyboard.getText();
                if (maxLength > 0 && strText.length() > maxLength) {
                    strText = StrCls.subString(strText, 0, maxLength);
                    keyboard.setText(strText);
                }
                setText(strText);

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

//------------------------------------------------------------------------------
// 初始化
//------------------------------------------------------------------------------

    /**
     * @param context      上下文
     * @param x, y         位置
     * @param w, h         尺寸
     */
    public FSEdit(Context context, int x, int y, int w, int h, String imagePath, ConstraintLayout layout, FSKeyboard fsKeyboard) {
        // The listeners and the blink handler are field initializers, so they exist before this
        // body uses them, even the ones declared further down.
        super(context, new CGRect(x, y, w, h), layout.getId());
        this.fontSize = 18;
        editable = true;
        keyboard = fsKeyboard;
        this.imagePath = imagePath;
        layout.addView(this);

        if (keyboard != null) {
            keyboard.setOnInputListener(keyboardListener);
        }
        setOnTouchListener(touchListener);
        cursorTimer = new fsTimer(500, true, cursorBlinkHandler, 1);

    }
    fsTimer cursorTimer;

    // The blink timer ends when the field leaves its layout.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cursorTimer.stop();
    }
    /**
     * 设置文本
     * @param text 文本内容
     */
    public void setText(String text) {
        // Redraws with the cursor hidden until a blink message sets cursorVisible back to true;
        // the keyboard buffer is updated only on the next tap.
        this.text = text;
        refreshImage(false);
    }
    /**
     * 获取文本
     * @return 文本内容
     */
    public String getText() {
        return text;
    }
    public void setUserClickListener(View.OnClickListener listener) {
        this.userClickListener = listener;
    }

    int textColor = Color.BLACK; // 文本颜色



    /**
     * 刷新显示
     */
    void refreshImage(boolean drawCursor) {
        // 获取原始图像
        // Each redraw starts from the bitmap returned for imagePath rather than from the last
        // image shown.
        Bitmap bitmap = scaleBitmapPath(imagePath, frame.width, frame.height);

        // 创建Canvas

        Canvas canvas = new Canvas(bitmap);

        // 在图像上绘制文本
        float x = 5; // 左边缘
        float y = frame.height / 2f; // 垂直居中

        // The returned value becomes the cursor's x: a return of 120 puts the cursor at 125. The
        // cursor's y uses integer division, so a height of 45 gives 22 where the text uses 22.5.
        int cursorX = drawText(text, canvas, x, y, frame.width, textColor, fontSize, -1);
        // 绘制闪烁光标
        if (drawCursor) {
            if (keyboard != null) {
                if (enabled && focused) {
                    cursorX = cursorX + 5;
                    drawCursor(cursorX, frame.getHeight() / 2, canvas);
                }
            }
        }

        // 设置修改后的图像到ImageView
        this.setImageBitmap(bitmap);


    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the field, so that
     * thread must have one.
     */
    public Handler cursorBlinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // 切换光标显示状态，实现闪烁效果
                cursorVisible = !cursorVisible;
                // The cursor shows on every other message; cursorVisible starts true, so the first
                // message hides it.
                refreshImage(cursorVisible);

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    void drawCursor(int x, int y, Canvas canvas)  {
        // The cursor's size goes through anUtils.scaleSize, while the text uses fontSize directly;
        // the cursor is black whatever textColor is.
        int h_fontSize = anUtils.scaleSize(fontSize);
        drawText("|", canvas, x, y, 20, Color.BLACK, h_fontSize, -1);
    }
    // 触摸事件监听器
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int rx, ry;
            rx = (int)event.getX();
            ry = (int)event.getY();
            CGPoint pt = toViewPoint(rx, ry);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                handleTap(pt.x, pt.y);
            }
            // Consuming every event keeps the View's own click handling from running, so callers
            // hook in through userClickListener.
            return true; // 消费事件
        }
    };

    void handleTap(int x, int y) {
        if (isTouchable()) {
            if (enabled == true) {
                if (keyboard != null) {
                    // The keyboard holds one listener: the tapped field takes it.
                    keyboard.setOnInputListener(keyboardListener);
                    keyboard.setShown(true);
                    // Loading this field's text lets editing continue from it rather than from the
                    // previous field's buffer.
                    keyboard.setText(text);
                    focused = true;
                }
                // Runs for any touchable, enabled field, even one with no keyboard.
                if (userClickListener != null) {
                    userClickListener.onClick(FSEdit.this);
                }

            }
        }
    }

}
