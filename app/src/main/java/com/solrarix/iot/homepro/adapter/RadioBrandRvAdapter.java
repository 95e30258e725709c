/*
 * Lists SpinnerBean rows with a title and subtitle, and shows a single placeholder row when the
 * list is null or empty.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.iot.homepro.R;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.List;

public class RadioBrandRvAdapter extends RecyclerView.Adapter {
    public final int TYPE_EMPTY = 0;
    public final int TYPE_NORMAL = 1;

    Context mContext;
    List<SpinnerBean> beanList;

    public RadioBrandRvAdapter(Context context, List<SpinnerBean> data) {
        this.mContext = context;
        beanList = data;
    }

    /**
     * Returns null for a null list or an out-of-range position.
     */
    public SpinnerBean getItem(int position) {
        if (beanList == null) return null;

        if (position < 0 || position >= beanList.size()) return null;
        return beanList.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_empty_item, parent, false);
            // The placeholder needs no bound views, so a bare anonymous holder is enough.
            // onBindViewHolder skips it because it is not a MyTvHolder.
            return new RecyclerView.ViewHolder(view) {};
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.brand_list_item, parent, false);
        return new MyTvHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(!(holder instanceof MyTvHolder)) return;

        SpinnerBean item = getItem(position);
        MyTvHolder myTvHolder = (MyTvHolder) holder;
        //设置标题
        if(myTvHolder.mTitleTextView != null) {
            myTvHolder.mTitleTextView.setText(item.getParaName());
        }

        //设置子标题
        if(myTvHolder.mSubTitleTextView != null) {
            myTvHolder.mSubTitleTextView.setText(item.getDetailText());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type: normal when the list has items, and the placeholder
        // otherwise.
        if(beanList != null && beanList.size() > 0) return TYPE_NORMAL;

        return TYPE_EMPTY;
    }

    @Override
    public int getItemCount() {
        // Reports one row for a null or empty list so the placeholder appears.
        if(beanList != null && beanList.size() > 0) return beanList.size();

        return 1;
    }

    /**
     * Replaces the list reference and redraws all rows; null switches to the placeholder.
     */
    public void refresh(List<SpinnerBean> data) {
        this.beanList = data;
        notifyDataSetChanged();
    }

    public static class MyTvHolder extends RecyclerView.ViewHolder {
        View mItemView;
        TextView mTitleTextView;
        TextView mSubTitleTextView;

        MyTvHolder(View itemView) {
            super(itemView);
            mItemView = itemView;

            mTitleTextView = (TextView) mItemView.findViewById(R.id.tv_title);
            mSubTitleTextView = (TextView)mItemView.findViewById(R.id.tv_sub_title);
        }
    }
}
