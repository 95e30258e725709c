/*
 * Shows a non-cancellable dialog built entirely in code: a white rounded panel holding a ring that
 * fills to a download percentage and a message line below it. setProgress clamps the value and
 * redraws the ring, and setMsg changes the text; only the caller can close the dialog, with
 * dismiss. All sizes are given in dp and turned into pixels with the screen density.
 */
package com.solrarix.iot.homepro.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.iot.homepro.R;

/**
 * Blocking download dialog of a forced update: a ring filled to the download percentage with the
 * percentage in its middle and a line of text below it. It cannot be cancelled; the caller
 * dismisses it when the download ends.
 */
public class DownloadCircleDialog extends Dialog {
    private final ProgressCircle progressCircle;
    private final TextView msgView;

    public DownloadCircleDialog(Context context) {
        super(context);
        // Must come before setContentView; the framework rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither Back nor a touch outside closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Sizes below are dp times this factor: 20dp of padding is 60px at density 3.
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (20 * density);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(10 * density);
        root.setBackground(bg);

        progressCircle = new ProgressCircle(context,
                ContextCompat.getColor(context, R.color.views_progress), density);
        int size = (int) (100 * density);
        root.addView(progressCircle, new LinearLayout.LayoutParams(size, size));

        msgView = new TextView(context);
        msgView.setTextColor(Color.DKGRAY);
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        msgView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = (int) (12 * density);
        root.addView(msgView, msgLp);

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // Transparent window background, so only the rounded white panel shows and not the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * @param percent download progress 0..100
     */
    public void setProgress(int percent) {
        progressCircle.setProgress(percent);
    }

    public void setMsg(String msg) {
        msgView.setText(msg);
    }

    /**
     * The ring: a grey track, an arc over percent/100 of it from the top, clockwise, and the
     * percentage as text.
     */
    private static class ProgressCircle extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private int progress;

        ProgressCircle(Context context, int color, float density) {
            super(context);
            float stroke = 6 * density;
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(stroke);
            trackPaint.setColor(Color.LTGRAY);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(stroke);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setColor(color);
            textPaint.setColor(color);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(18 * density);
        }

        void setProgress(int percent) {
            // Clamped to 0..100: 150 draws a full ring, -5 an empty one.
            progress = Math.max(0, Math.min(100, percent));
            // Requests a new onDraw with the stored value.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The oval is inset by half the stroke so the ring stays inside the view: a 6dp stroke
            // at density 2 is 12px, so the oval runs from 6px to the width minus 6px.
            float half = trackPaint.getStrokeWidth() / 2;
            oval.set(half, half, getWidth() - half, getHeight() - half);
            canvas.drawArc(oval, 0, 360, false, trackPaint);
            // Starts at -90 degrees, the top, and sweeps clockwise 3.6 degrees per percent: 25
            // gives 90 degrees, ending at the right.
            canvas.drawArc(oval, -90, 360f * progress / 100, false, arcPaint);
            // Centres the text vertically: ascent is negative and descent positive, so with ascent
            // -40 and descent 10 the baseline sits 15px below the middle.
            float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(progress + "%", getWidth() / 2f, baseline, textPaint);
        }
    }
}
