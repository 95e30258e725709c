package com.solrarix.spinnerview.views.spinner.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrarix.spinnerview.R;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.adapter.MySpinnerPopListArrayAdapter;
import com.solrarix.spinnerview.views.spinner.adapter.MySpinnerPopListRadioArrayAdapter;
import com.solrarix.spinnerview.views.spinner.adapter.MySpinnerPopMultListArrayAdapter;

import java.util.ArrayList;

/**
 * Bottom list dialogs: a single-choice list (a tap on a row reports its position; closing it
 * without a choice reports -1) and a multi-choice list with a title whose confirm button reports
 * one flag per item. Only one such dialog is open at a time; a new one closes the previous one.
 * The dialogs stay open after a report: the caller closes them with {@link #closeDialog()}.
 */
public class DialogUtil {
    private static Dialog dialog;

    /**
     * Single-choice list with the default row layout; the row at selectedIndex has the checked
     * look.
     */
    public static void showBottomListDialog(Context context, ArrayList<SpinnerBean> data,
                                            final MySpinnerPopListArrayAdapter.OnMyItemClickListener listener,
                                            int selectedIndex) {
        MySpinnerPopListArrayAdapter adapter = new MySpinnerPopListArrayAdapter(context,
                R.layout.spinnerview_pop_list_item, data, selectedIndex);
        adapter.setOnMyItemClickListener(listener);
        showListDialog(context, null, adapter, selectedIndex, () -> listener.onMyItemClick(-1), null);
    }

    /**
     * Single-choice list with the caller's row layout (it holds a CheckedTextView
     * id_checkedTextView); a row has the checked look when its item is selected.
     */
    public static void showBottomListDialog(Context context, ArrayList<SpinnerBean> data,
                                            final MySpinnerPopListRadioArrayAdapter.OnMyItemClickListener listener,
                                            int itemLayoutResId, int selectedIndex) {
        MySpinnerPopListRadioArrayAdapter adapter = new MySpinnerPopListRadioArrayAdapter(context,
                itemLayoutResId, data, selectedIndex);
        adapter.setOnMyItemClickListener(listener);
        showListDialog(context, null, adapter, selectedIndex, () -> listener.onMyItemClick(-1), null);
    }

    /**
     * Multi-choice list under a title; rows start checked as their items' selected state says.
     */
    public static void showBottomListMultDialog(Context context, ArrayList<SpinnerBean> data,
                                                final MySpinnerPopMultListArrayAdapter.OnMyMultItemClickListener listener,
                                                String title) {
        final MySpinnerPopMultListArrayAdapter adapter = new MySpinnerPopMultListArrayAdapter(context, data);
        showListDialog(context, title, adapter, 0, null, () -> listener.onMyMultItemClick(adapter.getCheckedList()));
    }

    /**
     * Closes the open dialog, if any.
     */
    public static void closeDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    private static void showListDialog(Context context, String title, ListAdapter adapter, int selectedIndex,
                                       Runnable onCancel, Runnable onConfirm) {
        closeDialog();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        if (title != null) {
            TextView titleView = createTextButton(context, density);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            root.addView(titleView);
        }

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        if (selectedIndex > 0 && selectedIndex < adapter.getCount()) {
            listView.setSelection(selectedIndex);
        }
        // Weighted, so a long list scrolls inside the screen and the buttons stay visible.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        final Dialog newDialog = new Dialog(context, R.style.dialogutil_popwindow_style);
        TextView cancel = createTextButton(context, density);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> newDialog.cancel());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (onConfirm != null) {
            TextView ok = createTextButton(context, density);
            ok.setText(R.string.ok);
            ok.setOnClickListener(v -> onConfirm.run());
            actions.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(actions);

        newDialog.setContentView(root);
        newDialog.setCanceledOnTouchOutside(true);
        newDialog.setOnDismissListener(d -> {
            if (dialog == newDialog) {
                dialog = null;
            }
        });
        if (onCancel != null) {
            // Back key, a tap outside or the cancel button: closed without a choice.
            newDialog.setOnCancelListener(d -> onCancel.run());
        }
        Window window = newDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        dialog = newDialog;
        newDialog.show();
    }

    private static TextView createTextButton(Context context, float density) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setMinHeight((int) (48 * density));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.DKGRAY);
        return textView;
    }
}
