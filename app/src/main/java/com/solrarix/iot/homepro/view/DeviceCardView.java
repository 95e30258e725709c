package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.homepro.R;

/**
 * Card of one device in the device grid, built in code: the device icon for its state (offline,
 * off, on), its name and whether it is online. Tap and long press go to the listener with the
 * device the card currently shows. The card takes the size of the LayoutParams it is given.
 */
public class DeviceCardView extends RelativeLayout {
    private final ImageView mIconView;
    private final TextView mNameView;
    private final TextView mStateView;
    private AppDevice mDevice;
    private OnItemClickListener mOnItemClickListener;

    public DeviceCardView(Context context, AppDevice device) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * density);
        setBackground(bg);

        mIconView = new ImageView(context);
        mIconView.setId(View.generateViewId());
        mIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconSize = (int) (40 * density);
        LayoutParams iconLp = new LayoutParams(iconSize, iconSize);
        iconLp.addRule(ALIGN_PARENT_LEFT);
        iconLp.addRule(ALIGN_PARENT_TOP);
        addView(mIconView, iconLp);

        mStateView = new TextView(context);
        mStateView.setId(View.generateViewId());
        mStateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams stateLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        stateLp.addRule(ALIGN_PARENT_LEFT);
        stateLp.addRule(ALIGN_PARENT_BOTTOM);
        addView(mStateView, stateLp);

        mNameView = new TextView(context);
        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mNameView.setTextColor(Color.BLACK);
        mNameView.setSingleLine(true);
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameLp.addRule(ABOVE, mStateView.getId());
        addView(mNameView, nameLp);

        refreshView(device);
        initListener();
    }

    /**
     * Shows {@code device}; every field is set again, since a recycled card showed another one.
     */
    public void refreshView(AppDevice device) {
        if (device == null) {
            return;
        }
        mDevice = device;
        boolean online = device.online();
        mNameView.setText(device.getName());
        mStateView.setText(getResources().getString(online ? R.string.online : R.string.offline));
        mStateView.setTextColor(online ? Color.parseColor("#2E7D32") : Color.GRAY);
        // The icon may arrive later (downloaded); it is shown only if the card still shows the
        // same device by then.
        Bitmap icon = device.icon(bitmap -> {
            if (mDevice == device && bitmap != null) {
                mIconView.setImageBitmap(bitmap);
            }
        });
        if (icon != null) {
            mIconView.setImageBitmap(icon);
        } else {
            // No icon art: a plain disc, green when the device is online, grey when offline.
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.OVAL);
            placeholder.setColor(online ? Color.parseColor("#66BB6A") : Color.LTGRAY);
            mIconView.setImageDrawable(placeholder);
        }
        mIconView.setAlpha(online ? 1f : 0.6f);
    }

    private void initListener() {
        setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, mDevice);
            }
        });
        setOnLongClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLongClick(v, mDevice);
            }
            // Consumed, so no tap follows the long press.
            return true;
        });
        setOnTouchListener(TouchUtil.getTouchScaleListener());
    }

    public interface OnItemClickListener {
        void onItemClick(View v, AppDevice item);

        void onItemLongClick(View v, AppDevice item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
