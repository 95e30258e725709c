/*
 * Shows SpinnerBean items as single-choice CheckedTextView rows and keeps the choice in two
 * places: selectedPos and each bean's selectedState flag. resetListItems keeps the two in step,
 * and bindData reads the flag to style each row. The list comes either from SpinnerBeans, where
 * the first flagged bean sets selectedPos, or from ValueTextPairs that initDataList turns into new
 * beans. Row taps go through the listener set in onBindViewHolder, and setSelectedIndex applies
 * the same flag update from code.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.ArrayList;
import java.util.List;

public class RadioTextRecycleViewAdapter extends RecyclerView.Adapter<RadioTextRecycleViewAdapter.MyTVHolder> implements IMenuAdapter {

    /**
     * Index of the chosen row, -1 for none. A refresh that shrinks the list can leave it past the
     * end, so the getSelected methods read it through getItem, which bounds-checks it.
     */
    protected int selectedPos = -1;
    /**
     * When true, tapping the already chosen row does nothing; when false, that tap clears the
     * choice.
     */
    protected boolean isTab = true;
    protected final LayoutInflater mLayoutInflater;
    protected final Context mContext;
    protected int mItemLayoutId;
    protected List<SpinnerBean> mListData;
    private OnItemClickListener onItemClickListener;
    /**
     * When false, the click handler returns at once: no selection change and no listener calls.
     */
    private boolean enabled = true;

    public class MyTVHolder extends RecyclerView.ViewHolder {
        View view;
        CheckedTextView checkedTextView;

        MyTVHolder(View itemView) {
            super(itemView);
            view = itemView;

            checkedTextView = (CheckedTextView) view.findViewById(R.id.id_checkedTextView);
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so the adapter and caller share
     * it. listData must not be null, because its size is read directly. If no bean is flagged,
     * selectedPos stays -1.
     */
    public RadioTextRecycleViewAdapter(Context context
            , int itemLayoutId, List<SpinnerBean> listData) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        mItemLayoutId = itemLayoutId;
        mListData = listData;
        if (mListData.size() > 0) {
            for (int i = 0; i < mListData.size(); i++) {
                SpinnerBean menuBean = mListData.get(i);
                if (menuBean.isSelectedState()) {
                    selectedPos = i;
                    break;
                }
            }
        }
    }

    /**
     * The pairs become new beans, so the caller's list is not shared. selectedPos stays -1 until a
     * later call sets it.
     */
    public RadioTextRecycleViewAdapter(Context context
            , List<PropertyBuildOptions.ValueTextPair> listData) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        mItemLayoutId = R.layout.select_item;
        initDataList(listData);

    }

    /**
     * For each pair, both id and paraValue take the pair's key, and paraName takes the text, or
     * the value when StringUtil reports the text empty. For example, key "1", value "Low" and text
     * "Eco" give id "1", value "1" and name "Eco". A null input leaves mListData null, which
     * getItemCount reports as zero rows.
     */
    private void initDataList(List<PropertyBuildOptions.ValueTextPair> listData) {
        if (listData == null) {
            mListData = null;
        } else {
            mListData = new ArrayList<>();
            for (int i = 0; i < listData.size(); i++) {
                PropertyBuildOptions.ValueTextPair pair = listData.get(i);
                SpinnerBean spinnerBean = new SpinnerBean();
                spinnerBean.setId(pair.key);
                spinnerBean.setParaValue(pair.key);
                spinnerBean.setParaName(StringUtil.isEmpty(pair.text) ? pair.value : pair.text);
                mListData.add(spinnerBean);
            }
        }
    }

    /**
     * Sets the flag true only at selectedPos and false everywhere else, so -1 or any out-of-range
     * index clears every flag. It does not redraw the rows.
     */
    private void resetListItems(int selectedPos) {
        if (mListData != null) {
            for (int i = 0; i < mListData.size(); i++) {
                if (selectedPos != i) {
                    mListData.get(i).setSelectedState(false);
                } else {
                    mListData.get(i).setSelectedState(true);
                }
            }
        }
    }

    @NonNull
    @Override
    public MyTVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(mItemLayoutId, parent, false);
        MyTVHolder holder = new MyTVHolder(itemView);
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull MyTVHolder holder, int index) {
        bindData(holder, getItem(index));
        // The listener is replaced on each bind, so index is the position from the latest bind.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!enabled) {
                    return;
                }
                // Branches on the View selected state of the CheckedTextView, which is separate
                // from the checked state that bindData sets. onItemClick fires for every such tap.
                // onItemChange fires only when the index differs, and only after the flags are
                // updated and a redraw is requested.
                if (!holder.checkedTextView.isSelected()) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, index);
                    }
                    if (selectedPos != index) {
                        selectedPos = index;
                        resetListItems(selectedPos);
                        notifyDataSetChanged();
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemChange(v, selectedPos);
                        }
                    }
                } else if (!isTab) {
                    selectedPos = -1;
                    resetListItems(selectedPos);
                }
            }
        });
    }

    /**
     * Styles the row from the bean's flag, not from selectedPos. Both branches set both background
     * and text colour, because a recycled view keeps whatever style it last had.
     */
    protected void bindData(@NonNull MyTVHolder holder, SpinnerBean bean) {
        holder.checkedTextView.setText(bean.getParaName());
        holder.checkedTextView.setChecked(bean.isSelectedState());
        if (bean.isSelectedState()) {
            holder.checkedTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rect_selected_text_bg));
            holder.checkedTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        } else {
            holder.checkedTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rect_normal_text_bg));
            holder.checkedTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black_light));
        }
    }

    @Override
    public int getItemCount() {
        if (mListData == null) {
            return 0;
        } else {
            return mListData.size();
        }
    }

    /**
     * Takes the new list as is and moves selectedPos to its first flagged bean. If no bean is
     * flagged, selectedPos keeps its old value.
     */
    public void refresh(List<SpinnerBean> newData) {
        mListData = newData;
        if (mListData != null) {
            for (int i = 0; i < mListData.size(); i++) {
                SpinnerBean menuBean = mListData.get(i);
                if (menuBean.isSelectedState()) {
                    selectedPos = i;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Works like refresh, except that initDataList first rebuilds the pairs into fresh beans.
     */
    public void refreshBy(List<PropertyBuildOptions.ValueTextPair> listData) {
        initDataList(listData);
        if (mListData != null) {
            for (int i = 0; i < mListData.size(); i++) {
                SpinnerBean menuBean = mListData.get(i);
                if (menuBean.isSelectedState()) {
                    selectedPos = i;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setTab(boolean tab) {
        isTab = tab;
    }


    /**
     * Only the given item is flagged. Every other item is cleared. A non-negative index
     * must be less than the list size.
     */
    public void setSelectedIndex(int index, boolean notifyEvent) {
        this.selectedPos = index;
        if (index >= 0) {
            mListData.get(index).setSelectedState(true);
        }
        resetListItems(index);
        // With notifyEvent false, the flags change but the rows keep their look until the caller
        // redraws them.
        if (notifyEvent) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for any index outside 0 to size-1, such as -1 or a stale selectedPos.
     */
    public SpinnerBean getItem(int index) {
        if (index > -1 && index < mListData.size()) {
            return mListData.get(index);
        }
        return null;
    }

    /**
     * For beans built from pairs, id and value both hold the pair's key, so this and getSelectedId
     * return the same text.
     */
    public String getSelectedValue() {
        if (selectedPos >= 0) {
            SpinnerBean menuBean = getItem(selectedPos);
            if (menuBean != null) {
                return menuBean.getParaValue();
            }
        }
        return null;
    }

    public String getSelectedId() {
        if (selectedPos >= 0) {
            SpinnerBean menuBean = getItem(selectedPos);
            if (menuBean != null) {
                return menuBean.getId();
            }
        }
        return null;
    }

    public String getSelectedName() {
        if (selectedPos >= 0) {
            SpinnerBean menuBean = getItem(selectedPos);
            if (menuBean != null) {
                return menuBean.getParaName();
            }
        }
        return null;
    }

    /**
     * Flags the row and redraws, without calling the click listener.
     */
    @Override
    public void setSelectedPosition(int position) {
        setSelectedIndex(position, true);
    }

    @Override
    public void setSelectedPositionNoNotify(int position) {
        setSelectedIndex(position, false);
    }

    @Override
    public int getSelectedPosition() {
        return selectedPos;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
