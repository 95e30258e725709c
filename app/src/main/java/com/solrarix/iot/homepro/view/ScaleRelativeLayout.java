/*
 * A RelativeLayout whose height is its width times a ratio read from the ScaleRelativeLayout
 * styleable, with a default of 1.0, which makes a square. onMeasure fixes both sizes first, then
 * measures the children with EXACTLY specs of that size, so the incoming height spec is ignored.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrarix.iot.homepro.R;

/**
 * 含widthToHeight属性的相对布局
 */
public class ScaleRelativeLayout extends RelativeLayout {

    float defaultWidthToHeight = 1.0f;
    float widthToHeight;

    public ScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleRelativeLayout);
        // Reads index 0 of the styleable array, the first attribute declared for it; with null
        // attrs, as the one-argument constructor passes, the default is used.
        widthToHeight = typedArray.getFloat(0, defaultWidthToHeight);
        typedArray.recycle();
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleRelativeLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width of 1080 px with widthToHeight 0.5 gives a height of (int)(1080*0.5) =
        // 540, and the cast drops any fraction; under an UNSPECIFIED width spec getDefaultSize
        // returns 0, so both sides become 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                (int) (getDefaultSize(0, widthMeasureSpec) * widthToHeight));
        int childWidthSize = getMeasuredWidth();
        int chiddHeightSize = getMeasuredHeight();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
                MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(chiddHeightSize,
                MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
