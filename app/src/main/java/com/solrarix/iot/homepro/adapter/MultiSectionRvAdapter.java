package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.List;

/**
 * Flattens a list of sections, each a header bean with child beans, into RecyclerView rows. A
 * bean's paraValue is parsed as the row type: 1 is a title, 2 is a section header, and 3 is a
 * normal child. The fold state lives in each header bean's data map under FOLD_KEY, and
 * getItemCount and getItem both show a section's children only when that value is Boolean false.
 * Selection is stored on the beans themselves. Header and child clicks keep each other consistent
 * and adjust selectedCount, which is reported together with totalCount to the listener.
 */
public class MultiSectionRvAdapter extends RecyclerView.Adapter<MultiSectionRvAdapter.MyTvHolder> {
    /**
     * Data-map key in a header bean; only an explicit false expands the section's children.
     */
    public static final String FOLD_KEY = "fold";
    public static final String TYPE_KEY = "type";
    public static final int HEADER_RECYCLER_VIEW_ITEM = 2;   //section item
    public static final int NORMAL_RECYCLER_VIEW_ITEM = 3;
    public static final int TITLE_RECYCLER_VIEW_ITEM = 1;

    Context mContext;
    List<Section> sectionList;
    /**
     * Running number of selected children, changed only by clicks; it starts at 0, and refresh
     * leaves it as it is.
     */
    int selectedCount;
    /**
     * Sum of child counts across all sections whether folded or not; header beans are not counted.
     */
    int totalCount;
    OnSelectChangeListener mOnSelectChangeListener;

    /**
     * One header bean plus its children; a child's parentId is expected to equal the header's id
     * so getSection can find it.
     */
    public static class Section {

        public SpinnerBean spinnerBean;
        public List<SpinnerBean> beanList;
    }

    public MultiSectionRvAdapter(Context context, List<Section> list) {
        mContext = context;
        sectionList = list;
        totalCount = 0;
        if (sectionList != null) {
            for (Section section : sectionList) {
                if (section.beanList != null) {
                    totalCount = totalCount + section.beanList.size();
                }
            }
        }
    }

    @NonNull
    @Override
    public MultiSectionRvAdapter.MyTvHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TITLE_RECYCLER_VIEW_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_sticky_title, parent, false);
        }
        else if (viewType == HEADER_RECYCLER_VIEW_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_mult_section, parent, false);
        }
        else {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_mult, parent, false);
        }
        MyTvHolder myTvHolder = new MyTvHolder(view, viewType);
        return myTvHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyTvHolder holder, int position) {
        // getItem walks the sections again for every bind, so each bind costs time in proportion
        // to the rows before it.
        SpinnerBean spinnerBean = getItem(position);
        int viewType = getItemViewType(position);
        if (holder.mCheckedTextView != null) {
            holder.mCheckedTextView.setText(spinnerBean.getParaName());
            setSelectedState(holder.mCheckedTextView, spinnerBean.isSelectedState());
        }
        else if (holder.mTitleTextView != null){
            holder.mTitleTextView.setText(spinnerBean.getParaName());
        }

        // Header click: every child takes the new state and the number that actually changed is
        // added or subtracted. With 5 children and 2 selected, selecting the header changes 3, so
        // selectedCount grows by 3. Child click: the count moves by 1 and the header is marked
        // selected only when all of its children are.
        View.OnClickListener clickListener = v -> {
            int index = holder.getAdapterPosition();
            SpinnerBean spinnerBeanCurrent = getItem(index);
            if (holder.mCheckedTextView != null && spinnerBeanCurrent != null) {
                boolean selected = !holder.mCheckedTextView.isSelected();
                setSelectedState(holder.mCheckedTextView, selected);
                spinnerBeanCurrent.setSelectedState(selected);
                // paraValue must hold a decimal integer, or parseInt throws NumberFormatException.
                int checkType = Integer.parseInt(spinnerBeanCurrent.getParaValue());
                if (checkType == HEADER_RECYCLER_VIEW_ITEM) {
                    Section currentSection = getSection(spinnerBeanCurrent.getId());
                    int countIncrease = 0;
                    if (currentSection != null) {
                        for (SpinnerBean bean : currentSection.beanList) {
                            if (bean.isSelectedState() != selected) {
                                countIncrease++;
                                bean.setSelectedState(selected);
                            }
                        }
                        notifyDataSetChanged();
                        if (selected) {
                            selectedCount = selectedCount + countIncrease;
                        }
                        else {
                            selectedCount = selectedCount - countIncrease;
                        }
                    }
                } else {
                    if (selected) {
                        selectedCount = selectedCount + 1;
                    } else {
                        selectedCount = selectedCount - 1;
                    }
                    Section currentSection = getSection(spinnerBeanCurrent.getParentId());
                    boolean selectAll = selected;
                    if(selected && currentSection != null){
                        for (SpinnerBean bean : currentSection.beanList) {
                            if (!bean.isSelectedState()) {
                                selectAll = false;
                                break;
                            }
                        }
                    }
                    if(currentSection != null && currentSection.spinnerBean.isSelectedState() !=selectAll){
                        currentSection.spinnerBean.setSelectedState(selectAll);
                    }
                }

                notifyDataSetChanged();

                if (mOnSelectChangeListener != null) {
                    mOnSelectChangeListener.onSelectChange(selectedCount, totalCount);
                }
            }
        };

        // The arrow is turned 0 degrees for a folded header and 90 degrees otherwise, including
        // when the fold key is missing, even though the children are hidden then.
        if (viewType == HEADER_RECYCLER_VIEW_ITEM
            && holder.mArrow != null && holder.mImageArrow != null) {
            Object foldValue = spinnerBean.getDataMap().get(FOLD_KEY);
            if(foldValue != null && foldValue.equals(true)){
                holder.mImageArrow.setRotation(0);

            }
            else {
                holder.mImageArrow.setRotation(90);
            }
            holder.mArrow.setOnClickListener(v->{
                SpinnerBean spinnerBeanCurrent = getItem(holder.getAdapterPosition());
                if(spinnerBeanCurrent != null){
                    // The toggle reads the fold value from the bean captured at bind and writes it
                    // into the bean at the current position. With no fold key the arrow does
                    // nothing. Flipping the value changes getItemCount, so all rows are rebound.
                    Boolean fold = (Boolean) spinnerBean.getDataMap().get(FOLD_KEY);
                    if(fold != null){
                        spinnerBeanCurrent.getDataMap().put(FOLD_KEY,!fold);
                        notifyDataSetChanged();
                    }
                }
            });
            // On headers only the check mark selects, so a tap on the arrow area folds without
            // selecting.
            holder.mCheckedTextView.setOnClickListener(clickListener);

        } else {
            // The listener ignores rows without a checked text view, so a title row click does
            // nothing there.
            initIcon(holder.mImageIcon, spinnerBean);
            holder.itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * Counts one row per section, plus its children when the fold value is false. Sections A (fold
     * false, 3 children) and B (fold true, 4 children) give 1+3+1 = 5.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (sectionList == null) {
            return 0;
        }
        for (Section section : sectionList) {
            count++;
            Object foldValue = section.spinnerBean.getDataMap().get(FOLD_KEY);
            if(foldValue == null || foldValue.equals(true)){
                continue;
            }
            count = count + section.beanList.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        SpinnerBean spinnerBean = getItem(position);
        return spinnerBean != null ? Integer.parseInt(spinnerBean.getParaValue()) : NORMAL_RECYCLER_VIEW_ITEM;
    }

    public static class MyTvHolder extends RecyclerView.ViewHolder {
        int mViewType;
        View mItemView;
        TextView mTitleTextView;
        ImageView mImageIcon;
        CheckedTextView mCheckedTextView;
        View mArrow;
        ImageView mImageArrow;
        MyTvHolder(View itemView, int viewType) {
            super(itemView);
            mViewType = viewType;
            mItemView = itemView;
            if (viewType == TITLE_RECYCLER_VIEW_ITEM) {
                mTitleTextView = (TextView) itemView.findViewById(R.id.id_textView);
            }
            else if (viewType == HEADER_RECYCLER_VIEW_ITEM) {
                mArrow = mItemView.findViewById(R.id.arrow);
                mImageArrow = (ImageView) mItemView.findViewById(R.id.arrow_right);
            }
            else {
                mImageIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            }
            mCheckedTextView = (CheckedTextView) mItemView.findViewById(R.id.id_checkedTextView);
        }
    }

    /**
     * Walks the same layout as getItemCount. With the example sections A and B, position 2 is A's
     * second child, position 4 is B's header, and position 5 or more returns null.
     */
    public SpinnerBean getItem(int position) {
        if(sectionList == null){
            return null;
        }
        int index = 0;
        List<SpinnerBean> speList;
        for (Section section : sectionList) {
            if (index == position) {
                return section.spinnerBean;
            }
            ++index;
            Boolean foldValue = (Boolean) section.spinnerBean.getDataMap().get(FOLD_KEY);
            if(foldValue != null && !foldValue){
                speList = section.beanList;
                for (SpinnerBean spinnerBean : speList) {
                    if (index == position) {
                        return spinnerBean;
                    }
                    ++index;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first section whose header id matches, compared through StringUtil.isEqual, or
     * null when none matches.
     */
    private Section getSection(String id){
        if(sectionList == null){
            return null;
        }
        for(Section section :sectionList){
            if(StringUtil.isEqual(section.spinnerBean.getId(),id)){
                return section;
            }
        }
        return null;
    }

    /**
     * Only totalCount is recomputed here; the selected states on the beans come in with the new
     * list.
     */
    public void refresh(List<Section> list) {
        sectionList = list;
        totalCount = 0;
        if (sectionList != null) {
            for (Section section : sectionList) {
                if (section.beanList != null) {
                    totalCount = totalCount + section.beanList.size();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Bounds are set before setCompoundDrawables, which draws with the drawable's existing bounds.
     */
    private void setSelectedState(CheckedTextView ctv, boolean selected) {
        if (ctv == null) {
            return;
        }
        ctv.setSelected(selected);
        Drawable img = selected ? ContextCompat.getDrawable(mContext, R.drawable.spinnerview_pop_icon_ck_selected)
            : ContextCompat.getDrawable(mContext, R.drawable.spinnerview_pop_icon_ck_normal);
        if (img != null) {
            img.setBounds(0, 0, mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width),
                mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height));
            ctv.setCompoundDrawables(null, null, img, null);
        }
    }

    public void setOnSelectChangeListener(OnSelectChangeListener listener) {
        mOnSelectChangeListener = listener;
    }

    /**
     * Does nothing here; subclasses can override it to fill the icon of rows that are not section
     * headers.
     */
    protected void initIcon(ImageView icon, SpinnerBean spinnerBean) {

    }

    /**
     * Called after every selection click with the running selected count and the total number of
     * children.
     */
    public interface OnSelectChangeListener {

        void onSelectChange(int selectedCount, int totalCount);
    }
}
