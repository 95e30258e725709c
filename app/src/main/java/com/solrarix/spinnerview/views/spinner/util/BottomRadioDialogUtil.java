/*
 * Single-choice counterpart to the multi dialog: shows the SpinnerBean list in a DialogUtil bottom
 * list dialog. It uses the radio adapter with a caller-given item layout when the three-argument
 * constructor supplied one, and the default adapter otherwise. Both adapter callbacks route into
 * onItemClick. For a real position, onItemClick closes the dialog, marks only that bean as
 * selected, stores the index and notifies the OnSpinnerItemClickListener. selectedItem starts at
 * 0, so the first item is treated as chosen and is passed to the dialog as the initial selection
 * before any click.
 */
package com.solrarix.spinnerview.views.spinner.util;

import android.content.Context;

import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.adapter.MySpinnerPopListArrayAdapter;
import com.solrarix.spinnerview.views.spinner.adapter.MySpinnerPopListRadioArrayAdapter;
import com.solrarix.spinnerview.views.spinner.listener.OnSpinnerItemClickListener;

import java.util.ArrayList;

/**
 * 功能:弹出对话框
 *
 */
public class BottomRadioDialogUtil {
    private ArrayList<SpinnerBean> mTitleTextList=null;//数据列表


    private Context mContext;
    private OnSpinnerItemClickListener itemListener = null;//点击某个选项的回调
    /**
     * Index of the current choice, handed to the dialog on each show; starting at 0 means
     * getSelectedText returns the first name before any click when the list is non-empty.
     */
    private int selectedItem=0;
    /**
     * Integer rather than int so that null can mean "no custom layout"; only the three-argument
     * constructor sets it.
     */
    private Integer mLayoutResourceId;//自定义的列表项样式

    public BottomRadioDialogUtil(Context context, ArrayList<SpinnerBean> data) {
        this.mContext = context;
        mTitleTextList = data;


    }

    /**
     * 对弹出框中列表项目进行定制，设置不同的列表项样式
     * @param layoutResourceId 自定义的弹出框选项列表样式
     */
    public BottomRadioDialogUtil(Context context, ArrayList<SpinnerBean> data, int layoutResourceId) {
        this.mContext = context;
        mTitleTextList = data;
        mLayoutResourceId=layoutResourceId;
    }

    /**
     * 显示弹出的列表对话框
     * @param data 数据列表
     */
    public void popupListDialog( ArrayList<SpinnerBean> data) {
        // Replaces the data but keeps selectedItem, which may then point past the end of the new
        // list; getSelectedText guards against that.
        mTitleTextList = data;

        popupListDialog();
    }

    public   ArrayList<SpinnerBean> getTitleTextList() {
        return mTitleTextList;
    }

    public void popupListDialog() {


        showSelectedState(true);
        // A null data list becomes an empty one, so the dialog always receives a list.
        if (mTitleTextList == null) {
            mTitleTextList = new ArrayList<>();
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < mTitleTextList.size(); i++) {
            list.add(mTitleTextList.get(i).getParaName());
        }

        // The custom layout needs the radio adapter's listener type, which is why the two branches
        // build different listener classes.
        if(mLayoutResourceId!=null) {
//            使用自定义选项列表项layout
            MySpinnerPopListRadioArrayAdapter.OnMyItemClickListener onMyItemClickListener =
                    new MySpinnerPopListRadioArrayAdapter.OnMyItemClickListener() {
                        @Override
                        public void onMyItemClick(int position) {
                            onItemClick(position);

                        }


                    };

            DialogUtil.showBottomListDialog(mContext, mTitleTextList, onMyItemClickListener, mLayoutResourceId, selectedItem);

        }else {
//            使用默认选项列表项layout
            MySpinnerPopListArrayAdapter.OnMyItemClickListener onMyItemClickListener =
                    new MySpinnerPopListArrayAdapter.OnMyItemClickListener() {
                        @Override
                        public void onMyItemClick(int position) {
                            onItemClick(position);

                        }
                    };
            DialogUtil.showBottomListDialog(mContext, mTitleTextList, onMyItemClickListener, selectedItem);

        }

    }

    /**
     * Position -1 means no item was chosen, so the dialog is not closed, the selection is kept and
     * the listener is not called.
     */
    private void onItemClick(int position){
        if(position!=-1) {
            DialogUtil.closeDialog();
            setSelectedIndexAndText(position);
            if (itemListener != null) {
                itemListener.onFinished(position);
            }
        }
        showSelectedState(false);
    }

    public void setData(ArrayList<SpinnerBean> mTitleTextList) {
        this.mTitleTextList = mTitleTextList;
    }


    /**
     * A position past the end is ignored entirely: with 3 items, position 5 returns and leaves
     * selectedItem and every bean as they were.
     */
    public void setSelectedIndexAndText(int position) {
        if(position>mTitleTextList.size()-1) {
            return;
        }
        this.selectedItem=position;
        for(int k=0;k<mTitleTextList.size();k++) {
            mTitleTextList.get(k).setSelectedState(false);
        }
        // A negative position is still stored after all beans are cleared, so
        // setSelectedIndexAndText(-1) clears the selection and getSelectedText then returns null.
        if(position>=0) {
            mTitleTextList.get(position).setSelectedState(true);
        }
    }

    public void setOnSpinnerItemClickListener(OnSpinnerItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public String getSelectedText() {
        String selectedText=null;
        // Bounds are checked because selectedItem can be -1 or stale after the data was replaced.
        if(this.selectedItem>-1&&mTitleTextList!=null&&selectedItem<mTitleTextList.size()) {
            selectedText=mTitleTextList.get(selectedItem).getParaName();
        }
        return selectedText;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Protected empty hook called with true before showing and with false after each click, so
     * subclasses can override it to react to the dialog opening and closing.
     */
    protected void showSelectedState(boolean isShowExpand){

    }
}
