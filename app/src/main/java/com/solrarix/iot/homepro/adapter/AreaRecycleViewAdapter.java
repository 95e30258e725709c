/*
 * Adapter for a list of areas in which some entries act as section titles and the rest as cards
 * whose content subclasses supply. An entry whose id equals its serial code is a title row showing
 * the area name, with an offline marker appended when the stored user info reports that gateway
 * offline. A card row creates its content view once per holder through getHolderContentView. Later
 * binds of that holder pass the existing view to refreshCardView instead.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;

import java.util.List;

public abstract class AreaRecycleViewAdapter extends RecyclerView.Adapter<AreaRecycleViewAdapter.MyTvHolder> {
    protected final LayoutInflater mLayoutInflater;
    protected List<IotAreaDTO> mDataList;
    protected final Context mContext;
    /**
     * View type codes returned by getItemViewType; the holder also uses them to decide which child
     * views to look up.
     */
    public static final int TITLE_RECYCLER_VIEW_ITEM = 1;
    public static final int NORMAL_RECYCLER_VIEW_ITEM = 2;

    public AreaRecycleViewAdapter(Context context, List<IotAreaDTO> list) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mDataList = list;
        this.notifyDataSetChanged();
    }

    public void refresh(List<IotAreaDTO> list) {
        this.mDataList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public AreaRecycleViewAdapter.MyTvHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View view;
        // Title rows use the header layout; any other type falls back to the card layout.
        if (viewType == TITLE_RECYCLER_VIEW_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.card_header, parent, false);
        } else{
            view = LayoutInflater.from(mContext).inflate(R.layout.card_view_item, parent, false);
        }
        return new MyTvHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(AreaRecycleViewAdapter.MyTvHolder holder, final int position) {
        int type = getItemViewType(position);

        IotAreaDTO iotAreaDTO = mDataList.get(position);
        if(type == TITLE_RECYCLER_VIEW_ITEM){
            if(holder.mContentTextView != null){
                // The online state is read from SqliteHelper on every bind, so a title reflects
                // the stored gateway state at the time it is rebound.
                boolean isOnline = isGatewayOnline(iotAreaDTO.getSnCode());
                holder.mContentTextView.setText(iotAreaDTO.getName() + (isOnline?"":"（离线）"));
            }
            if(holder.mArrowImageView != null){
                // Title rows never show the header's arrow.
                holder.mArrowImageView.setVisibility(View.GONE);
            }
            return;
        }

        // An existing first child means this holder was filled before, so refreshCardView must
        // fully update that view for the new item.
        View viewItem = holder.mCardViewLayout.getChildAt(0);
        if(viewItem == null) {
            View view = getHolderContentView(iotAreaDTO, position);
            holder.mCardViewLayout.addView(view);
        }else{
            //若已经添加一个View,更新界面
            refreshCardView(viewItem, iotAreaDTO, position);
        }
    }

    public abstract  void refreshCardView(View convertView, IotAreaDTO areaDTO, int position);

    private boolean isGatewayOnline(String snCode){
        return SqliteHelper.getInstance().getUserInfo().isGatewayOnline(snCode);
    }

    public abstract  View getHolderContentView(IotAreaDTO areaDTO, int position);

    @Override
    public int getItemCount() {
        return null == this.mDataList ? 0 : this.mDataList.size();
    }


    public static class MyTvHolder extends RecyclerView.ViewHolder {
        LinearLayout mCardViewLayout;
        TextView mContentTextView;
        int mViewType;
        ImageView mArrowImageView;

        /**
         * Only the views of the inflated layout are looked up; the others stay null, which is why
         * the title branch null-checks its fields.
         */
        MyTvHolder(View view, int viewType) {
            super(view);
            mViewType = viewType;
            if (viewType == NORMAL_RECYCLER_VIEW_ITEM) {
                mCardViewLayout = (LinearLayout) view.findViewById(R.id.card_view_layout);
            } else {
                mContentTextView = view.findViewById(R.id.tv_content);
                mArrowImageView = view.findViewById(R.id.arrow_right);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        IotAreaDTO iotAreaDTO = getItem(position);
        // For example, an entry with id and serial code both "A1" is a title row; an out-of-range
        // position yields null and counts as a normal row.
        if(iotAreaDTO != null && StringUtil.isEqual(iotAreaDTO.getId(),iotAreaDTO.getSnCode())){
            return TITLE_RECYCLER_VIEW_ITEM;
        } else {
            return NORMAL_RECYCLER_VIEW_ITEM;
        }
    }

    public  IotAreaDTO  getItem(int position){
        // Returns null rather than throwing for a null list or an out-of-range position.
        if(mDataList != null && position >= 0 && position < mDataList.size()){
            return mDataList.get(position);
        }else {
            return null;
        }
    }
}
