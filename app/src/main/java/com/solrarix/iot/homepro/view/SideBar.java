/*
 * Draws a vertical index of strings, each in an equal slice of the view's height, with the chosen
 * entry drawn in the primary color. dispatchTouchEvent maps the touch y position to an index. When
 * that index changes to a valid one, it calls the listener, shows the entry in the optional dialog
 * TextView and redraws. Lifting the finger hides the dialog. updateSelectedIndex moves the
 * highlight without calling the listener.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 字母索引侧边栏
 */
public class SideBar extends View {

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private List<String> strings = new ArrayList<>();
    /**
     * The index of the highlighted entry; it starts at 0, so the first entry is highlighted before
     * any touch.
     */
    private int choose = 0;
    private Paint paint = new Paint();

    private TextView mTextDialog;

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    public void setStrings(List<String> strings) {
        // No redraw is requested here and choose is not reset, so if choose is past the end of the
        // new list, nothing is highlighted.
        this.strings = strings;
    }

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty list draws nothing, and the return also avoids dividing by a size of zero
        // below.
        if (strings.isEmpty()) {
            return;
        }
        int height = getHeight();
        int width = getWidth();
        // Integer division: a height of 520 with 26 entries gives 20 px per slot, and any leftover
        // pixels stay blank at the bottom.
        int singleHeight = height / strings.size();
        for (int i = 0; i < strings.size(); i++) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.black_light));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(getResources().getDimension(R.dimen.dp_13));
            if (i == choose) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.color_primary));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2.0f - paint.measureText(strings.get(i)) / 2;
            // The baseline sits at the bottom of slot i, so with 20 px slots entry 2 is drawn at y
            // = 60, centered on its measured text width.
            canvas.drawText(strings.get(i), xPos, singleHeight * i + singleHeight, paint);
            // reset clears the color, typeface and bold flags, which is why every attribute is set
            // again at the top of each pass.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // Example: y = 130 in a 520 px view with 26 entries gives (int)(130/520*26) = (int)6.5 =
        // 6; touches past the bottom give an index at or beyond the size, which is rejected below.
        final int c = (int) (y / getHeight() * strings.size());

        switch (action) {
            // Lifting the finger keeps choose as it is and only hides the dialog.
            case MotionEvent.ACTION_UP:
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(INVISIBLE);
                }
                break;

            default:
                // The listener fires only when the index changes, so dragging within one slot
                // notifies once.
                if (oldChoose != c) {
                    if (c >= 0 && c < strings.size()) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(strings.get(c));
                        }
                        if (mTextDialog != null) {
                            mTextDialog.setText(strings.get(c));
                            mTextDialog.setVisibility(VISIBLE);
                        }
                        choose = c;
                        invalidate();
                    }
                }
                break;
        }
        // Every event is consumed here without calling super, so the standard onTouchEvent and any
        // OnTouchListener on this view never run.
        return true;
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * 根据输入的内容更新索引列表的选中状态
     */
    public void updateSelectedIndex(String item) {
        // The first match by StringUtil.isEqual wins; no match leaves the highlight unchanged, and
        // neither the listener nor the dialog is touched.
        for (int i = 0; i < strings.size(); i++) {
            if (StringUtil.isEqual(item, strings.get(i))) {
                choose = i;
                invalidate();
                break;
            }
        }
    }
}
