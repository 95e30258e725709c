package com.solrarix.iot.homepro.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog that hides the status bar while it shows, so a full-screen or top-pinned dialog starts
 * at the very top of the screen with no status-bar strip above it.
 */
public class NoStatusBarDialog extends Dialog {

    public NoStatusBarDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
    }
}
