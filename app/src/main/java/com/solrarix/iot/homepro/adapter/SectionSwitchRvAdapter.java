/*
 * Flattens sections into rows: one for each section's own bean, then one for each bean in its
 * list, with the bean's paraValue parsed as an int picking the row type. Title rows use a sticky
 * title layout. Every other row gets a Switch whose toggle runs a TaskSetUserPush with parameters
 * from the subclass. The bean's flag changes only when the task succeeds; on failure the switch is
 * set back. A header row whose flag is off ends the visible list, so a header toggle is followed
 * by a full redraw.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.task.TaskSetUserPush;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.List;

public abstract class SectionSwitchRvAdapter extends RecyclerView.Adapter<SectionSwitchRvAdapter.MyTvHolder> {

    Context mContext;
    /**
     * These constants are matched against paraValue; any value other than the title type gets the
     * switch row layout.
     */
    public static final int TITLE_RECYCLER_VIEW_ITEM = 1;
    public static final int HEADER_RECYCLER_VIEW_ITEM = 2;
    public static final int NORMAL_RECYCLER_VIEW_ITEM = 3;

    List<Section> sectionList;

    /**
     * beanList may be null, which leaves the section with only its own row.
     */
    public static class Section {
        public SpinnerBean spinnerBean;
        public List<SpinnerBean> beanList;
    }

    protected abstract JSONObject getRequestParam(SpinnerBean spinnerBean, boolean isChecked);

    protected abstract void initIcon(ImageView imageIcon, SpinnerBean spinnerBean);

    public static class MyTvHolder extends RecyclerView.ViewHolder {
        int mViewType;
        View mItemView;
        ImageView mImageIcon;
        TextView mTitle;
        TextView mSubTitle;
        RelativeLayout mSwitchLayout;
        View mTopDivideLine;

        MyTvHolder(View itemView, int viewType) {
            super(itemView);
            this.mViewType = viewType;
            mItemView = itemView;
            mTitle = (TextView) mItemView.findViewById(R.id.tv_title);
            mSubTitle = (TextView) mItemView.findViewById(R.id.tv_sub_title);
            mImageIcon = (ImageView) mItemView.findViewById(R.id.iv_icon);
            mSwitchLayout = mItemView.findViewById(R.id.switcher_layout);
            mTopDivideLine = mItemView.findViewById(R.id.divide_line_top);
        }
    }

    public SectionSwitchRvAdapter(Context context, List<Section> sectionList) {
        this.mContext = context;
        this.sectionList = sectionList;
    }

    /**
     * With sections [A with 2 beans, B with 1], position 0 is A's bean, 1 and 2 are A's list, 3 is
     * B's bean and 4 is B's item. -1 and positions past the end give null. The cut-off used by
     * getItemCount is not applied here.
     */
    public SpinnerBean getItem(int position) {
        int index = 0;
        for (Section section : sectionList) {
            if (index == position) {
                return section.spinnerBean;
            }
            index++;
            if (section.beanList != null) {
                for (int i = 0; i < section.beanList.size(); i++) {
                    SpinnerBean item = section.beanList.get(i);
                    if (index == position) {
                        return item;
                    }
                    index++;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public MyTvHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == TITLE_RECYCLER_VIEW_ITEM) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.list_sticky_title_item, parent, false);
        } else {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.section_list_item, parent, false);
        }
        MyTvHolder holder = new MyTvHolder(itemView, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyTvHolder holder, int position) {
        SpinnerBean spinnerBean = getItem(position);
        holder.mTitle.setText(spinnerBean.getParaName());
        // The title layout may lack a subtitle view, which is why it is null-checked.
        if (holder.mSubTitle != null) {
            if (!StringUtil.isEmpty(spinnerBean.getDetailText())) {
                holder.mSubTitle.setText(spinnerBean.getDetailText());
                holder.mSubTitle.setVisibility(View.VISIBLE);
            } else {
                holder.mSubTitle.setVisibility(View.GONE);
            }
        }
        if (getItemViewType(position) != TITLE_RECYCLER_VIEW_ITEM) {
            // The old Switch is discarded and a new one inflated on every bind, so a recycled row
            // never keeps a previous row's listener.
            holder.mSwitchLayout.removeAllViews();
            Switch buttonSwitch = (Switch) LayoutInflater.from(mContext).inflate(R.layout.switcher, null, false);
            holder.mSwitchLayout.addView(buttonSwitch);
            // The listener reads the holder's current position when the toggle happens. A detached
            // holder gives -1, which getItem maps to null, so nothing is sent. The state check
            // skips toggles that only echo the bean's flag.
            buttonSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = holder.getAdapterPosition();
                SpinnerBean item = getItem(adapterPosition);
                if (item != null && item.isSelectedState() != isChecked) {
                    new TaskSetUserPush(getRequestParam(item, isChecked), result -> {
                        if (result) {
                            // The delayed redraw matters only for header rows, whose flag decides
                            // how many rows getItemCount reports.
                            item.setSelectedState(isChecked);
                            new Handler().postDelayed(() -> {
                                if (getItemViewType(adapterPosition) == HEADER_RECYCLER_VIEW_ITEM) {
                                    notifyDataSetChanged();
                                }
                            }, 100);
                        } else {
                            // The switch is reverted only if it still sits in this holder; a
                            // rebind replaces it with a new Switch.
                            if (buttonView.getParent() == holder.mSwitchLayout) {
                                buttonView.setChecked(item.isSelectedState());
                            }
                            new Handler().postDelayed(() -> {
                                if (getItemViewType(adapterPosition) == HEADER_RECYCLER_VIEW_ITEM) {
                                    notifyDataSetChanged();
                                }
                            }, 300);
                        }
                    }).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                }
            });
            // This call runs after the listener is attached, but it matches the bean's flag, so no
            // request is started.
            buttonSwitch.setChecked(spinnerBean.isSelectedState());
            initIcon(holder.mImageIcon, spinnerBean);
        }
    }

    @Override
    public int getItemCount() {
        // Counting stops after the first header row whose flag is off, which drops that section's
        // list and every later section. For [header on with 3 beans, header off with 2, any], the
        // count is 1 + 3 + 1 = 5. A non-numeric paraValue throws NumberFormatException.
        int count = 0;
        for (Section section : sectionList) {
            count++;
            if (Integer.parseInt(section.spinnerBean.getParaValue()) == HEADER_RECYCLER_VIEW_ITEM
                    && !section.spinnerBean.isSelectedState()) {
                break;
            }
            if (section.beanList != null) {
                count += section.beanList.size();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        SpinnerBean item = getItem(position);
        if (item != null) {
            return Integer.parseInt(item.getParaValue());
        }
        return NORMAL_RECYCLER_VIEW_ITEM;
    }

    public void refresh(List<Section> sectionList) {
        this.sectionList = sectionList;
        notifyDataSetChanged();
    }

}
