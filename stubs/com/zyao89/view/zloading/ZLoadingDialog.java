/*
 * Stand-in for com.zyao89.view.zloading.ZLoadingDialog (the ZLoading library, not served by the
 * registry): a small dialog holding a turning ZLoadingView on a rounded panel.
 */
package com.zyao89.view.zloading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;

public class ZLoadingDialog {
    private final Context context;
    private final ZLoadingView loadingView;
    private final GradientDrawable panel = new GradientDrawable();
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private Dialog dialog;

    public ZLoadingDialog(Context context) {
        this.context = context;
        this.loadingView = new ZLoadingView(context);
        float density = context.getResources().getDisplayMetrics().density;
        panel.setCornerRadius(8 * density);
        panel.setColor(Color.argb(0xCC, 0, 0, 0));
    }

    /**
     * The type is only handed to the view. In this stub the view draws the same ring whatever the
     * type; in the library the animation follows the chosen Z_TYPE.
     */
    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) {
        loadingView.setLoadingBuilder(type);
        return this;
    }

    public ZLoadingDialog setLoadingColor(int color) {
        loadingView.setColorFilter(color);
        return this;
    }

    public ZLoadingDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ZLoadingDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public ZLoadingDialog setDialogBackgroundColor(int color) {
        panel.setColor(color);
        return this;
    }

    public void show() {
        if (dialog == null) {
            int size = (int) (96 * context.getResources().getDisplayMetrics().density);
            FrameLayout content = new FrameLayout(context);
            content.setBackground(panel);
            content.addView(loadingView, new FrameLayout.LayoutParams(size / 2, size / 2, Gravity.CENTER));
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(content, new FrameLayout.LayoutParams(size, size));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
