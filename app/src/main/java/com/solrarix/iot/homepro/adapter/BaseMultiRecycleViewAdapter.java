/*
 * Generic card adapter with an optional single header view placed ahead of the data at position 0.
 * While a header is set, every data row's position is shifted by one. Card rows create their
 * content view once per holder and afterwards update it through refreshCardView. setHeadView does
 * not notify the list, so adding or removing the header shows up only after a later refresh or
 * notify.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.iot.homepro.R;

import java.util.List;

public abstract  class BaseMultiRecycleViewAdapter<T> extends RecyclerView.Adapter<BaseMultiRecycleViewAdapter.MyTvHolder>{
    protected final LayoutInflater mLayoutInflater;
    protected List<T> mDataList;
    protected final Context mContext;
    protected ViewGroup.LayoutParams mLayoutParams;
    private View headView;
    public static final int HEADER_RECYCLER_VIEW_ITEM = 1;
    public static final int NORMAL_RECYCLER_VIEW_ITEM = 2;

    public BaseMultiRecycleViewAdapter(Context context, List<T> list) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mDataList = list;
        this.notifyDataSetChanged();
    }

    public void refresh(List<T> list) {
        this.mDataList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public BaseMultiRecycleViewAdapter.MyTvHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View view;
        if (viewType == HEADER_RECYCLER_VIEW_ITEM) {
            // The header holder wraps the supplied view itself instead of inflating one, and its
            // mCardViewLayout stays null.
            view = headView;
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.card_view_item, parent, false);
        }
        return new MyTvHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(BaseMultiRecycleViewAdapter.MyTvHolder holder, final int position) {
        int type = getItemViewType(position);
        // The header has no data to bind.
        if(type == HEADER_RECYCLER_VIEW_ITEM){
            return;
        }
        // Example: with a header, position 3 maps to list index 2; subclasses receive this index,
        // not the adapter position.
        int index = position;
        if(headView != null){
            index = position-1;
        }
        T t = mDataList.get(index);
        View viewItem = holder.mCardViewLayout.getChildAt(0);
        if(viewItem == null) {
            View view = getHolderContentView(t, index);
            // Layout params reach only newly created content views; views updated by
            // refreshCardView keep what they had.
            if (mLayoutParams != null) {
                view.setLayoutParams(mLayoutParams);
            }
            holder.mCardViewLayout.addView(view);
        }else{
            //若已经添加一个View,更新界面
            refreshCardView(viewItem, t, index);
        }
    }

    public abstract  void refreshCardView(View convertView, T t, int position);

    public void setCardLayoutParams(ViewGroup.LayoutParams params){
        mLayoutParams = params;
    }

    public abstract  View getHolderContentView(T t, int position);

    public void setHeadView(View head){
        headView = head;
    }

    @Override
    public int getItemCount() {
        // Example: a header plus 4 items gives 5 rows; a null list with a header gives 1.
        int count = headView != null?1:0;
        return null == this.mDataList ? count : count+this.mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while headView is set.
        if(position == 0 && headView != null){
            return HEADER_RECYCLER_VIEW_ITEM;
        } else {
            return NORMAL_RECYCLER_VIEW_ITEM;
        }
    }


    static class MyTvHolder extends RecyclerView.ViewHolder {
        LinearLayout mCardViewLayout;
        int mViewType;

        MyTvHolder(View view, int viewType) {
            super(view);
            mViewType = viewType;
            if (viewType == NORMAL_RECYCLER_VIEW_ITEM) {
                mCardViewLayout = (LinearLayout) view.findViewById(R.id.card_view_layout);
            }
        }
    }
}
