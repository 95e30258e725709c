/*
 * Shows a SpinnerBean list as a drop-down PopupWindow under an anchor view, at the anchor's
 * measured width. The static field allows only one window at a time: showing a new one first
 * dismisses the previous one, and closePopupWindows dismisses it on request. Item clicks reach the
 * caller's listener through the adapter. Every dismissal also calls that listener with -1.
 */
package com.solrarix.spinnerview.views.spinner.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solrarix.spinnerview.R;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.adapter.MySpinnerPopListArrayAdapter;

import java.util.ArrayList;

/**
 * 功能:弹出选择框
 *
 */
public class PopWindowUtil {
    private static PopupWindow popupWindow;

    public static void showPopupWindows(final Context context, View parentWidget, ArrayList<SpinnerBean> strLists, final MySpinnerPopListArrayAdapter.OnMyItemClickListener itemListener,int index) {
        // Dismissing here fires the old window's dismiss listener, so the previous caller receives
        // -1 before the new window is built.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        View popview = LayoutInflater.from(context).inflate(R.layout.spinnerview_pop_list_layout, null);
        // measure(0,0) asks for natural, unconstrained sizes; the single row's measured height is
        // what caps the window height below.
        popview.measure(0,0);
        View tempitemView = LayoutInflater.from(context).inflate(R.layout.spinnerview_pop_list_item, null);
        tempitemView.measure(0,0);
        ListView listView = (ListView) popview.findViewById(R.id.list);
        final MySpinnerPopListArrayAdapter mPopListArrayAdapter = new MySpinnerPopListArrayAdapter(context, R.layout.spinnerview_pop_list_item, strLists,index);
        listView.setAdapter(mPopListArrayAdapter);
        mPopListArrayAdapter.setOnMyItemClickListener(itemListener);
        // Scrolls so the row at index sits at the top of the list.
        listView.setSelectionFromTop(index,0);

        // Up to 8 items wrap their content. More items cap the height at 8 rows, so 12 items with
        // 48px rows give a 384px window and the rest scrolls. The width comes from
        // getMeasuredWidth, so the anchor must already have been measured.
        if (strLists.size() <= 8) {
            popupWindow = new PopupWindow(popview, parentWidget.getMeasuredWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow = new PopupWindow(popview, parentWidget.getMeasuredWidth(),
                    tempitemView.getMeasuredHeight() *8);
        }

        //设置可触
        popupWindow.setTouchable(true);
        //设置获取焦点
        popupWindow.setFocusable(true);
        //设置关闭监听

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, including a tap outside and closePopupWindows, so the
                // listener receives -1 even after a real item was clicked.
                if (itemListener != null) {
                    itemListener.onMyItemClick(-1);
                }

            }
        });
        //设置点击窗口外边窗口消失
        popupWindow.setOutsideTouchable(true);
        //实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0x00000000);
        //设置背景的颜色
        popupWindow.setBackgroundDrawable(dw);


        // Shown directly below the anchor with no offset.
        popupWindow.showAsDropDown(parentWidget, 0, 0);

    }
    /**
     * Does nothing when no window is showing; otherwise dismissing triggers the -1 callback and
     * the field is cleared.
     */
    public static void closePopupWindows(){
        if(popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
            popupWindow=null;
        }
    }


}
