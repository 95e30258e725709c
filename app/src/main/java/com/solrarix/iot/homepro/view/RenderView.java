/*
 * Switches a layout and its label between two looks: a normal and a selected background drawable,
 * plus a matching text color, all held as resource ids. Each id is resolved through the stored
 * Context at every onSelect or reset call, so the ids must point to existing drawable and color
 * resources. setTag and initEvent pass straight through to the layout.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class RenderView {
    private final Context mContext;
    private final View layout;
    private final TextView textView;
    private int backgroundDrawableNormal;
    private int backgroundDrawableSelected;

    private int textColorNormal;
    private int textColorSelected;

    public RenderView(Context context, View layout, TextView textView, int backgroundDrawableNormal, int backgroundDrawableSelected, int textColorNormal, int textColorSelected) {
        this.mContext = context;
        this.layout = layout;
        this.textView = textView;
        this.backgroundDrawableNormal = backgroundDrawableNormal;
        this.backgroundDrawableSelected = backgroundDrawableSelected;
        this.textColorNormal = textColorNormal;
        this.textColorSelected = textColorSelected;
    }

    /**
     * This only stores the new ids and does not repaint; the new look appears at the next onSelect
     * or reset.
     */
    public void init(int backgroundDrawableNormal, int backgroundDrawableSelected, int textColorNormal, int textColorSelected) {
        this.backgroundDrawableNormal = backgroundDrawableNormal;
        this.backgroundDrawableSelected = backgroundDrawableSelected;
        this.textColorNormal = textColorNormal;
        this.textColorSelected = textColorSelected;
    }

    /**
     * The int is boxed and set on the layout, the same view that receives the listener from
     * initEvent.
     */
    public void setTag(int tag) {
        this.layout.setTag(tag);
    }

    public void onSelect() {
        layout.setBackground(ContextCompat.getDrawable(mContext, backgroundDrawableSelected));
        textView.setTextColor(ContextCompat.getColor(mContext, textColorSelected));
    }

    public void reset() {
        layout.setBackground(ContextCompat.getDrawable(mContext, backgroundDrawableNormal));
        textView.setTextColor(ContextCompat.getColor(mContext, textColorNormal));
    }

    public void initEvent(View.OnClickListener onClickListener) {
        layout.setOnClickListener(onClickListener);
    }
}
