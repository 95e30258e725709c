/*
 * Shows ValueTextPairs as tappable text tiles with a press-scale effect, and keeps the choice both
 * as an index and as the chosen pair's key. Tiles are highlighted by key, so refresh can find the
 * same choice again in a replaced list, or else fall back to the first tile and report it. Each
 * enabled tap reports onItemClick. When the tap moves the choice away from the key's tile, it also
 * stores the new key, redraws and reports onItemChange.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;

import java.util.List;

public class TextDragMenuAdapter extends RecyclerView.Adapter<TextDragMenuAdapter.MyTvHolder> implements IMenuAdapter {

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private List<PropertyBuildOptions.ValueTextPair> mListData;
    private OnItemClickListener mOnItemClickListener;
    private boolean enabled = true;
    private int selectedPos = -1;
    /**
     * onBindViewHolder compares each tile against this key, not against selectedPos.
     */
    private String selectedKey = "";
    private int itemViewSizeType; // 2 selects the big item layout
    /**
     * Resolved once, so the same Drawable instance goes on whichever tile is selected; the normal
     * drawable is fetched again on each bind.
     */
    private final Drawable selectedDrawable;
    private final int normalDrawableId;

    public TextDragMenuAdapter(Context context, List<PropertyBuildOptions.ValueTextPair> listData, int selectedDrawableId,
                               int normalDrawableId) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mListData = listData;
        selectedDrawable = ContextCompat.getDrawable(context, selectedDrawableId);
        this.normalDrawableId = normalDrawableId;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Read only in onCreateViewHolder, so it affects only holders created after this call.
     */
    public void setItemViewSizeType(int viewType) {
        this.itemViewSizeType = viewType;
    }

    /**
     * If the new list lacks the key, index 0 is chosen and onItemClick is reported with a null
     * view. For an empty or null list, setSelectedPosition does nothing, so the report carries the
     * previous selectedPos.
     */
    public void refresh(List<PropertyBuildOptions.ValueTextPair> newData) {
        mListData = newData;
        int selectedIndex = getPositionOfKey(selectedKey);
        if (selectedIndex != -1) {
            setSelectedPosition(selectedIndex);
        } else {
            setSelectedPosition(0);
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(null, selectedPos);
            }
        }
    }

    @NonNull
    @Override
    public MyTvHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = itemViewSizeType == PropertyBuildOptions.SIZE_BIG ? R.layout.text_menu_item_big : R.layout.text_menu_item;
        View itemView = mLayoutInflater.inflate(layoutId, parent, false);
        return new MyTvHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyTvHolder holder, int index) {
        PropertyBuildOptions.ValueTextPair bean = getValueTextPair(index);
        holder.mTextView.setText(StringUtil.isEmpty(bean.text) ? bean.value : bean.text);
        // Both branches set both background and colour, because a recycled tile keeps its last
        // style.
        if (selectedKey != null && selectedKey.equals(bean.key)) {
            holder.mImageTextView.setBackground(selectedDrawable);
            holder.mTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        } else {
            holder.mImageTextView.setBackground(ContextCompat.getDrawable(mContext, normalDrawableId));
            holder.mTextView.setTextColor(ContextCompat.getColor(mContext, R.color.gray));
        }
        holder.mBtnDelete.setVisibility(View.GONE);
        // Shrinks the tile to 96% on press and restores it on release or cancel. Returning false
        // lets the click still be handled; a disabled press skips the shrink.
        holder.mImageTextView.setOnTouchListener((v, event) -> {
            if (!enabled && event.getAction() == MotionEvent.ACTION_DOWN) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setScaleX(1.0f);
                    v.setScaleY(1.0f);
                    break;
                case MotionEvent.ACTION_DOWN:
                    v.setScaleX(0.96f);
                    v.setScaleY(0.96f);
                    break;
            }
            return false;
        });
        holder.mImageTextView.setOnClickListener(v -> {
            if (!enabled) {
                return;
            }
            // selectedPos is set from the current adapter position before the listener runs, even
            // if the choice does not change.
            selectedPos = holder.getAdapterPosition();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, selectedPos);
            }
            // Compares against the key's position, because selectedPos has just been overwritten.
            // The NoNotify call followed by one notifyDataSetChanged redraws the tiles only once.
            if (getPositionOfKey(selectedKey) != holder.getAdapterPosition()) {
                setSelectedPositionNoNotify(selectedPos);
                notifyDataSetChanged();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemChange(v, selectedPos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mListData == null) {
            return 0;
        } else {
            return mListData.size();
        }
    }

    @Override
    public void setSelectedPosition(int position) {
        // Ignored for a null list or for a position at or past the end. A negative position clears
        // the key, so no tile is highlighted.
        if (mListData != null && position < mListData.size()) {
            selectedPos = position;
            if (selectedPos < 0) {
                selectedKey = "";
            } else {
                selectedKey = mListData.get(position).key;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPositionNoNotify(int position) {
        // Follows the same rules as setSelectedPosition but does not redraw, so the caller must
        // notify.
        if (mListData != null && position < mListData.size()) {
            selectedPos = position;
            if (selectedPos < 0) {
                selectedKey = "";
            } else {
                selectedKey = mListData.get(position).key;
            }
        }
    }

    @Override
    public int getSelectedPosition() {
        // Gives -1 when the list is null or has shrunk to selectedPos or fewer items; a negative
        // selectedPos is returned as is.
        if (mListData != null && selectedPos < mListData.size()) {
            return selectedPos;
        }
        return -1;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private PropertyBuildOptions.ValueTextPair getValueTextPair(int index) {
        if (mListData != null && index < mListData.size()) {
            return mListData.get(index);
        }
        return null;
    }

    /**
     * Returns the first index whose key StringUtil.isEqual matches, or -1.
     */
    public int getPositionOfKey(String key) {
        if (mListData != null) {
            for (int i = 0; i < mListData.size(); i++) {
                if (StringUtil.isEqual(mListData.get(i).key, key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    static class MyTvHolder extends RecyclerView.ViewHolder {
        View mItemView;
        TextView mTextView;
        ImageView mBtnDelete;
        LinearLayout mImageTextView;

        MyTvHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mImageTextView = (LinearLayout) mItemView.findViewById(R.id.image_text);
            mBtnDelete = (ImageView) mItemView.findViewById(R.id.iv_delete);
            mTextView = (TextView) mItemView.findViewById(R.id.text);
            // Hidden here and again on each bind.
            mBtnDelete.setVisibility(View.GONE);
        }
    }

}
