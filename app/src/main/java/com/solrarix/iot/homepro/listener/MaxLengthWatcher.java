/*
 * Caps an EditText by the GBK byte length of its text, where ASCII characters take one byte and
 * Chinese characters two, and trims the text and restores the cursor when the limit is passed.
 */
package com.solrarix.iot.homepro.listener;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solrarix.appcore.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * 功能描述: 自定义中英文混排，EditText的字数监听器（字节限制）
 */

public class MaxLengthWatcher implements TextWatcher {

    int maxLen = 0;
    EditText editText = null;

    public MaxLengthWatcher( int maxLen, EditText editText) {
        this.maxLen = maxLen;
        this.editText = editText;
    }

    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        Editable editable = editText.getText();
        String str = editable + "";
        int len = editable.length();
        // 按gbk编码计算字节长度
        try {
            // Example: with maxLen 10, five Chinese characters make 10 bytes and pass, while six
            // make 12 and are cut. If GBK is unsupported, len keeps the character count.
            len = str.getBytes("gbk").length;
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        if (len > maxLen) {
            // Read before setText, which replaces the content and moves the cursor. It is clamped
            // below when the shortened text ends before it.
            int selEndIndex = Selection.getSelectionEnd(editable);
            String newStr = StringUtil.cutString(editable.toString(),maxLen);
            editText.setText(newStr);
            editable = editText.getText();
            int newLen = editable.length();
            if (selEndIndex > newLen) {
                selEndIndex = editable.length();
            }
            Selection.setSelection(editable, selEndIndex);

        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
