/*
 * Adapts two parallel lists to a GridView: the labels decide how many cells there are, and the
 * images, matched by position, are optional. getView inflates the caller's cell layout only when
 * there is no recycled view. It then finds the first ImageView and TextView by a depth-first
 * search and caches them in a ViewHolder stored as the view's tag, so recycled cells skip the
 * search.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Grid cells of an image and a label. The cell layout is the caller's; its first ImageView shows
 * the image and its first TextView the label.
 */
public class GridViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Integer> images;
    private final List<String> labels;
    private final int itemLayoutId;

    public GridViewAdapter(Context context, List<Integer> images, List<String> labels, int itemLayoutId) {
        this.mContext = context;
        this.images = images;
        this.labels = labels;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        // The count follows the labels only. A shorter image list never shrinks the grid.
        return labels == null ? 0 : labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the grid's layout params while
            // leaving the adding of the view to the grid.
            convertView = LayoutInflater.from(mContext).inflate(itemLayoutId, parent, false);
            holder = new ViewHolder();
            holder.imageView = findFirst(convertView, ImageView.class);
            holder.textView = findFirst(convertView, TextView.class);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Cells past the end of images get no image set. For example, with 3 images and 5 labels,
        // cells 3 and 4 keep whatever the layout or a recycled cell showed.
        if (holder.imageView != null && images != null && position < images.size()) {
            holder.imageView.setImageResource(images.get(position));
        }
        if (holder.textView != null) {
            holder.textView.setText(labels.get(position));
        }
        return convertView;
    }

    /**
     * The search goes pre-order: the view itself first, then its children in index order, so the
     * first match in layout order wins. isInstance also accepts subclasses, so a Button counts as
     * a TextView. It returns null when nothing matches.
     */
    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
