/*
 * Draws controls into bitmaps and shows them stretched over an ImageView. A subclass draws into a
 * bitmap of frame's size with the drawText, fillRect, drawGrid and drawBitmap helpers, which all
 * share one Paint, then hands the bitmap to setImageBitmap. placeInLayout sizes the view in dp,
 * and FIT_XY stretches the bitmap over it. Touches arrive in view pixels, and toViewPoint maps
 * them back to frame units.
 */
package com.elnelor.uictrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.CGPoint;
import com.elnelor.common.CGRect;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;

/**
 * Base of the image-backed controls: a subclass draws into a bitmap of frame's size (frame
 * units) and shows it with setImageBitmap. The view is laid out in dp and the bitmap stretched
 * over it, so touch points go through toViewPoint to get back to frame units.
 */
public class FSView extends ImageView {
    /** Page area of the page views, in pixels from the view's top-left. */
    public static class PageRect {
        /**
         * The constructor sets only width, height and bottom; left and top stay 0 unless a
         * subclass changes them.
         */
        public int left, top, width, height, bottom;
    }

    public int fontSize = 18;
    public CGRect frame;
    public PageRect pageRect = new PageRect();
    /** Shared drawing state that drawText honours. */
    public boolean boldText = false, textShadow = false;
    /**
     * Shared by all draw helpers: each sets its own colour, but anything a helper leaves alone,
     * such as the fill style, stays as the last call left it.
     */
    Paint paint = new Paint();

    /** frame gives the bitmap size and the place in the parent layout, both in dp. */
    public FSView(Context context, CGRect frame, int parentLayoutId) {
        this(context, frame.width, frame.height);
        // Replaces the 0,0-based frame that the other constructor made, keeping the caller's x and
        // y.
        this.frame = frame;
        placeInLayout(frame.x, frame.y, frame.width, frame.height, parentLayoutId);
    }

    public FSView(Context context, int width, int height) {
        super(context);
        frame = new CGRect(0, 0, width, height);
        pageRect.width = width;
        // The page area starts as the whole bitmap.
        pageRect.height = pageRect.bottom = height;
        paint.setAntiAlias(true);
        // FIT_XY stretches the bitmap to the view without keeping its aspect ratio, which is why
        // toViewPoint scales x and y separately.
        setScaleType(ScaleType.FIT_XY);
    }

    /** Pins the view to the parent's top-left with margins; all values in dp. */
    public void placeInLayout(int left, int top, int width, int height, int parentId) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) anUtils.dpToPx(width), (int) anUtils.dpToPx(height));
        params.topToTop = parentId;
        params.leftToLeft = parentId;
        params.topMargin = (int) anUtils.dpToPx(top);
        params.leftMargin = (int) anUtils.dpToPx(left);
        setLayoutParams(params);
    }

    /** View pixels to frame units. */
    public CGPoint toViewPoint(int x, int y) {
        // Needs a laid-out view, because getWidth and getHeight are 0 before layout. Example: with
        // a frame 320 wide and a view 640 pixels wide, a touch at x 100 maps to 50.
        return new CGPoint(x * frame.width / (float) getWidth(), y * frame.height / (float) getHeight());
    }

    public boolean isTouchable() {
        return getVisibility() == VISIBLE && isEnabled();
    }

    public void setShown(boolean shown) {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        setVisibility(shown ? VISIBLE : INVISIBLE);
    }

    /**
     * y is the vertical centre of the line. align 0 centres the text in w, -1 starts it at x.
     * Returns the x where the text ends.
     */
    public int drawText(String text, Canvas canvas, float x, float y, float w, int color, int size, int align) {
        // Empty text returns x unchanged and leaves the paint as it was.
        if (StrCls.isEmpty(text)) return (int) x;
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setFakeBoldText(boldText);
        if (textShadow) paint.setShadowLayer(2, 1, 1, 0xff888888);
        else paint.clearShadowLayer();
        float width = paint.measureText(text);
        // Any other align keeps x. Example: x 10, w 100 and a text 40 wide with align 0 give x 40,
        // and the method returns 80.
        if (align == 0) x += (w - width) / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent lowers the baseline until
        // the glyphs' middle sits on y. With ascent -14 and descent 4, the baseline is at y + 5.
        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2, paint);
        return (int) (x + width);
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, x, y, null);
    }

    public void fillRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /** Lines around and between rows x cols equal cells of the box. */
    public void drawGrid(Canvas canvas, float left, float top, float right, float bottom, int rows, int cols, int color) {
        paint.setColor(color);
        for (int r = 0; r <= rows; r++) {
            // rows and cols must be at least 1; each loop runs one more time than the count, so
            // both outer edges are drawn.
            float y = top + (bottom - top) * r / rows;
            canvas.drawLine(left, y, right, y, paint);
        }
        for (int c = 0; c <= cols; c++) {
            float x = left + (right - left) * c / cols;
            canvas.drawLine(x, top, x, bottom, paint);
        }
    }

    public Bitmap scaleBitmapPath(String path, float w, float h) {
        return anUtils.scaleBitmapPath(path, w, h);
    }

    /** The file at path if there is one, else the drawable called name, scaled to w x h. */
    public Bitmap loadBitmap(String path, String name, float w, float h) {
        if (FileCls.fileExists(path)) return anUtils.scaleBitmap(BitmapFactory.decodeFile(path), w, h);
        return anUtils.scaleBitmapPath(name, w, h);
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
