/*
 * Shows a three-level tree of Section nodes (top headers, second-level headers and leaf rows) as
 * one flat RecyclerView list with edit, delete and add controls. Each node holds a SpinnerBean
 * whose paraValue stores the view type as a number and whose data map stores a Boolean fold flag.
 * getItemCount and getItem walk the tree in the same depth-first order and skip the children of
 * folded nodes, so the two must stay in step. addItem, updateItemName and removeItem change the
 * tree in place and redraw everything, and arrow clicks flip the fold flag. Button clicks go to an
 * ItemListener, and gateway online state from SqliteHelper adds an offline suffix to title rows
 * and dims the buttons.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.ArrayList;
import java.util.List;

public class MultiSectionSwipeRvAdapter extends RecyclerView.Adapter<MultiSectionSwipeRvAdapter.MyTvHolder> {
    /**
     * View type codes. addItem writes types 2, 3 and 4 into a node's paraValue as decimal strings,
     * and getItemViewType parses them back.
     */
    public static final int TITLE_RECYCLER_VIEW_ITEM = 1;       //分组标题
    public static final int HEADER_RECYCLER_VIEW_ITEM = 2;      //一级分组
    public static final int SEC_HEADER_RECYCLER_VIEW_ITEM = 3;  //二级分组
    public static final int NORMAL_RECYCLER_VIEW_ITEM = 4;      //正常的item


    /**
     * Data-map key for a Boolean. In getItem and getItemCount a missing value counts the same as
     * true, which means the node's children are hidden.
     */
    public static final String FOLD_KEY = "fold";
    /**
     * Data-map key for a String serial code. Binding passes it to the gateway online lookup, and
     * top-level inserts in addItem use it to keep nodes with the same code together.
     */
    public static final String SN_CODE = "snCode";
    public static final String SN_CODE_NAME = "snCodeName";


    public static final String TYPE_KEY = "type";

    Context mContext;
    /**
     * Top-level nodes, held by reference. A null list gives a count of 0 and makes every change
     * method return without effect.
     */
    List<Section> sectionList;
    private ItemListener itemListener;

    public MultiSectionSwipeRvAdapter(Context context, List<Section> sectionList) {
        this.mContext = context;
        this.sectionList = sectionList;
    }

    /**
     * Maps a flat adapter position to its node by counting visible rows in depth-first order.
     * Example: top node A is expanded, with children B (folded, two leaves) and C (expanded, with
     * leaf D). This gives A=0, B=1, C=2, D=3. For position 3 the count passes A, then B with its
     * leaves skipped, then C, and returns D. Returns null past the last visible row.
     */
    public Section getItem(int position) {
        if (this.sectionList == null) return null;

        int index = 0;
        for (Section item: sectionList) {
            //返回一级数据
            if (index == position) {
                return item;
            }

            //累加一级的position
            index += 1;

            //如果一级折叠了，则全部跳过
            Boolean fold = (Boolean) item.spinnerBean.getDataMap().get(FOLD_KEY);
            // Children of a folded or flagless top node take no positions at all.
            if (fold == null || fold) {
                continue;
            }

            //遍历二级数据
            for (Section item2: item.sectionList) {
                //返回二级的数据
                if (index == position) {
                    return item2;
                }

                //累加position
                index += 1;

                //如果二级折叠了，则全部跳过
                Boolean fold2 = (Boolean) item2.spinnerBean.getDataMap().get(FOLD_KEY);
                if (fold2 == null || fold2) {
                    continue;
                }

                //如果三级为空，则不处理
                if (item2.sectionList.isEmpty()) continue;

                //遍历三级数据
                for (Section item3: item2.sectionList) {
                    //返回三级的数据
                    if (index == position) {
                        // Third-level nodes are leaves here: they get no fold check, and their own
                        // children are never visited.
                        return item3;
                    }

                    //累加position
                    index += 1;
                }
            }
        }

        return null;
    }

    /**
     * Inserts a node and redraws. When parentId equals bizId, the node becomes an expanded
     * top-level header inserted next to the top node whose id is bizId. Otherwise it becomes a
     * child of the first top or second-level node whose id equals parentId. If nothing matches,
     * nothing is inserted and no redraw happens.
     */
    public void addItem(String parentId, String bizId, Section section) {
        if (this.sectionList == null) return;

        int index = 0;
        if (StringUtil.isEqual(parentId, bizId)) {
            boolean found = false;
            // Stops at the first node, from the matching one onward, whose snCode differs from
            // bizId; that index is the insert point. Example: [G(id g, snCode g), X(snCode g),
            // Y(snCode h)] with bizId g stops at Y, so the new node lands at index 2. If every
            // later node shares the code, it is appended. If G's own snCode differs, the node goes
            // before G.
            for (; index < sectionList.size(); ++index) {
                Section item = sectionList.get(index);
                if (!found && StringUtil.isEqual(item.spinnerBean.getId(), bizId)) {
                    found = true;
                }

                if (StringUtil.isEqual(bizId, (String) item.spinnerBean.getDataMap().get(SN_CODE)) || !found) {
                    continue;
                } else {
                    break;
                }
            }

            //如果指定位置插入成功
            if (found) {
                section.spinnerBean.setParaValue(String.valueOf(MultiSectionSwipeRvAdapter.HEADER_RECYCLER_VIEW_ITEM));

                //新增设备时，默认设置为展开
                section.spinnerBean.getDataMap().put(FOLD_KEY, false);
                sectionList.add(index, section);

                notifyDataSetChanged();
            }

            return;
        }

        // Each top node is checked before its own children, so a top-level match wins over a
        // deeper one. Third-level nodes are never searched as parents.
        for (int i = 0; i < sectionList.size(); ++i) {
            Section item = sectionList.get(i);
            if (StringUtil.isEqual(item.spinnerBean.getId(), parentId)) {
                section.spinnerBean.setParaValue(String.valueOf(MultiSectionSwipeRvAdapter.SEC_HEADER_RECYCLER_VIEW_ITEM));

                //新增设备时，默认设置为展开
                section.spinnerBean.getDataMap().put(FOLD_KEY, false);
                item.sectionList.add(section);

                //判断父节点是否折叠，如果折叠则展开
                Boolean fold = (Boolean) item.spinnerBean.getDataMap().get(FOLD_KEY);
                // Opens the parent so the new child takes a visible position right away.
                if(fold == null || fold) {
                    item.spinnerBean.getDataMap().put(FOLD_KEY, false);
                }

                notifyDataSetChanged();

                return;
            }

            //遍历二级数据
            for (int j = 0; j < item.sectionList.size(); ++j) {
                Section item2 = item.sectionList.get(j);
                if (StringUtil.isEqual(item2.spinnerBean.getId(), parentId)) {
                    // A child of a second-level node becomes a leaf. Only its direct parent is
                    // opened below; the top-level ancestor's flag is left as it is, so the row
                    // stays hidden if that ancestor is folded.
                    section.spinnerBean.setParaValue(String.valueOf(MultiSectionSwipeRvAdapter.NORMAL_RECYCLER_VIEW_ITEM));

                    item2.sectionList.add(section);

                    //判断父节点是否折叠，如果折叠则展开
                    Boolean fold2 = (Boolean) item2.spinnerBean.getDataMap().get(FOLD_KEY);
                    if(fold2 == null || fold2) {
                        item2.spinnerBean.getDataMap().put(FOLD_KEY, false);
                    }

                    notifyDataSetChanged();

                    return;
                }
            }
        }
    }

    /**
     * Renames the first node whose id equals bizId, checking each top node before its children. An
     * empty bizId or no match changes nothing.
     */
    public void updateItemName(String bizId, String bizName) {
        if (this.sectionList == null) return;
        if (StringUtil.isEmpty(bizId)) return;

        int index = 0;
        for (; index < sectionList.size(); ++index) {
            Section item = sectionList.get(index);
            if (StringUtil.isEqual(item.spinnerBean.getId(), bizId)) {
                item.spinnerBean.setParaName(bizName);

                notifyDataSetChanged();

                return;
            }

            for (int j = 0; j < item.sectionList.size(); ++j) {
                Section item2 = item.sectionList.get(j);
                if (StringUtil.isEqual(item2.spinnerBean.getId(), bizId)) {
                    item2.spinnerBean.setParaName(bizName);

                    notifyDataSetChanged();

                    return;
                }

                for (int k = 0; k < item2.sectionList.size(); ++k) {
                    Section item3 = item2.sectionList.get(k);
                    if (StringUtil.isEqual(item3.spinnerBean.getId(), bizId)) {
                        item3.spinnerBean.setParaName(bizName);

                        notifyDataSetChanged();

                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes the first node whose id equals bizId, searched in the same order as updateItemName.
     * Its children go with it because they live in its own list. Removing by index inside the loop
     * works only because each branch returns at once.
     */
    public void removeItem(String bizId) {
        if (this.sectionList == null) return;

        int index = 0;
        for (; index < sectionList.size(); ++index) {
            Section item = sectionList.get(index);
            if (StringUtil.isEqual(item.spinnerBean.getId(), bizId)) {
                sectionList.remove(index);

                notifyDataSetChanged();

                return;
            }

            for (int j = 0; j < item.sectionList.size(); ++j) {
                Section item2 = item.sectionList.get(j);
                if (StringUtil.isEqual(item2.spinnerBean.getId(), bizId)) {
                    item.sectionList.remove(j);

                    notifyDataSetChanged();

                    return;
                }

                for (int k = 0; k < item2.sectionList.size(); ++k) {
                    Section item3 = item2.sectionList.get(k);
                    if (StringUtil.isEqual(item3.spinnerBean.getId(), bizId)) {
                        item2.sectionList.remove(k);

                        notifyDataSetChanged();

                        return;
                    }
                }
            }
        }
    }

    private boolean isGatewayOnline(String gatewaySn) {
        return SqliteHelper.getInstance().getUserInfo().isGatewayOnline(gatewaySn);
    }

    /**
     * Chooses the layout from the type code. Any code other than 1, 2 or 3 gets the plain swipe
     * row layout.
     */
    @NonNull
    @Override
    public MyTvHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TITLE_RECYCLER_VIEW_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_sticky_title_withplus, parent, false);
        } else if(viewType == HEADER_RECYCLER_VIEW_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_section_swipe_withplus, parent, false);
        } else if(viewType == SEC_HEADER_RECYCLER_VIEW_ITEM){
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_second_section_swipe_withplus, parent, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_swipe, parent, false);
        }

        return new MyTvHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MyTvHolder holder, int position) {
        // getItem yields a node for every position below getItemCount only because both methods
        // walk the tree the same way. If they differed, sec would be null here.
        Section sec = getItem(position);
        SpinnerBean item = sec.spinnerBean;

        String bizSn = (String)item.getDataMap().get(SN_CODE);
        boolean isGatewayOnline = isGatewayOnline(bizSn);

        //获取viewType
        int viewType = getItemViewType(position);

        //设置文字名称
        if(holder.mContentTextView != null) {
            // Rows with a content view show just the name. Only rows without one fall back to the
            // title view, where the offline suffix is appended.
            holder.mContentTextView.setText(item.getParaName());
        } else if(holder.mTitleTextView != null) {
            holder.mTitleTextView.setText(item.getParaName()+(isGatewayOnline?"":"（离线）"));
        }

        //箭头
        if((viewType == HEADER_RECYCLER_VIEW_ITEM || viewType == SEC_HEADER_RECYCLER_VIEW_ITEM) && holder.mArrow != null && holder.mImageArrow != null) {
            // The arrow sits at 0 degrees only when the flag is exactly true; false or missing
            // draws it at 90 degrees.
            Object objFold = item.getDataMap().get(FOLD_KEY);
            if(objFold != null && objFold.equals(true)) {
                holder.mImageArrow.setRotation(0f);
            } else {
                holder.mImageArrow.setRotation(90f);
            }

            // The node is looked up again from the holder's current adapter position at click
            // time, because folding elsewhere shifts positions after binding. A missing flag makes
            // the click do nothing. Otherwise the flag flips and a full redraw follows, since the
            // row count and all later positions change.
            holder.mArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Section item = getItem(holder.getAdapterPosition());
                    if(item == null) return;

                    Boolean fold = (Boolean) item.spinnerBean.getDataMap().get(FOLD_KEY);
                    if(fold == null) return;

                    item.spinnerBean.getDataMap().put(FOLD_KEY, !fold);  //状态反转

                    notifyDataSetChanged();
                }
            });
        }

        //增加按钮
        if (holder.mAddBtn != null) {
            // 设置alpha
            holder.mAddBtn.setAlpha(isGatewayOnline ? 1f : 0.6f);

            // The dimming is visual only: clicks still reach the listener with the node at the
            // holder's current position. Nothing is sent when no listener is set or the position
            // no longer maps to a node.
            holder.mAddBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int curPosition = holder.getAdapterPosition();
                    Section item = getItem(curPosition);
                    if(item == null) return;

                    if(itemListener != null) {
                        itemListener.onAddBtnClicked(item, curPosition);
                    }
                }
            });
        }

        //修改按钮
        if(holder.mEditTextView != null) {
            // 设置alpha
            holder.mEditTextView.setAlpha(isGatewayOnline ? 1f : 0.6f);

            holder.mEditTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int curPosition = holder.getAdapterPosition();
                    Section item = getItem(curPosition);
                    if(item == null) return;

                    if(itemListener != null) {
                        itemListener.onEditBtnClicked(item, curPosition);
                    }
                }
            });
        }

        // 删除按钮
        if (holder.mDeleteTextView != null) {
            // 设置alpha
            holder.mDeleteTextView.setAlpha(isGatewayOnline ? 1f : 0.6f);

            holder.mDeleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int curPosition = holder.getAdapterPosition();
                    Section item = getItem(curPosition);
                    if(item == null) return;

                    if(itemListener != null) {
                        itemListener.onDeleteBtnClicked(item, curPosition);
                    }
                }
            });
        }
    }

    /**
     * Counts visible rows by the same rules as getItem. Each top node is one row, each child of an
     * expanded top node adds one, and each third-level node under an expanded second-level node
     * adds one. The tree in the getItem example gives 4.
     */
    @Override
    public int getItemCount() {
        if(sectionList == null) return 0;

        int itemCount = 0;
        for(Section item : sectionList) {
            itemCount += 1;

            Boolean fold = (Boolean) item.spinnerBean.getDataMap().get(FOLD_KEY);
            if(fold == null || fold) {
                continue;
            }

            for(Section item2 : item.sectionList) {
                itemCount += 1;

                Boolean fold2 = (Boolean) item2.spinnerBean.getDataMap().get(FOLD_KEY);
                if(fold2 == null || fold2) {
                    continue;
                }

                if(!item2.sectionList.isEmpty()) itemCount += item2.sectionList.size();
            }
        }

        return itemCount;
    }

    /**
     * Parses the node's paraValue, so every visible node must carry a numeric type string or
     * parseInt throws.
     */
    @Override
    public int getItemViewType(int position) {
        Section sec = getItem(position);
        SpinnerBean item = sec.spinnerBean;
        if(item != null) return Integer.parseInt(item.getParaValue());

        return NORMAL_RECYCLER_VIEW_ITEM;
    }

    /**
     * Swaps in a new tree by reference; null shows an empty list.
     */
    public void refresh(List<Section> data) {
        this.sectionList = data;
        notifyDataSetChanged();
    }

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    public static class Section {
        public SpinnerBean spinnerBean;
        public List<Section> sectionList = new ArrayList<>();
    }

    public interface ItemListener {
        void onAddBtnClicked(Section info, int index);

        void onEditBtnClicked(Section info, int index);

        void onDeleteBtnClicked(Section info, int index);
    }

    /**
     * Fields stay null when the inflated layout lacks the matching id. Binding decides what to
     * draw and wire by checking which fields are non-null.
     */
    public static class MyTvHolder extends RecyclerView.ViewHolder {
        View mItemView;
        TextView mTitleTextView;
        TextView mContentTextView;
        TextView mEditTextView;
        TextView mDeleteTextView;
        int mViewType;
        View mArrow;
        ImageView mImageArrow;
        View mAddBtn;

        MyTvHolder(View itemView, int viewType) {
            super(itemView);
            mViewType = viewType;
            mItemView = itemView;
            if(viewType == TITLE_RECYCLER_VIEW_ITEM) {
                mTitleTextView = (TextView) mItemView.findViewById(R.id.id_textView);
            } else if(viewType == HEADER_RECYCLER_VIEW_ITEM || viewType == SEC_HEADER_RECYCLER_VIEW_ITEM) {
                mArrow = mItemView.findViewById(R.id.arrow);
                mImageArrow = (ImageView)mItemView.findViewById(R.id.arrow_right);
            }

            mContentTextView = (TextView)mItemView.findViewById(R.id.tv_content);
            mEditTextView = (TextView) mItemView.findViewById(R.id.tv_edit);
            mDeleteTextView = (TextView) mItemView.findViewById(R.id.tv_delete);
            mAddBtn = mItemView.findViewById(R.id.btn_add);
        }
    }
}
