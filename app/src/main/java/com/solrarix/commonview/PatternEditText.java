/*
 * An EditText for digits that rebuilds its text on every change so that a space separator sits
 * after the third and the seventh digit, giving at most 13 characters (11 digits and 2
 * separators). onTextChanged compares the rebuilt text with the current text, calls setText when
 * they differ and moves the cursor to follow the inserted or removed separator. The setText call
 * re-enters onTextChanged with text that now matches. getPhone returns the text with separators
 * removed. The separator positions read from the pattern string are kept in a list for
 * isKeyPosition, while the formatting itself works from fixed indices 3 and 8.
 */
package com.solrarix.commonview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 根据样式自动填充分割符的EditText
 */
public class PatternEditText extends AppCompatEditText {
    public static final String TAG = "PatternEditText";
    private char separatorChar = ' ';
    private String patternString = "###,####,####";
    /**
     * Characters in the pattern string that count as separator positions.
     */
    private List<Character> splitList = Arrays.asList(' ', ',');
    private List<Integer> separatorPosition;

    public PatternEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * Rebuilds separatorPosition from patternString. For the default "###,####,####" that gives
     * indices 3 and 8.
     */
    private void initView() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        if (separatorPosition == null) {
            separatorPosition = new ArrayList<>();
        } else {
            separatorPosition.clear();
        }

        if (!TextUtils.isEmpty(patternString)) {
            for (int i = 0; i < patternString.length(); i++) {
                if (splitList.contains(patternString.charAt(i))) {
                    separatorPosition.add(i);
                }
            }
        }
    }

    public void setPatternString(String pattern) {
        patternString = pattern;
        initView();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if (text == null || text.length() == 0) {
            return;
        }

        // 遍历输入源 保存键盘可输入的字符
        StringBuilder newText = new StringBuilder();
        // Trace for typing "1234": the first three digits are copied, index 3 is copied as-is
        // giving "1234", and at length 4 the last character is not a separator, so a space is
        // inserted before it, giving "123 4".
        for (int i = 0; i < text.length(); i++) {
            if (!(i == 3 || i == 8)) {
                if (text.charAt(i) != separatorChar) {// 如果不是分隔符
                    // 13个字符后不再接收输入
                    if (newText.length() < 13) {
                        newText.append(text.charAt(i));// 忽略其它划分符号 统一化在一起
                    }
                }
            } else {// 分隔符所在位置
                if (newText.length() < 13) {
                    newText.append(text.charAt(i));
                }
            }//插入分隔符 如果未插入过
            if (newText.length() == 4 || newText.length() ==9) {// 达到4,9位时候
                if (newText.charAt(newText.length() - 1) != separatorChar) { // 如果未插入过
                    newText.insert(newText.length() - 1, separatorChar);// 插入
                }
            }
        }

        // 判断加入够分隔符个数的字符之后的结果是否和之前输入一样 不一样则需要更新
        if (!newText.toString().equals(text.toString())) {
            // Cursor placement. For the trace above, start is 3 and the new text has the separator
            // at index 3 with nothing removed, so the cursor goes from 4 to 5, the end of "123 4".
            // When a character was deleted, the cursor moves back one instead. It is capped at 13,
            // the maximum length.
            int index = start + 1;

            if (start < newText.length() && newText.charAt(start) == separatorChar) {
                if (lengthBefore == 0) {
                    index++;
                } else {
                    index--;
                }
            } else {
                if (lengthBefore == 1) {// 光标逆行处理
                    index--;
                }
            }
            setText(newText.toString());

            if (index > 13)index = 13;
            setSelection(index);
        } else {// 若一样 则只需检查末尾是否为分隔符
            // Handles deleting the digit after a separator. "123 4" becomes "123 ", which rebuilds
            // identically, and the trailing space is then removed, leaving "123" with the cursor
            // at the end.
            String tempString = text.subSequence(text.length() - 1, text.length()).toString();
            if (tempString.equals(String.valueOf(separatorChar))) {// 若末尾是分隔符则删除并把光标移到末尾
                newText.deleteCharAt(text.subSequence(0, text.length() - 1).length());
                setText(newText.toString());
                setSelection(newText.length());
            }
        }
    }

    /**
     * 得到全部数字内容 去除分隔符
     *
     * @return 去除分隔符后的内容
     */
    public String getPhone() {
        String phone = Objects.requireNonNull(getText()).toString();
        if (phone.isEmpty()) {
            return "";
        }

        phone = phone.replace(String.valueOf(separatorChar), "");
        return phone;
    }

    private boolean isKeyPosition(int position) {
        return separatorPosition.contains(position);
    }

}
