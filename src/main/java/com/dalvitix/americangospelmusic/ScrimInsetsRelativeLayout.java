/*
 * A RelativeLayout that paints a drawable over the edge strips covered by system window insets.
 * The drawable is read from XML attributes at construction. fitSystemWindows stores the inset
 * sizes and turns drawing on, and draw then paints four bands over the children.
 */
package com.dalvitix.americangospelmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout that draws a scrim drawable behind the system windows area.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // If attributes can't be obtained, scrimDrawable stays null and nothing is ever painted.
        if (a == null) return;
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until insets arrive, and fitSystemWindows turns it on only when a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The Rect is copied so later changes to the caller's object leave the stored insets
        // unchanged. Returning true consumes the insets, so children don't apply them again.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = c.save();
            // Translating by the scroll offset keeps the bands fixed to the view's visible edges
            // when its content is scrolled.
            c.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side bands span only between the top and bottom bands. Example: height 1000, top
            // 60, bottom 100 gives y from 60 to 900, so no area is painted twice.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            c.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering the callback lets the drawable's invalidations redraw this view.
            // Detaching clears it so the drawable drops its reference to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface OnInsetsCallback {
    }

    /**
     * Stores the insets callback.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
