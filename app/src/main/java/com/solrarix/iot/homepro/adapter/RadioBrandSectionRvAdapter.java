/*
 * Builds a brand picker list from top-level Sections. A section typed as a title is followed by
 * one row per bean in its list. Any other section, such as the hot-brand header, takes one row and
 * shows its beans in an embedded grid. getItem, getItemCount and getPositionForSection share that
 * flattening, and the last lets an index jump to a section by its key. Choosing a grid cell or a
 * normal row passes the bean to the IOnItemSelected listener.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.view.MyGridView;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.List;

public class RadioBrandSectionRvAdapter extends RecyclerView.Adapter<RadioBrandSectionRvAdapter.MyTvHolder>  {
    public static final int TITLE_RECYCLER_VIEW_ITEM = 1;       //分组标题
    public static final int HEADER_RECYCLER_VIEW_ITEM = 2;      //一级分组
    public static final int NORMAL_RECYCLER_VIEW_ITEM = 3;      //正常的item
    public static final int HEADER_CHILD_RECYCLER_VIEW_ITEM = 4;

    /**
     * Data-map key for a section's index string. getPositionForSection reads it only from
     * top-level beans, while getSectionForPosition reads it from whatever bean sits at the
     * position.
     */
    public static final String SECTION_KEY = "sectionKey";      //标题字符
    
    Context mContext;
    List<Section> sectionList;
    IOnItemSelected onItemSelected;

    public RadioBrandSectionRvAdapter(Context context, List<Section> sectionList) {
        this.mContext = context;
        this.sectionList = sectionList;
    }

    /**
     * Maps a flat position to a bean; only title sections' children take positions. Example:
     * [Hot(header, 5 beans), A(title, 2 beans), B(title, 1 bean)] gives Hot=0, A=1, its beans 2
     * and 3, B=4 and its bean 5. The five hot brands take no rows. Returns null past the end.
     */
    public SpinnerBean getItem(int position) {
        if (this.sectionList == null) return null;

        int index = 0;
        for (Section item: sectionList) {
            //返回一级数据
            if (index == position) {
                return item.spinnerBean;
            }

            //累加一级的position
            index += 1;

            //如果不是标题，则不遍历子项
            if (Integer.parseInt(item.spinnerBean.getParaValue()) != TITLE_RECYCLER_VIEW_ITEM) continue;

            //遍历二级数据
            for (SpinnerBean item2: item.beanList) {
                //返回二级的数据
                if (index == position) {
                    return item2;
                }

                //累加position
                index += 1;
            }
        }

        return null;
    }

    /**
     * Returns the first top-level section whose bean id equals key. Binding uses it to reach a
     * header's bean list from the bean that getItem returned.
     */
    private Section getSection(String key) {
        if(sectionList == null) return null;

        for(Section item : sectionList) {
            if(StringUtil.isEqual(item.spinnerBean.getId(), key)) {
                return item;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public MyTvHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == HEADER_RECYCLER_VIEW_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.hot_brand_item, parent, false);
        } else if (viewType == TITLE_RECYCLER_VIEW_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.brand_list_sticky_title_item, parent, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.brand_list_item, parent, false);
        }

        return new MyTvHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MyTvHolder holder, int position) {
        SpinnerBean item = getItem(position);

        //获取viewType
        int viewType = getItemViewType(position);

        if(viewType == HEADER_RECYCLER_VIEW_ITEM) {  //热门品牌
            //设置品牌表格
            if(holder.mGridView != null) {
                // If no section matches, the row is left as it was last bound.
                Section curSection = getSection(item.getId());
                if(curSection == null) return;

                // A new grid adapter is built on every bind over the section's own list. The click
                // index position1 points into that same list, so the selected bean is the one
                // drawn in the cell.
                holder.mGridView.setAdapter(new GridViewAdapter(mContext, curSection.beanList));
                holder.mGridView.setOnItemClickListener((parent, view, position1, id) -> {
                    if(onItemSelected != null) onItemSelected.onItemSelected(curSection.beanList.get(position1));
                });
            }
        } else if(viewType == TITLE_RECYCLER_VIEW_ITEM) {
            //设置标题
            if(holder.mTitleTextView != null) {
                holder.mTitleTextView.setText(item.getParaName());
            }
        } else if(viewType == NORMAL_RECYCLER_VIEW_ITEM) {
            //设置标题
            if(holder.mTitleTextView != null) {
                holder.mTitleTextView.setText(item.getParaName());
            }

            //设置子标题
            if(holder.mSubTitleTextView != null) {
                holder.mSubTitleTextView.setText(item.getDetailText());
            }

            //整个item点击事件
            holder.mItemView.setOnClickListener(view -> {
                if(onItemSelected != null) onItemSelected.onItemSelected(item);
            });
        }
    }

    /**
     * Counts rows by the same rules as getItem, giving six for the example there. Title sections
     * need a non-null beanList, since Section gives it no default.
     */
    @Override
    public int getItemCount() {
        int itemCount = 0;
        if(sectionList != null) {
            for(Section item : sectionList) {
                itemCount += 1;

                if(Integer.parseInt(item.spinnerBean.getParaValue()) != TITLE_RECYCLER_VIEW_ITEM) {
                    continue;
                }

                if(!item.beanList.isEmpty()) itemCount += item.beanList.size();
            }
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Children take their type from their own paraValue, so beans in a title section's list
        // must also carry a numeric type; 3 selects the normal row.
        SpinnerBean item = getItem(position);
        if(item != null) return Integer.parseInt(item.getParaValue());

        return NORMAL_RECYCLER_VIEW_ITEM;
    }

    /**
     * Returns the SECTION_KEY string stored on the bean at that position. Returns an empty string
     * when the position is out of range or the bean has no key.
     */
    public String getSectionForPosition(int position) {
        String section = "";
        SpinnerBean item = getItem(position);
        if(item == null) return section;

        Object objSection = item.getDataMap().get(SECTION_KEY);
        if(objSection == null) return section;

        return (String)objSection;
    }

    /**
     * Returns the flat position of the first top-level section whose key matches, counting rows
     * exactly as getItem does, or -1 if none matches. In the getItem example with keys A and B on
     * the title sections, key B skips Hot (1 row) and A with its beans (3 rows) and returns 4.
     */
    public int getPositionForSection(String key) {
        if(sectionList == null) return -1;
        
        int index = 0;

        for(Section item : sectionList) {
            Object objSection = item.spinnerBean.getDataMap().get(SECTION_KEY);
            if(objSection != null && StringUtil.isEqual((String)objSection, key)) return index;

            index += 1;

            if(Integer.parseInt(item.spinnerBean.getParaValue()) != TITLE_RECYCLER_VIEW_ITEM) {
                continue;
            }

            index += item.beanList.size();
        }

        return -1;
    }

    public void refresh(List<Section> sectionList) {
        this.sectionList = sectionList;
        notifyDataSetChanged();
    }

    /**
     * Feeds the hot-brand grid. getItem returns the position, not the bean, so callers read beans
     * from beanList directly.
     */
    private static class GridViewAdapter extends BaseAdapter {
        private final Context context;
        List<SpinnerBean> beanList;

        public GridViewAdapter(Context context, List<SpinnerBean> beanList) {
            this.context = context;
            this.beanList = beanList;
        }

        @Override
        public int getCount() {
            return beanList != null?beanList.size():0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflated cells are reused through the tag holder, so only the text is reset per
            // cell.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.hot_brand_grid_item, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(beanList.get(position).getParaName());
            return convertView;
        }

        private static class ViewHolder {
            TextView textView;
        }
    }

    public interface IOnItemSelected{
        void onItemSelected(SpinnerBean bean);
    }

    public void setOnItemSelected(IOnItemSelected listener) {
        this.onItemSelected = listener;
    }

    public static class Section {
        public SpinnerBean spinnerBean;
        public List<SpinnerBean> beanList;
    }

    public static class MyTvHolder extends RecyclerView.ViewHolder {
        View mItemView;
        TextView mTitleTextView;
        TextView mSubTitleTextView;
        int mViewType;
        MyGridView mGridView;

        /**
         * Title rows bind only a title view and header rows only the grid. Every other type,
         * including unknown codes, binds the title and subtitle.
         */
        MyTvHolder(View itemView, int viewType) {
            super(itemView);
            mViewType = viewType;
            mItemView = itemView;
            if(viewType == TITLE_RECYCLER_VIEW_ITEM) {
                mTitleTextView = (TextView) mItemView.findViewById(R.id.tv_title);
            } else if(viewType == HEADER_RECYCLER_VIEW_ITEM) {
                mGridView = (MyGridView) mItemView.findViewById(R.id.grid_view);
            } else {
                mTitleTextView = (TextView)mItemView.findViewById(R.id.tv_title);
                mSubTitleTextView = (TextView)mItemView.findViewById(R.id.tv_sub_title);
            }
        }
    }
}
