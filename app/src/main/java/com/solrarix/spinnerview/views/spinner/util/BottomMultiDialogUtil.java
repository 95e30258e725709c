/*
 * Shows a SpinnerBean list with a title in DialogUtil's bottom multi-select dialog and records
 * which items were checked when the user confirms. The callback handed to the dialog receives one
 * Boolean per position. A non-empty list closes the dialog, sets each bean's selected state and
 * builds the separator-joined text of the checked names. It then forwards the same list to the
 * OnSpinnerConfirmClickListener. getText and getSelectedIndexList return null until the first
 * confirmation.
 */
package com.solrarix.spinnerview.views.spinner.util;

import android.content.Context;

import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.adapter.MySpinnerPopMultListArrayAdapter;
import com.solrarix.spinnerview.views.spinner.listener.OnSpinnerConfirmClickListener;

import java.util.ArrayList;

/**
 * 功能:弹出对话框
 *
 */
public class BottomMultiDialogUtil {
    private ArrayList<SpinnerBean> mTitleTextList=null;
    private String mTitle;

    private Context mContext;
    private OnSpinnerConfirmClickListener itemListener = null;//点击某个选项的回调
    private String separator;
    /**
     * Names of the checked items joined by separator and trimmed; null until a confirmation
     * happens.
     */
    private String selectText;//当前选择的部分

    /**
     * The Boolean list from the last confirmation, kept by reference, so later changes to it by
     * its owner show here.
     */
    private ArrayList<Boolean> selectedIndexList;

    /**
     * Default separator, used unless setSeparator replaces it.
     */
    private static final String SEPARATOR = " ";

    public BottomMultiDialogUtil(Context context, ArrayList<SpinnerBean> data, String title) {
        this.mContext = context;
        mTitleTextList = data;
        mTitle = title;
        separator = SEPARATOR;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * 显示弹出的列表对话框
     * @param context 上下文对象
     * @param data 数据列表
     * @param title dialog的title
     */
    public void popupListDialog(Context context, ArrayList<SpinnerBean> data, String title) {
        // Replaces context, data and title before showing, so one instance can be reused for
        // different lists.
        this.mContext = context;
        mTitleTextList = data;
        mTitle = title;
        popupListDialog();
    }

    public void popupListDialog() {
        showSelectedState(true);
        // A null data list becomes an empty one, so the loop and the dialog always get a list.
        if (mTitleTextList == null) {
            mTitleTextList = new ArrayList<>();
        }
        MySpinnerPopMultListArrayAdapter.OnMyMultItemClickListener onMyMultItemClickListener=new MySpinnerPopMultListArrayAdapter.OnMyMultItemClickListener() {
            @Override
            public void onMyMultItemClick(ArrayList<Boolean> checkedIndexList) {
                // An empty list is ignored: the dialog is not closed and no listener fires, though
                // showSelectedState still runs.
                if(checkedIndexList.size()>0) {
                    DialogUtil.closeDialog();
                    setSelectedIndexAndText(checkedIndexList);
                    if (itemListener != null) {
                        itemListener.onConfirmed(checkedIndexList);
                    }
                }
                showSelectedState(false);
            }
        };


        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < mTitleTextList.size(); i++) {
            list.add(mTitleTextList.get(i).getParaName());
        }
        DialogUtil.showBottomListMultDialog(mContext, mTitleTextList, onMyMultItemClickListener, mTitle);

    }

    public void setData(ArrayList<SpinnerBean> mTitleTextList) {
        this.mTitleTextList = mTitleTextList;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * checkedList is indexed against mTitleTextList, so it must not be longer than the data; beans
     * beyond its size keep their previous state.
     */
    public void setSelectedIndexAndText(ArrayList<Boolean> checkedList) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<checkedList.size();i++) {
            mTitleTextList.get(i).setSelectedState(checkedList.get(i));
            if(checkedList.get(i)) {
                sb.append(mTitleTextList.get(i).getParaName());
                sb.append(separator);
            }
        }
        // Example: names A, B, C with [true, false, true] and separator " " give "A C"; trim
        // removes only whitespace, so separator "," gives "A,C,".
        selectText = sb.toString().trim();
        selectedIndexList=checkedList;
    }

    public void setOnSpinnerConfirmClickListener(OnSpinnerConfirmClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public String getText() {

        return selectText;
    }

    public ArrayList<Boolean> getSelectedIndexList() {
        return selectedIndexList;
    }

    private void showSelectedState(boolean isShowExpand){

    }
}
