/*
 * Feeds a RecyclerView with menu rows, each a label plus an optional bitmap, built from either a
 * list or an array of value-text pairs, with images matched to items by index. Selection is kept
 * both as a position and as the selected item's key, and each row is styled by comparing its key
 * with the selected key. One shared click listener reads the row position from the view tag,
 * reports the click and any change to the registered listener, then redraws every row. The refresh
 * methods swap in new data and keep the selection on the same key where it still exists.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.List;

/**
 * 图标和文字的菜单
 */
public class TextImageMenuAdapter extends RecyclerView.Adapter<TextImageMenuAdapter.MyTVHolder> implements IMenuAdapter {

    /**
     * When false, the shared click listener returns at once, so taps neither change the selection
     * nor reach the item listener.
     */
    private boolean enabled = true;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Only one of mListData and mArrayData is meant to drive the menu; where both are set, most
     * methods read the list first.
     */
    private List<PropertyBuildOptions.ValueTextPair> mListData;
    /**
     * Images are matched to items by index; a shorter image list just leaves the remaining rows
     * without a picture.
     */
    private List<PropertyBuildOptions.ImagePair> mListImage;
    private PropertyBuildOptions.ValueTextPair[] mArrayData;
    /**
     * Selection is held twice: selectedPos is what clicks and getSelectedPosition report, while
     * selectedKey is what binding uses to style a row.
     */
    private int selectedPos = -1;
    private String selectedKey = "";
    private OnItemClickListener mOnItemClickListener;
    /**
     * Resolved once and shared by every selected row, whereas the normal background is looked up
     * by id on each bind.
     */
    private Drawable selectedDrawable;
    private int normalDrawableId;
    /**
     * A single listener instance serves all rows and learns which row was tapped from the position
     * stored in the view tag.
     */
    private View.OnClickListener onClickListener;

    /**
     * @param context            上下文
     * @param listData           列表数据
     * @param listImage          图片列表
     * @param selectedDrawableId 选择的背景drawable
     * @param normalDrawableId   正常的背景id
     */
    public TextImageMenuAdapter(Context context, List<PropertyBuildOptions.ValueTextPair> listData, List<PropertyBuildOptions.ImagePair> listImage,
                                int selectedDrawableId, int normalDrawableId) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mListData = listData;
        mListImage = listImage;
        this.selectedDrawable = ContextCompat.getDrawable(context, selectedDrawableId);
        this.normalDrawableId = normalDrawableId;
        // Builds the shared click listener, which must exist before any row is bound.
        init();
    }

    /**
     * @param arrayData          数组数据
     * @param listImage          图片列表
     * @param selectedDrawableId 选择的背景drawable
     * @param normalDrawableId   正常的背景id
     */
    public TextImageMenuAdapter(Context context, PropertyBuildOptions.ValueTextPair[] arrayData, List<PropertyBuildOptions.ImagePair> listImage,
                                int selectedDrawableId, int normalDrawableId) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mArrayData = arrayData;
        mListImage = listImage;
        selectedDrawable = ContextCompat.getDrawable(context, selectedDrawableId);
        this.normalDrawableId = normalDrawableId;
        init();
    }

    private void init() {
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!enabled) {
                    return;
                }
                // The tag holds the adapter position stored in onBindViewHolder.
                selectedPos = (int) v.getTag();
                // onItemClick fires on every enabled tap, even when the tapped row is already
                // selected.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, selectedPos);
                }
                // Compares with the row that holds the current key: with the key at row 2, tapping
                // row 2 gives no onItemChange, while tapping row 4 moves the key to row 4 and
                // reports the change.
                if (getPositionOfKey(selectedKey) != selectedPos) {
                    // The no-notify setter is enough because a full redraw follows.
                    setSelectedPositionNoNotify(selectedPos);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemChange(v, selectedPos);
                    }
                }
                // Redraws all rows so the old selection loses its highlight and the new one gains
                // it.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void refresh(List<PropertyBuildOptions.ValueTextPair> listData, List<PropertyBuildOptions.ImagePair> listImage) {
        mListData = listData;
        mListImage = listImage;
        // Looks up the previously selected key in the new data; for example, a key that moves from
        // row 3 to row 1 stays selected at row 1.
        int selectedPosition = getPositionOfKey(selectedKey);
        if (selectedPosition != -1) {
            setSelectedPosition(selectedPosition);
        } else {
            // If the old key is gone, the first row is selected and reported through onItemClick
            // with a null view, so listeners must accept a null view.
            setSelectedPosition(0);
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(null, selectedPos);
            }
        }
    }

    /**
     * Array counterpart of the list refresh, with the same rule: keep the key, or fall back to the
     * first row.
     */
    public void refresh(PropertyBuildOptions.ValueTextPair[] arrayData, List<PropertyBuildOptions.ImagePair> listImage) {
        mArrayData = arrayData;
        mListImage = listImage;
        int selectedPosition = getPositionOfKey(selectedKey);
        if (selectedPosition != -1) {
            setSelectedPosition(selectedPosition);
        } else {
            setSelectedPosition(0);
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(null, selectedPos);
            }
        }
    }

    @Override
    public MyTVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, because the RecyclerView adds the row itself.
        View view = mLayoutInflater.inflate(R.layout.menu_item, parent, false);
        return new MyTVHolder(view);
    }

    @Override
    public void onBindViewHolder(MyTVHolder holder, int pos) {
        PropertyBuildOptions.ValueTextPair valueTextPair = getValueTextPair(pos);
        // Shows the text, or falls back to the raw value when the text is empty.
        holder.mTextView.setText(StringUtil.isEmpty(valueTextPair.text) ? valueTextPair.value : valueTextPair.text);
        // Selection is decided by key rather than selectedPos, so after a refresh the highlight
        // follows the item and not its old index.
        if (selectedKey != null && selectedKey.equals(valueTextPair.key)) {
            holder.mImageTextView.setBackground(selectedDrawable);
            PropertyBuildOptions.ImagePair imagePair = getImageBitmap(pos);
            // A missing image pair or bitmap hides the ImageView rather than leaving the previous
            // picture of a reused row visible.
            if (imagePair != null && imagePair.selectedImage != null) {
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView.setImageBitmap(imagePair.selectedImage);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }
            holder.mTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        } else {
            holder.mImageTextView.setBackground(ContextCompat.getDrawable(mContext, normalDrawableId));
            PropertyBuildOptions.ImagePair imagePair = getImageBitmap(pos);
            if (imagePair != null && imagePair.normalImage != null) {
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView.setImageBitmap(imagePair.normalImage);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }
            holder.mTextView.setTextColor(ContextCompat.getColor(mContext, R.color.gray));
        }
        // Stores the position for the shared click listener; each notify rebinds the rows and
        // keeps the tag current.
        holder.mImageTextView.setTag(pos);
        holder.mImageTextView.setOnClickListener(onClickListener);
        // Ignored items are still counted and bound but hidden, so adapter positions keep matching
        // the data indexes.
        if (valueTextPair.ignore) {
            holder.mMenuItem.setVisibility(View.GONE);
        } else {
            holder.mMenuItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The list wins when both sources are set; with neither, the menu is empty.
        if (mListData != null) {
            return mListData.size();
        }
        return mArrayData == null ? 0 : mArrayData.length;
    }

    @Override
    public void setSelectedPosition(int position) {
        // Positions at or above the size are ignored and leave the selection unchanged. Negative
        // positions are accepted and clear the key: -1 gives selectedPos -1 and no row
        // highlighted.
        if (mListData != null && position < mListData.size()) {
            selectedPos = position;
            if (position < 0) {
                selectedKey = "";
            } else {
                selectedKey = mListData.get(selectedPos).key;
            }
            notifyDataSetChanged();
        } else if (mArrayData != null && position < mArrayData.length) {
            selectedPos = position;
            if (position < 0) {
                selectedKey = "";
            } else {
                selectedKey = mArrayData[selectedPos].key;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPositionNoNotify(int position) {
        if (mListData != null && position < mListData.size()) {
            selectedPos = position;
            if (position < 0) {
                selectedKey = "";
            } else {
                selectedKey = mListData.get(selectedPos).key;
            }
        } else if (mArrayData != null && position < mArrayData.length) {
            selectedPos = position;
            if (position < 0) {
                selectedKey = "";
            } else {
                selectedKey = mArrayData[selectedPos].key;
            }
        }
    }

    @Override
    public int getSelectedPosition() {
        // Checks the array before the list, unlike the other accessors, and returns -1 when the
        // stored position is not below the size of either source.
        if (mArrayData != null && selectedPos < mArrayData.length) {
            return selectedPos;
        } else if (mListData != null && selectedPos < mListData.size()) {
            return selectedPos;
        }
        return -1;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Returns null when the position is out of range or no data is set; onBindViewHolder uses the
     * result unchecked, so it depends on getItemCount matching the data.
     */
    private PropertyBuildOptions.ValueTextPair getValueTextPair(int pos) {
        if (mListData != null) {
            if (pos < mListData.size()) {
                return mListData.get(pos);
            }
        } else if (mArrayData != null) {
            if (pos < mArrayData.length) {
                return mArrayData[pos];
            }
        }
        return null;
    }

    /**
     * getText, getValue and getKey share one pattern: read from the list if present, else from the
     * array, and return an empty string past the end.
     */
    private String getText(int pos) {
        if (mListData != null) {
            if (pos < mListData.size()) {
                return mListData.get(pos).text;
            }
        } else if (mArrayData != null) {
            if (pos < mArrayData.length) {
                return mArrayData[pos].text;
            }
        }
        return "";
    }

    private String getValue(int pos) {
        if (mListData != null) {
            if (pos < mListData.size()) {
                return mListData.get(pos).value;
            }
        } else if (mArrayData != null) {
            if (pos < mArrayData.length) {
                return mArrayData[pos].value;
            }
        }
        return "";
    }

    private String getKey(int pos) {
        if (mListData != null) {
            if (pos < mListData.size()) {
                return mListData.get(pos).key;
            }
        } else if (mArrayData != null) {
            if (pos < mArrayData.length) {
                return mArrayData[pos].key;
            }
        }
        return "";
    }

    /**
     * Returns the image pair at the same index, or null when there is no image list or it is too
     * short.
     */
    private PropertyBuildOptions.ImagePair getImageBitmap(int pos) {
        if (mListImage != null && pos < mListImage.size()) {
            return mListImage.get(pos);
        }
        return null;
    }

    /**
     * 根据key取得选中项的位置
     *
     * @param key key
     * @return 位置，-1 表示未找到
     */
    public int getPositionOfKey(String key) {
        // A linear scan that returns the first match, so with duplicate keys only the earliest row
        // is found. The item key is the receiver of equals, so a null search key simply finds
        // nothing.
        if (mListData != null) {
            for (int i = 0; i < mListData.size(); i++) {
                if (mListData.get(i).key.equals(key)) {
                    return i;
                }
            }
        } else if (mArrayData != null) {
            for (int i = 0; i < mArrayData.length; i++) {
                if (mArrayData[i].key.equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Caches the row's views so binding avoids repeated view lookups.
     */
    class MyTVHolder extends RecyclerView.ViewHolder {
        LinearLayout mImageTextView;
        ImageView mImageView;
        TextView mTextView;
        View mMenuItem;

        MyTVHolder(View itemView) {
            super(itemView);
            mMenuItem = itemView;
            mImageTextView = itemView.findViewById(R.id.image_text);
            mImageView = itemView.findViewById(R.id.image);
            mTextView = itemView.findViewById(R.id.text);

            // Only under a FlexboxLayoutManager are rows set to grow into spare line space and
            // never shrink; other layout managers keep the inflated params.
            if (itemView.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams layoutParams = (FlexboxLayoutManager.LayoutParams) itemView.getLayoutParams();
                layoutParams.setFlexGrow(1.0f);
                layoutParams.setFlexShrink(0.0f);
                layoutParams.setAlignSelf(0);
            }
        }
    }
}
