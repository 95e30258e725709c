/*
 * Fills a swipe-menu list with devices, one row per AppDevice. Each row shows the device name as
 * its title and a subtitle built from the product id and grouping, with Chinese labels. Row views
 * are reused through a ViewHolder kept in the view tag, and every row allows swiping.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.iot.homepro.R;
import com.solrarix.swipemenulistview.BaseSwipeListAdapter;

import java.util.List;

/**
 * Describe：
 *   定义适配器
 */
public class ZigbeeListAdapter extends BaseSwipeListAdapter {

    private final LayoutInflater layoutinflater;
    private List<AppDevice> listItems;

    public ZigbeeListAdapter(Context context, List<AppDevice> listItems) {
        this.listItems = listItems;
        layoutinflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list only; the shown code triggers no redraw, so the caller needs to refresh
     * the list view afterwards.
     */
    public void setDataSet(List<AppDevice> appDevice) {
        this.listItems = appDevice;
    }

    @Override
    public int getCount() {
        if (listItems != null) {
            return listItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids do not stay tied to a device when the data changes.
        return position;
    }

    @Override
    public boolean getSwipeEnableByPosition(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;
        AppDevice appDevice = listItems.get(position);

        // With no view to reuse, inflates one and caches its text views in the tag; otherwise
        // reuses the cached holder.
        if (view == null) {
            holder = new ViewHolder();
            view = this.layoutinflater.inflate(R.layout.swipe_list_item, null);
            holder.tvTitle        = view.findViewById(R.id.tv_title);
            holder.tvSubTitle     = view.findViewById(R.id.tv_sub_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.tvTitle.setText(appDevice.getName());

        String temp = "产品编号：" + appDevice.getProductId() + " | 模块型号：" + appDevice.getGrouping();
        holder.tvSubTitle.setText(temp);
        return view;
    }

    static class ViewHolder {
        private TextView tvTitle;
        private TextView tvSubTitle;
    }

}
