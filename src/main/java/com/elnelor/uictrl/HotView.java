/*
 * Shows a captioned box over a page area in a ConstraintLayout. The constructor adds the view to
 * the parent, hidden. setRect pins it to the parent's top-left with margins in pixels, and
 * animateTo moves it by calling setRect on every animation frame.
 */
package com.elnelor.uictrl;

import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.CGRect;

/**
 * Box over a hot area of the reader's page, with an optional caption. It adds itself, hidden, to
 * the parent layout; setRect places it in pixels from the parent's top-left.
 */
public class HotView extends TextView {
    int parentId;

    public HotView(Context context, ConstraintLayout parent, int parentId, int backgroundId, String text) {
        super(context);
        this.parentId = parentId;
        setBackgroundResource(backgroundId);
        setText(text);
        setHidden(true);
        parent.addView(this);
    }

    public void setRect(float x, float y, float width, float height) {
        // Each call builds new layout params, truncating the floats to whole pixels.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) width, (int) height);
        params.topToTop = parentId;
        params.leftToLeft = parentId;
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        setLayoutParams(params);
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    public boolean isDisplayed() {
        return getVisibility() == VISIBLE;
    }

    /** Moves and resizes the box from where it is to target over ms milliseconds. */
    public void animateTo(int ms, final CGRect target) {
        // Starts from the params of the last setRect, so call setRect before animating; the cast
        // needs the view to sit in a ConstraintLayout.
        ConstraintLayout.LayoutParams from = (ConstraintLayout.LayoutParams) getLayoutParams();
        final int x = from.leftMargin, y = from.topMargin, w = from.width, h = from.height;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ms);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedFraction applies the animator's default ease-in-out interpolator.
                // Example: for x going from 0 to 100, a fraction of 0.25 puts the box at 25.
                float f = animation.getAnimatedFraction();
                setRect(x + (target.x - x) * f, y + (target.y - y) * f, w + (target.width - w) * f, h + (target.height - h) * f);
            }
        });
        animator.start();
    }
}
