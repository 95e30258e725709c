/*
 * Generic RecyclerView adapter that puts each list item into a card layout and lets subclasses
 * build the card's inner view. Each bind empties the card container and adds a fresh view from
 * getHolderContentView. If setCardLayoutParams has supplied layout params, that view receives
 * them. refresh and clear replace the whole list and redraw every row.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.iot.homepro.R;

import java.util.ArrayList;
import java.util.List;

public abstract  class AbstractCardRecycleViewAdapter<T> extends RecyclerView.Adapter<AbstractCardRecycleViewAdapter.MyTvHolder>{
    protected final LayoutInflater mLayoutInflater;
    protected List<T> mDataList;
    protected final Context mContext;
    protected ViewGroup.LayoutParams mLayoutParams;

    public AbstractCardRecycleViewAdapter(Context context, List<T> list) {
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
    public AbstractCardRecycleViewAdapter.MyTvHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        View view = this.mLayoutInflater.inflate(R.layout.card_view_item, parent, false);
        return new MyTvHolder(view);
    }

    @Override
    public void onBindViewHolder(AbstractCardRecycleViewAdapter.MyTvHolder holder, final int position) {
        final T t = mDataList.get(position);
        // Recycled holders still contain the previous item's view, so clearing first keeps exactly
        // one content view per card.
        holder.mCardViewLayout.removeAllViews();
        View view =  getHolderContentView(t, position);
        // Params are applied only once set; until then the subclass view keeps whatever params it
        // came with.
        if(mLayoutParams != null){
            view.setLayoutParams(mLayoutParams);
        }
        holder.mCardViewLayout.addView(view);
    }

    public void setCardLayoutParams(ViewGroup.LayoutParams params){
        mLayoutParams = params;
    }

    public abstract  View getHolderContentView(T t, int position);

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before data is available.
        return null == this.mDataList ? 0 : this.mDataList.size();
    }


    static class MyTvHolder extends RecyclerView.ViewHolder {
        LinearLayout mCardViewLayout;

        MyTvHolder(View view) {
            super(view);
            mCardViewLayout = (LinearLayout)view.findViewById(R.id.card_view_layout);
        }
    }

    public void clear(){
        // Hands refresh a new empty list instead of null; the previous list object itself is left
        // unchanged.
        refresh(new ArrayList<T>());
    }
}
