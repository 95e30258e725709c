/*
 * Shows a message list in a RecyclerView in which each MessageInfo's item type picks the layout: 1
 * is a date header, 2 is a message card, and any other value is a footer. A Boolean list, kept
 * index-for-index with the data, holds the selection of each row. The constructor and refresh
 * rebuild it, setEdit(false) clears it, and row clicks change it in edit mode. In edit mode the
 * header at position 0 works as a select-all switch, card content is scrolled sideways, and each
 * toggle passes the whole flag list to the listener. Outside edit mode a click only reports its
 * adapter position, and getNormalSelectedIds turns the flags into ids of selected cards.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MultiMessageRvAdapter extends RecyclerView.Adapter<MultiMessageRvAdapter.MyTvHolder> {

    private final Context mContext;
    /**
     * Selection flags parallel to mDataList by index; headers and footers get a slot too, so index
     * 0 can act as the select-all flag.
     */
    private final ArrayList<Boolean> mSelectedIndex;
    private List<MessageInfo> mDataList;

    private boolean isEdit;

    private OnMultItemClickListener onMultItemClickListener;

    /**
     * dataList must be non-null because its size is read at once; the list is kept by reference
     * and all flags start false.
     */
    public MultiMessageRvAdapter(Context context, List<MessageInfo> dataList) {
        mContext = context;
        mSelectedIndex = new ArrayList<>();
        mDataList = dataList;

        if (dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                mSelectedIndex.add(i, false);
            }
        }
    }

    @NonNull
    @Override
    public MyTvHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(mContext).inflate(R.layout.message_header, viewGroup, false);
        }
        else if(viewType == 2){
            view = LayoutInflater.from(mContext).inflate(R.layout.message_card, viewGroup, false);
        }
        else {
            view = LayoutInflater.from(mContext).inflate(R.layout.message_foot, viewGroup, false);
        }

        return new MyTvHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MyTvHolder holder, int position) {

        MessageInfo messageInfo = mDataList.get(position);

        int viewType = getItemViewType(position);
        Calendar calendar = Calendar .getInstance();
        // created is read as seconds and scaled to milliseconds, so a value of 90 becomes a Date
        // 90000 ms after the epoch.
        calendar.setTime(new Date(messageInfo.getCreated()*1000L));
        if(viewType == 1){
            int day = calendar.get(Calendar.DATE);
            // Calendar.MONTH counts from zero, so one is added to show January as 1.
            int month = calendar.get(Calendar.MONTH)+1;
            holder.mDay.setText(day+"");
            holder.mMonth.setText(month+"月");
        }else if(viewType == 2 ){
            holder.mTitle.setText(messageInfo.getTitle());
            holder.mTime.setText(StringUtil.getFormatTime(calendar.getTime(),"HH:mm:ss"));
            holder.mSummary.setText(messageInfo.getBody());
            if(isEdit){
                // Scrolling the card's content by the dp_35 dimension shows the edit offset; the
                // reset to 0 below is needed because recycled holders would otherwise keep the
                // offset after edit mode ends.
                int scrollXDis = mContext.getResources().getDimensionPixelSize(R.dimen.dp_35);
                holder.mCardViewLayout.scrollTo(scrollXDis,0);
            }else{
                holder.mCardViewLayout.scrollTo(0,0);
            }
        }
        if(isEdit){
            if (viewType == 1) {
                // Only the first header carries the visible select-all text and check mark;
                // INVISIBLE hides later ones but keeps their layout space.
                if(position == 0){
                    holder.mSelectAll.setVisibility(View.VISIBLE);
                    holder.mCheckedTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.mSelectAll.setVisibility(View.INVISIBLE);
                    holder.mCheckedTextView.setVisibility(View.INVISIBLE);
                }
            }
            else if(viewType == 2 ) {
                holder.mCheckedTextView.setVisibility(View.VISIBLE);
            }
        }else {
            // findViewById returns null when the inflated layout lacks that view, so these rows
            // are only touched when it exists.
            if (holder.mCheckedTextView != null) {
                if (viewType == 1) {
                    if (holder.mSelectAll != null)
                        holder.mSelectAll.setVisibility(View.INVISIBLE);
                }
                holder.mCheckedTextView.setVisibility(View.INVISIBLE);
            }
        }
        // Flags can still be true here only in edit mode, and the check mark is drawn selected
        // only then.
        if (mSelectedIndex.get(position) && isEdit) {
            setSelectedState(holder.mCheckedTextView, true);
        } else {
            setSelectedState(holder.mCheckedTextView, false);
        }
        // A fresh listener is set on every bind; it reads the adapter position at click time,
        // while the flag write below uses the position captured at bind.
        holder.mItemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (isEdit) {
                // Hidden check marks, such as those on later headers, make the click do nothing.
                if (holder.mCheckedTextView != null && holder.mCheckedTextView.getVisibility() == View.VISIBLE) {
                    boolean selected = !holder.mCheckedTextView.isSelected();
                    setSelectedState(holder.mCheckedTextView, selected);
                    mSelectedIndex.set(position, selected);
                    // Tapping the select-all row copies its new state to every item whose type is
                    // not 3, then rebinds every row so all check marks redraw.
                    if (adapterPosition == 0) {
                        for (int i = 0; i < mDataList.size(); i++) {
                            if (mDataList.get(i).getItemType() != 3) {
                                mSelectedIndex.set(i, selected);
                            }
                        }
                        notifyDataSetChanged();
                    } else {
                        // The select-all flag ends true only when this click selected and every
                        // type-2 card is now selected. With three cards and two already selected,
                        // selecting the third sets flag 0 to true; any deselection makes it false.
                        boolean currentAllSelected = selected;
                        if (selected) {
                            for (int i = 0; i < mDataList.size(); i++) {
                                if (mDataList.get(i).getItemType() == 2) {
                                    if (!mSelectedIndex.get(i)) {
                                        currentAllSelected = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // Row 0 is rebound only when its flag really changes, which avoids
                        // redrawing it on every click.
                        if (mSelectedIndex.get(0) != currentAllSelected) {
                            mSelectedIndex.set(0, currentAllSelected);
                            notifyItemChanged(0);
                        }
                    }

                    // The listener receives the adapter's own flag list, the same object that
                    // getSelectedIndex returns.
                    if (onMultItemClickListener != null) {
                        onMultItemClickListener.onMultItemSelect(mSelectedIndex);
                    }
                }
            } else {
                if (onMultItemClickListener != null) {
                    onMultItemClickListener.onMultItemClick(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or an out-of-range position falls back to the card type 2.
        return mDataList != null && position >= 0 && position <= mDataList.size() - 1
                ? mDataList.get(position).getItemType() : 2;
    }

    /**
     * The flags are rebuilt all false and sized to the new list; a null or empty list leaves them
     * empty. The edit mode is kept.
     */
    public void refresh(List<MessageInfo> dataList) {
        mDataList = dataList;
        mSelectedIndex.clear();

        if (dataList != null && dataList.size() > 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                mSelectedIndex.add(i, false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * No notify call happens here, so rows already on screen keep their old look until the caller
     * refreshes the list.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        if (!isEdit) {
            for (int i = 0; i < mSelectedIndex.size(); i++) {
                mSelectedIndex.set(i, false);
            }
        }
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * The view's selected flag is what the click handler reads to toggle. setCompoundDrawables
     * draws using the drawable's existing bounds, so those bounds are set from the
     * check_tv_drawable dimensions first.
     */
    private void setSelectedState(CheckedTextView ctv, boolean selected) {
        if (ctv == null) {
            return;
        }

        ctv.setSelected(selected);
        if (selected) {
            Drawable img = ContextCompat.getDrawable(mContext, R.drawable.spinnerview_pop_icon_ck_selected);
            if (img != null) {
                img.setBounds(0, 0, mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width),
                        mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height));
                ctv.setCompoundDrawables(null, null, img, null);
            }
        }
        else {
            Drawable img = ContextCompat.getDrawable(mContext, R.drawable.spinnerview_pop_icon_ck_normal);
            if (img != null) {
                img.setBounds(0, 0, mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width),
                        mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height));
                ctv.setCompoundDrawables(null, null, img, null);
            }
        }
    }

    public ArrayList<Boolean> getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Only selected type-2 cards give ids. If the flag count no longer matches the data size, for
     * example after the list was changed outside refresh, the result is empty.
     */
    public ArrayList<String> getNormalSelectedIds(){
        ArrayList<String> selectedIds = new ArrayList<>();

        if (mSelectedIndex.size() == mDataList.size()) {
            for(int i = 0; i<mSelectedIndex.size(); ++i){
                if(mSelectedIndex.get(i)){
                    MessageInfo info = mDataList.get(i);
                    if(info.getItemType() == 2){
                        selectedIds.add(info.getId());
                    }
                }
            }
        }
        return selectedIds;
    }

    public void setOnItemClickListener(OnMultItemClickListener onItemClickListener) {
        this.onMultItemClickListener = onItemClickListener;
    }

    /**
     * Holds the views for one row; views not looked up for its type stay null.
     */
    static class MyTvHolder extends RecyclerView.ViewHolder {
        int mViewType;
        View mItemView;
        TextView mDay;
        TextView mMonth;
        TextView mTitle;
        TextView mTime;
        TextView mSelectAll;
        TextView mSummary;
        LinearLayout mCardViewLayout;
        CheckedTextView mCheckedTextView;

        MyTvHolder(View itemView,int viewType) {
            super(itemView);
            mViewType = viewType;
            mItemView = itemView;
            if (viewType == 1) {
                mDay = (TextView) itemView.findViewById(R.id.tv_day);
                mMonth = (TextView) mItemView.findViewById(R.id.tv_month);
                mSelectAll = (TextView) mItemView.findViewById(R.id.tv_select_all);
            }
            else{
                mTitle = (TextView) itemView.findViewById(R.id.tv_title);
                mTime = (TextView) mItemView.findViewById(R.id.tv_time);
                mSummary = (TextView) mItemView.findViewById(R.id.tv_summary);
                mCardViewLayout = (LinearLayout) mItemView.findViewById(R.id.card_view_layout);
            }
            mCheckedTextView = (CheckedTextView) mItemView.findViewById(R.id.id_checkedTextView);
        }
    }

    public interface OnMultItemClickListener{
        public void onMultItemSelect(ArrayList<Boolean> selectIndex);
        public void onMultItemClick(int position);
    }
}
