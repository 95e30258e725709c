/*
 * Stand-in for com.zyao89.view.zloading.ZLoadingView (the ZLoading library, not served by the
 * registry): an ImageView showing a three-quarter ring that turns while the view is shown. Its colour
 * comes from the inherited setColorFilter(int).
 */
package com.zyao89.view.zloading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ZLoadingView extends ImageView {
    private Z_TYPE type = Z_TYPE.ROTATE_CIRCLE;

    public ZLoadingView(Context context) {
        this(context, null);
    }

    public ZLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLoadingBuilder(type);
    }

    /**
     * The type is stored but ignored. Every Z_TYPE gives the same white three-quarter ring,
     * turning once a second, whereas the library draws a different animation for each type.
     */
    public void setLoadingBuilder(Z_TYPE type) {
        this.type = type;
        float density = getResources().getDisplayMetrics().density;
        ShapeDrawable ring = new ShapeDrawable(new ArcShape(0, 270));
        ring.getPaint().setStyle(Paint.Style.STROKE);
        ring.getPaint().setStrokeWidth(3 * density);
        ring.getPaint().setAntiAlias(true);
        ring.getPaint().setColor(Color.WHITE);
        int size = (int) (36 * density);
        ring.setIntrinsicWidth(size);
        ring.setIntrinsicHeight(size);
        int inset = (int) (2 * density);
        ring.setPadding(inset, inset, inset, inset);
        setImageDrawable(ring);
        setScaleType(ScaleType.CENTER_INSIDE);
        if (isShown()) {
            startTurning();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startTurning();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startTurning();
        } else {
            clearAnimation();
        }
    }

    private void startTurning() {
        RotateAnimation turn = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        startAnimation(turn);
    }
}
