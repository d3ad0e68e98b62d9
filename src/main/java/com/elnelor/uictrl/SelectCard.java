/*
 * Draws a grid of numbered cells into a bitmap and lets touch pick one cell. Touch down and move
 * convert the point to a cell index, store it as selectedIndex and redraw. Touch up on a cell that
 * holds a card redraws, then passes the zero-based index to onClick as the view's tag. Per-cell
 * states from setCardState colour the unselected cells, and resetCards sets how many cells hold
 * cards; neither method redraws, so their changes appear at the next redraw.
 */
package com.elnelor.uictrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.CGPoint;
import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.GlobalCache;

public class SelectCard extends FSView
{
    int rows;
    int columns;
    int margin;
    int selectedIndex;
    int cardCount;
    /**
     * Sized by GlobalCache.maxCards, while redraw reads one entry per grid cell, so rows times
     * columns has to fit within that size.
     */
    int[] cardStates = new int[GlobalCache.maxCards];

    public SelectCard(Context context, CGRect rect, int nrow, int ncol, ConstraintLayout layout)
    {
        super(context, rect, layout.getId());
        margin = 5;
        touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Raw view coordinates go through toViewPoint before hit testing.
                int X = (int)event.getX();
                int Y = (int)event.getY();
                CGPoint point = toViewPoint(X, Y);
                int x = point.x;
                int y = point.y;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    onTouchDown(x, y);
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    onTouchUp(x, y);
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                    onTouchMove(x, y);
                return true;
            }
        };
        selectedIndex = 0;
        rows = nrow;
        columns = ncol;
        // Every cell counts as a card until resetCards lowers the count; cells at or past the
        // count show no number and ignore touch up.
        cardCount = rows * columns;
        setOnTouchListener(touchListener);
        layout.addView(this);
        // The first bitmap is drawn here, after rows and columns are set, because redraw needs
        // both values.
        setSelectedIndex(0);
        setSelected(false);
    }

    private View.OnTouchListener touchListener;
    public View.OnClickListener onClick;

    public void setOnClick(View.OnClickListener onclick)
    {
        onClick = onclick;
    }

    void redraw()
    {
        float x1, x2, y1, y2;
        Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        cv.drawColor(Color.LTGRAY);

        float w = cellWidth();
        float h = cellHeight();
        int index = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Cells start at the margin: with width 210, margin 5 and 2 columns, w is 100 and
                // the second column spans x 105 to 205.
                x1 = j * w + margin;
                y1 = i * h + margin;
                x2 = x1 + w;
                y2 = y1 + h;
                int color = 0xff000000;
                // selected cell is dark blue, state 1 green, state 2 red
                if (index == selectedIndex) {
                    fillRect(cv, x1, y1, x2, y2, 0xff00008b);
                    color = 0xffffffff;
                } else if (cardStates[index] == 1){
                    fillRect(cv, x1, y1, x2, y2, 0xff006400);
                    color = 0xffffffff;
                } else if (cardStates[index] == 2) {
                    fillRect(cv, x1, y1, x2, y2, 0xffff0000);
                    color = 0xffffffff;
                }
                if (index < cardCount) {
                    String str = StrCls.intToStr(index + 1);
                    drawText(str, cv, x1, y1 + h/2, w, color, anUtils.scaleSize(fontSize), 0);
                }
                index++;
            }
        }

        // The grid is drawn after the fills so its lines lie on top of them.
        drawGrid(cv, margin, margin, frame.getWidth() - margin, frame.getHeight() - margin, rows, columns, 0xff000000);
        setImageBitmap(bitmap);
    }

    float cellWidth()
    {
        return (frame.width - margin * 2) / columns;
    }

    float cellHeight()
    {
        return (frame.height - margin * 2) / rows;
    }

    public int indexAt(int x, int y)
    {
        float w = cellWidth();
        float h = cellHeight();
        // With margin 5 and w 100, x 157 gives nx 1. The clamps below move touches in the margin
        // or outside the view to the nearest edge cell, so the index stays between 0 and rows
        // times columns minus 1.
        int nx = (int)((x - margin) / w);
        int ny = (int)((y - margin) / h);
        if (nx < 0) nx = 0;
        if (nx >= columns) nx = columns - 1;
        if (ny < 0) ny = 0;
        if (ny >= rows) ny = rows - 1;
        return ny * columns + nx;
    }

    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
        redraw();
    }

    public void resetCards(int ncardCount)
    {
        cardCount = ncardCount;
        // Clears every slot, not only the first ncardCount.
        for (int i = 0; i < GlobalCache.maxCards; i++)
            cardStates[i] = 0;
    }

    public void setCardState(int index, int cstate)
    {
        // Shows only after the next redraw.
        cardStates[index] = cstate;
    }

    public boolean onTouchDown(int x, int y)
    {
        int index = indexAt(x, y);
        if (index >= 0) {
            selectedIndex = index;
            redraw();
        }
        return false;
    }

    public boolean onTouchMove(int x, int y)
    {
        int index = indexAt(x, y);
        // Rebuilds the bitmap only when the finger crosses into another cell.
        if (index != selectedIndex) {
            selectedIndex = index;
            redraw();
        }
        return true;
    }

    public boolean onTouchUp(int x, int y)
    {
        int index = indexAt(x, y);
        // A cell past the last card holds none.
        if (index >= 0 && index < cardCount) {
            selectedIndex = index;
            redraw();
            // The tag holds the zero-based index, so the cell labelled 4 sends "3".
            setSelected(false);
            if (onClick != null) {
                setTag(Integer.toString(selectedIndex));
                onClick.onClick(this);
                return true;
            }
        }
        // A release past the last card, or with no listener, leaves the selection set by down and
        // move in place.
        return false;
    }
}
