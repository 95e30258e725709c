/*
 * Builds a text entry panel from the text_input_popupwindow layout, with a title, one edit field,
 * and cancel and OK buttons. OK checks that the field is not empty and then hands its text to the
 * OnOkCancelClickListener in a map under TEXT_KEY, while cancel is passed straight through. An
 * optional MaxLengthWatcher limits input, and the keyboard's done or enter action closes the soft
 * keyboard.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.listener.MaxLengthWatcher;
import com.solrarix.iot.homepro.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public class TextInputView extends LinearLayout implements View.OnClickListener {
    Context mContext;
    EditText mEditText;
    OnOkCancelClickListener mOnOkCancelClickListener;
    /**
     * Key of the single entry in the map given to onConfirm.
     */
    public static final String TEXT_KEY = "text";
    /**
     * The watcher currently attached to mEditText, kept so it can be detached before a new limit
     * is set.
     */
    MaxLengthWatcher maxLengthWatcher;

    public TextInputView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public TextInputView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mContext = context;
        initView();
    }

    public void setTitleText(String text) {
        // The title view is looked up on each call rather than kept in a field.
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(text);
    }

    /**
     * A positive limit replaces the current MaxLengthWatcher with a new one. Zero or less removes
     * the current watcher, if there is one.
     */
    public void setEditTextLimit(int limit) {
        if (limit > 0) {
            if (maxLengthWatcher != null) {
                mEditText.removeTextChangedListener(maxLengthWatcher);
            }
            maxLengthWatcher = new MaxLengthWatcher(limit, mEditText);
            mEditText.addTextChangedListener(maxLengthWatcher);
        } else {
            if (maxLengthWatcher != null) {
                mEditText.removeTextChangedListener(maxLengthWatcher);
            }
        }
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.text_input_popupwindow, this, true);
        mEditText = findViewById(R.id.edit_text);
        TextView cancelView = findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        TextView okView = findViewById(R.id.tv_ok);
        okView.setOnClickListener(this);
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL is the action id reported for the enter key, so both it and the done action
            // close the keyboard and are consumed; any other action falls through to default
            // handling.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
                // 隐藏软键盘
                DeviceUtil.closeKeyboard(mContext, mEditText);
                return true;
            }
            return false;
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            if (mOnOkCancelClickListener != null) {
                mOnOkCancelClickListener.onCancel();
            }
        } else if (id == R.id.tv_ok) {
            // With no listener set, the short-circuit skips checkValue, so no empty-text toast
            // appears either.
            if (mOnOkCancelClickListener != null && checkValue()) {
                Map<String, String> result = new HashMap<>();
                result.put(TEXT_KEY, mEditText.getText().toString());
                mOnOkCancelClickListener.onConfirm(result);
            }
        }
    }

    private boolean checkValue() {
        // A missing or empty field counts as invalid and shows a short toast instead of
        // confirming.
        boolean valid = mEditText != null && !StringUtil.isEmpty(mEditText.getText().toString());
        if (!valid) {
            ToastUtil.showShort("请先输入文本");
        }
        return valid;
    }

    public void setDefaultText(String text) {
        mEditText.setText(text);
        // Moves the cursor to the end of the new text, so "abc" puts it at 3; null skips this
        // step.
        if (text != null) {
            mEditText.setSelection(text.length());
        }
    }

    public void setOnOkCancelClickListener(OnOkCancelClickListener onOkCancelClickListener) {
        mOnOkCancelClickListener = onOkCancelClickListener;
    }

    public interface OnOkCancelClickListener {
        void onConfirm(Map<String, String> result);

        void onCancel();
    }
}
