/*
 * Shows household members in a swipeable list, each row giving the member's phone and a count of
 * gateways, devices, groups and scenes summed over that member's gateways. setDataSet swaps the
 * backing list by reference, and a null list yields zero rows. Every row can be swiped.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.iot.homepro.R;
import com.solrarix.swipemenulistview.BaseSwipeListAdapter;

import java.util.List;

/**
 * 家庭成员列表适配器
 */
public class MemberListAdapter extends BaseSwipeListAdapter {

    private final LayoutInflater layoutinflater;
    private List<MemberInfo> listItems;

    public MemberListAdapter(Context context, List<MemberInfo> listItems) {
        this.listItems = listItems;

        layoutinflater = LayoutInflater.from(context);
    }

    public void setDataSet(List<MemberInfo> listItems) {
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before data arrives.
        return this.listItems != null ? this.listItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup Viewgroup) {
        ViewHolder viewHolder;
        View rowView;
        MemberInfo item = this.listItems.get(position);
        if (view == null) {
            viewHolder = new ViewHolder();
            rowView = layoutinflater.inflate(R.layout.swipe_list_item, null);
            viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
            viewHolder.tvSubTitle = (TextView) rowView.findViewById(R.id.tv_sub_title);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            rowView = view;
        }

        viewHolder.tvTitle.setText(item.getPhone());
        String gatewayStr;
        // The gateway object is keyed per gateway, so its number of entries is the gateway count.
        int gatewayCount = item.getGateway() != null ? item.getGateway().size() : 0;
        String contentStr = gatewayCount > 0 ? gatewayCount + "个网关" : "无网关";
        if (gatewayCount > 0) {
            int deviceCount = 0;
            int controlCount = 0;
            int sceneCount = 0;
            JSONObject gatewayObj = item.getGateway();
            // Sums the sizes of the deviceIds, controlIds and sceneIds arrays over all gateways,
            // counting a missing entry or array as zero. For two gateways with 3 and 1 device ids
            // and 2 scene ids in total, the sub-title is '2个网关 | 4个设备 | 2个场景'; a zero count adds
            // no segment.
            for (String key : gatewayObj.keySet()) {
                JSONObject sub = gatewayObj.getJSONObject(key);
                if (sub != null) {
                    JSONArray devArr = sub.getJSONArray("deviceIds");
                    JSONArray conArr = sub.getJSONArray("controlIds");
                    JSONArray sceArr = sub.getJSONArray("sceneIds");
                    deviceCount += devArr != null ? devArr.size() : 0;
                    controlCount += conArr != null ? conArr.size() : 0;
                    sceneCount += sceArr != null ? sceArr.size() : 0;
                }
            }

            if (deviceCount > 0) {
                gatewayStr = " | " + deviceCount + "个设备";
                contentStr += gatewayStr;
            }

            if (controlCount > 0) {
                gatewayStr = " | " + controlCount + "个群组";
                contentStr += gatewayStr;
            }

            if (sceneCount > 0) {
                gatewayStr = " | " + sceneCount + "个场景";
                contentStr += gatewayStr;
            }
        }

        viewHolder.tvSubTitle.setText(contentStr);

        return rowView;
    }

    /**
     * 获取某一位置的条目是否可以响应滑动删除等手势
     *
     * @param position 条目位置
     * @return true：可以响应滑动手势，反之，则不能
     */
    @Override
    public boolean getSwipeEnableByPosition(int position) {
        // Every member row allows swipe gestures.
        return true;
    }

    static class ViewHolder {
        private TextView tvTitle;
        private TextView tvSubTitle;
    }
}
