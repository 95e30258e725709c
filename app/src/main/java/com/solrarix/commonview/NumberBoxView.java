/*
 * A compound widget showing a number between a decrease and an increase button, clamped to a
 * min/max range and moved by a step, with a text field that can also be typed into. The
 * constructor inflates the layout, routes both buttons to onClick and the text field to
 * afterTextChanged, and reads sizes and bounds from the AmountView attributes. setAmount and
 * onClick change amount and call freshText to render it, and checkBtn decides which buttons stay
 * usable. The listener receives values as int or float according to dataType, and each button
 * click locks the widget for 500 ms.
 */
package com.solrarix.commonview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrarix.bottomlistmenuview.R;

import java.math.BigDecimal;

public class NumberBoxView extends LinearLayout implements View.OnClickListener, TextWatcher {
    public static final int INTEGER = 1;
    public static final int FLOAT = 2;
    private static final String TAG = NumberBoxView.class.getSimpleName();
    private TextView tvAmount;
    private Button btnDecrease;
    private Button btnIncrease;
    /**
     * Current value; null means no value yet, shown as "-", and the first button press then jumps
     * to max or min.
     */
    private Float amount;
    private float min, max, step;
    private OnAmountChangeListener mListener;
    /**
     * Re-entry guard for afterTextChanged: freshText calls setText from inside the watcher, and
     * while this is true that nested call is ignored.
     */
    private boolean flag = false;
    /**
     * Last text handled by afterTextChanged, so the same text set again is not parsed or reported
     * twice.
     */
    private String value;
    private int dataType = INTEGER;
    private boolean enable = true;
    /**
     * Set after a click; setEnabled clears it, so a setEnabled call made during the 500 ms lock
     * stops the delayed runnable from re-enabling the widget.
     */
    private boolean inWait;

    public NumberBoxView(Context context) {
        this(context, null);
    }

    public NumberBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_amount, this);
        tvAmount = findViewById(R.id.etAmount);
        btnDecrease = findViewById(R.id.btnDecrease);
        btnIncrease = findViewById(R.id.btnIncrease);
        btnDecrease.setOnClickListener(this);
        btnIncrease.setOnClickListener(this);
        tvAmount.addTextChangedListener(this);
        // Defaults when the attributes are absent: min 0, max 10, step 1, text width 80 px,
        // buttons wrap content. A text size of 0 means the layout's own size is kept.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AmountView);
        int defaultSize = 80;
        int btnLayoutWidth = a.getDimensionPixelSize(R.styleable.AmountView_btnWidth, LayoutParams.WRAP_CONTENT);
        int tvLayoutWidth = a.getDimensionPixelSize(R.styleable.AmountView_tvWidth, defaultSize);
        int tvTextSize = a.getDimensionPixelSize(R.styleable.AmountView_tvTextSize, 0);
        int btnTextSize = a.getDimensionPixelSize(R.styleable.AmountView_btnTextSize, 0);
        min = a.getFloat(R.styleable.AmountView_minValue, 0);
        max = a.getFloat(R.styleable.AmountView_maxValue, 10);
        step = a.getFloat(R.styleable.AmountView_step, 1);
        a.recycle();
        // Both buttons share this one LayoutParams instance.
        LayoutParams btnParams = new LayoutParams(btnLayoutWidth, LayoutParams.MATCH_PARENT);
        btnDecrease.setLayoutParams(btnParams);
        btnIncrease.setLayoutParams(btnParams);
        if (btnTextSize != 0) {
            btnDecrease.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
            btnIncrease.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
        }
        tvAmount.setLayoutParams(new LayoutParams(tvLayoutWidth, LayoutParams.MATCH_PARENT));
        if (tvTextSize != 0) {
            tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
        }
    }

    /**
     * 设置数值变化监听
     *
     * @param l 监听器
     */
    public void setOnAmountChangeListener(OnAmountChangeListener l) {
        mListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enable = enabled;
        if (btnDecrease != null) {
            btnDecrease.setEnabled(enabled);
        }
        if (btnIncrease != null) {
            btnIncrease.setEnabled(enabled);
        }
        checkBtn();
        inWait = false;
    }

    /**
     * Acts only while enabled. It first enables both buttons, then disables decrease when there is
     * no value or amount equals min, otherwise disables increase when amount equals max. Because
     * this is else-if, with min == max == amount only decrease is disabled.
     */
    private void checkBtn() {
        if (this.enable && btnDecrease != null && null != btnIncrease) {
            btnDecrease.setEnabled(true);
            btnIncrease.setEnabled(true);
            if (amount == null || amount == min) {
                btnDecrease.setEnabled(false);
            } else if (amount == max) {
                btnIncrease.setEnabled(false);
            }
        }
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * 获取当前值
     *
     * @return 当前值
     */
    public float getAmount() {
        return amount;
    }

    /**
     * 設置當前值
     *
     * @param val 值
     */
    public void setAmount(Float val) {
        // Clamps before storing, e.g. with min 0 and max 10 a value of 12 becomes 10. A null value
        // passes through and is shown as "-". It does not call the listener directly.
        if (val != null && val < min) {
            val = min;
        }
        if (val != null && val > max) {
            val = max;
        }
        this.amount = val;
        checkBtn();
        freshText();
    }

    /**
     * @return 获取最小值
     */
    public float getMin() {
        return min;
    }

    /**
     * 设置最小值
     *
     * @param min 最小值
     */
    public void setMin(float min) {
        // Only stores the bound; the current amount is not re-clamped here.
        this.min = min;
    }

    /**
     * @return 获取最大值
     */
    public float getMax() {
        return max;
    }

    /**
     * 设置最大值
     *
     * @param max 最大值
     */
    public void setMax(float max) {
        this.max = max;
    }

    /**
     * @return 获取步进值
     */
    public float getStep() {
        return step;
    }

    /**
     * 设置步进值
     *
     * @param step 步进值
     */
    public void setStep(float step) {
        this.step = step;
    }

    /**
     * 更新显示的值
     */
    private void freshText() {
        // INTEGER mode shows the truncated integer, so 2.7 is shown as "2". FLOAT mode also rounds
        // the stored amount to one decimal half-up, e.g. 2.46 becomes 2.5. setText runs
        // afterTextChanged, which may parse the shown text back into amount and notify
        // onAmountChange.
        try {
            if (amount == null) {
                tvAmount.setText("-");
            } else {
                if (dataType == INTEGER) {
                    tvAmount.setText(amount.intValue() + "");
                } else {
                    amount = new BigDecimal(amount).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    tvAmount.setText(amount + "");
                }
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        if (!enable) {
            return;
        }
        int id = v.getId();
        // Decrease from no value jumps to max. Otherwise it moves by step without passing min,
        // e.g. min 0, step 1.5, amount 1 gives max(0, -0.5) = 0.
        if (id == R.id.btnDecrease) {
            if (amount == null) {
                amount = max;
            } else if (amount > min) {
                amount = Math.max(min, amount - step);
            }
            freshText();
        } else if (id == R.id.btnIncrease) {
            if (amount == null) {
                amount = min;
            } else if (amount < max) {
                amount = Math.min(max, amount + step);
            }
            freshText();
        }
        // 加减间隔
        setEnabled(false);
        inWait = true;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inWait) setEnabled(true);
            }
        }, 500);

        tvAmount.clearFocus();
        // The value reported here is amount after freshText, so in FLOAT mode it is already
        // rounded to one decimal.
        if (mListener != null) {
            if (dataType == FLOAT)
                mListener.onBtnClick(this, amount);
            else mListener.onBtnClick(this, amount.intValue());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Skips nested calls from freshText, empty text and text equal to the last handled one.
        // Text that is not a number leaves amount unchanged. Only the upper bound is enforced
        // here: a value above max is replaced by max and re-rendered without notifying the
        // listener, while a value below min is accepted.
        if (!flag) {
            if (!s.toString().isEmpty()) {
                if (!s.toString().equals(value)) {
                    value = s.toString();
                    flag = true;
                    try {
                        amount = Float.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        flag = false;
                        return;
                    }
                    if (amount > max) {
                        amount = max;
                        freshText();
                        flag = false;
                        return;
                    }
                    if (mListener != null) {
                        if (dataType == FLOAT)
                            mListener.onAmountChange(this, amount);
                        else mListener.onAmountChange(this, amount.intValue());
                    }
                    flag = false;
                }
            }
        }
    }

    /**
     * Each event has an int and a float overload. Only one is called per event: the float one when
     * dataType is FLOAT, the int one otherwise.
     */
    public interface OnAmountChangeListener {
        void onAmountChange(View view, int amount);

        void onAmountChange(View view, float amount);

        void onBtnClick(View view, int amount);

        void onBtnClick(View view, float amount);
    }
}
