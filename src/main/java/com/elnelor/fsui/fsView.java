/*
 * Holds a control's pixel bounds, the Layout and Screen values worked out from them, and a list of
 * child controls drawn in order. Drawing moves the canvas to each child's top-left, and touches
 * are changed to the child's coordinates on the way down. The child that takes a down also gets
 * the move and up that follow it. drawText centres a line on a given y, which is how labels and
 * keys place text.
 */
package com.elnelor.fsui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the controls drawn on a BaseDialog's canvas. bounds is in pixels of the surface and
 * relative to the parent; the parent moves the canvas to bounds' top-left before onDraw, so a
 * control draws in its own coordinates (0,0 is its top-left). A control may hold child controls,
 * which are drawn over it and get the touches that fall inside them.
 */
public class fsView {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PRESSED = 1;

    /** Box of the control in its own coordinates, in pixels. */
    public static class ViewLayout {
        /**
         * Padding is always 0 here, so the inner size equals the outer size.
         */
        public int width, height, paddingLeft, paddingTop, innerWidth, innerHeight;
        public int getLeft() { return paddingLeft; }
        public int getTop() { return paddingTop; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    /** Centre of the control: drawX/drawY, and offsetY as the y of a centred text line. */
    public static class ScreenPoint {
        public int offsetY, drawX, drawY;
    }

    public CGRect bounds;
    public ViewLayout Layout = new ViewLayout();
    public ScreenPoint Screen = new ScreenPoint();
    public boolean visible = true;
    public boolean enabled = true;
    public boolean focused = false;
    public boolean linesValid = false;
    protected Paint paint = new Paint();
    private int state = STATE_NORMAL;
    private String tag;
    // Written from the UI thread while the render thread draws, so iteration needs no lock.
    List<fsView> children = new CopyOnWriteArrayList<fsView>();
    private fsView touchTarget;

    public fsView(CGRect rect) {
        bounds = rect;
        paint.setAntiAlias(true);
        updateLayout();
    }

    /** Fills Layout and Screen from bounds. */
    public void updateLayout() {
        // Layout and Screen are only updated here, so a change to bounds needs updateLayout before
        // it shows in the drawing.
        Layout.width = Layout.innerWidth = bounds.width;
        Layout.height = Layout.innerHeight = bounds.height;
        Layout.paddingLeft = Layout.paddingTop = 0;
        Screen.drawX = bounds.width / 2;
        // Integer halves: a box 101 high gives a centre of 50.
        Screen.drawY = Screen.offsetY = bounds.height / 2;
    }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public void setHidden(boolean hidden) { visible = !hidden; }

    /** Adding a child again moves it to the top. */
    public void addChild(fsView child) {
        // Removing first keeps each child in the list only once; list order is draw order, so the
        // last child is on top.
        children.remove(child);
        children.add(child);
    }

    /** Draws the visible children; subclasses draw themselves first and then call this. */
    public void onDraw(Canvas canvas) {
        for (fsView child : children) {
            if (!child.visible) continue;
            // save and restore keep one child's offset from carrying over to its siblings.
            canvas.save();
            canvas.translate(child.bounds.x, child.bounds.y);
            child.onDraw(canvas);
            canvas.restore();
        }
    }

    /**
     * The topmost visible child under the point takes the touch, and the move and up that follow
     * go to it as well. A touch anywhere but on the shared keyboard takes the focus from the
     * children; an fsEdit that is touched takes it back.
     */
    public boolean onTouchDown(int x, int y) {
        touchTarget = null;
        // Going from the end finds the child drawn last, which is the one on top.
        for (int i = children.size() - 1; i >= 0; i--) {
            fsView child = children.get(i);
            if (child.visible && child.bounds.contains(x, y)) {
                touchTarget = child;
                break;
            }
        }
        // Touching the keyboard leaves the focus where it is, so the focused field keeps taking
        // the keys.
        if (touchTarget != BaseDialog.keyBoard) {
            for (fsView child : children) child.focused = false;
        }
        if (touchTarget == null) return false;
        // A child at (100, 50) touched at (130, 70) gets (30, 20).
        return touchTarget.onTouchDown(x - touchTarget.bounds.x, y - touchTarget.bounds.y);
    }

    public boolean onTouchMove(int x, int y) {
        // Moves go to the down's target even after the finger leaves its bounds.
        if (touchTarget == null) return false;
        return touchTarget.onTouchMove(x - touchTarget.bounds.x, y - touchTarget.bounds.y);
    }

    public boolean onTouchUp(int x, int y) {
        fsView target = touchTarget;
        // The target is cleared before the call, so the next gesture starts with no target.
        touchTarget = null;
        if (target == null) return false;
        return target.onTouchUp(x - target.bounds.x, y - target.bounds.y);
    }

    /**
     * y is the vertical centre of the line. align 0 centres the text in w, -1 starts it at x.
     * Returns the width of the drawn text.
     */
    public float drawText(String text, Canvas canvas, float x, float y, float w, int color, int size, int align) {
        // Returns 0 without drawing when StrCls.isEmpty says the text is empty.
        if (StrCls.isEmpty(text)) return 0;
        paint.setColor(color);
        paint.setTextSize(size);
        float width = paint.measureText(text);
        if (align == 0) x += (w - width) / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so with ascent -18 and descent 5 the baseline is y + 6.5, which
        // centres the glyphs on y. Any align other than 0 draws from x.
        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2, paint);
        return width;
    }

    public float measureText(String text, int size) {
        if (StrCls.isEmpty(text)) return 0;
        // Leaves this size set on the control's paint.
        paint.setTextSize(size);
        return paint.measureText(text);
    }

    /** Draws the bitmap at the top-left of the box. */
    public void drawBitmap(Canvas canvas, Bitmap bitmap) {
        drawBitmap(canvas, bitmap, Layout.paddingLeft, Layout.paddingTop);
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y) {
        // A null bitmap draws nothing.
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, x, y, null);
    }

    public void drawResource(Canvas canvas, int x, int y, int w, int h, int resId) {
        drawBitmap(canvas, anUtils.scaleBitmapRes(resId, w, h), x, y);
    }

    public Bitmap scaleBitmapPath(String path, float w, float h) { return anUtils.scaleBitmapPath(path, w, h); }
    public Bitmap scaleBitmap(Bitmap bitmap, float w, float h) { return anUtils.scaleBitmap(bitmap, w, h); }
    public Bitmap decodeFileOrDelete(String path) { return anUtils.decodeFileOrDelete(path); }
    public Bitmap loadSampledFile(String path, int w, int h) { return anUtils.decodeFileScaled(path, w, h); }
    public Bitmap loadSampledPath(String name, int w, int h) { return anUtils.decodeResourceScaled(anUtils.getDrawableId(name), w, h); }

    /** A null handler is ignored; obj goes out as msg.obj. */
    public static void sendMessage(Handler handler, int what, String obj) {
        if (handler == null) return;
        // A new Message for each call.
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }
}
