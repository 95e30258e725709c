/*
 * Shows a device service group as a grid of choices and sends the chosen service to devices.
 * initProperty copies the group, decides editability and builds or refreshes the
 * TextDragMenuAdapter; initListener then hooks item changes. A change runs onEnumKeyChange, which
 * sends the service command to each device through pushAction and reports it through
 * serviceChangeCallback. freshServiceView later clears the selection when a reported value no
 * longer matches the selected service. The ignoreChange flag is set around onEnumKeyChange so that
 * reports during the push are skipped.
 */
package com.solrarix.iot.homepro.view.property;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.IMenuAdapter;
import com.solrarix.iot.homepro.adapter.TextDragMenuAdapter;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;

import java.util.Iterator;
import java.util.List;

public class EnumServicePickerView extends BasePropertyPickerView {
    TextView tvPropertyName;
    TextView tvFinish;
    ImageView ivBtnAdd;
    View enumItemsLayout;
    RecyclerView mRecyclerView;

    AppProductServiceGroup serviceGroup;
    List<PropertyBuildOptions.ValueTextPair> valueTextPairs;
    TextDragMenuAdapter menuAdapter;
    int enumViewType;
    /**
     * Index of the selected pair, or -1 when no pair matches.
     */
    int tBlockPosition = 0;
    String key;

    /**
     * True only while a tap is being handled, so freshServiceView ignores reports caused by that
     * tap.
     */
    boolean ignoreChange = false;

    public EnumServicePickerView(PropertyBuildOptions propertyBuildOptions) throws Throwable {
        if (propertyBuildOptions == null) {
            throw new Throwable("构造 " + EnumServicePickerView.class.getSimpleName() + " 时缺少配置");
        }
        init(propertyBuildOptions);
    }

    private void init(PropertyBuildOptions propertyBuildOptions) {
        this.propertyBuildOptions = propertyBuildOptions;
        View rootView = this.propertyBuildOptions.rootView;
        tvPropertyName = rootView.findViewById(R.id.tv_property_name);
        tvFinish = rootView.findViewById(R.id.tv_finish);
        ivBtnAdd = rootView.findViewById(R.id.iv_btn_add);
        enumItemsLayout = rootView.findViewById(R.id.enum_items_layout);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);

        initProperty();
        initListener();
        freshView();
    }

    private void initProperty() {
        // Works on the object returned by FileUtil.deeplyCopy rather than on
        // propertyBuildOptions.serviceGroup itself.
        serviceGroup = (AppProductServiceGroup) FileUtil.deeplyCopy(propertyBuildOptions.serviceGroup);
        enumViewType = propertyBuildOptions.enumViewType;
        valueTextPairs = propertyBuildOptions.valueTextPairs;
        // Reset on every rebuild, so no item starts selected unless a pair's key is "-1".
        key = "-1";

        // With more than one device the group is not editable, and removable pairs are deleted
        // from the list in propertyBuildOptions itself.
        if (propertyBuildOptions.devices != null && propertyBuildOptions.devices.size() > 1) {
            // 多设备操作，不可编辑
            propertyBuildOptions.editable = false;
            // 去除可删除的项目
            if (valueTextPairs != null) {
                Iterator<PropertyBuildOptions.ValueTextPair> iterator = valueTextPairs.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().removeAble) {
                        iterator.remove();
                    }
                }
            }
            ivBtnAdd.setVisibility(View.INVISIBLE);
        } else {
            // A single device without a control id takes editability from serviceGroupEditable;
            // with a control id it is never editable. With no device, editable is left unchanged.
            if (propertyBuildOptions.device != null && StringUtil.isEmpty(propertyBuildOptions.device.getControlId())) {
                propertyBuildOptions.editable = propertyBuildOptions.device.serviceGroupEditable();
                ivBtnAdd.setVisibility(propertyBuildOptions.editable ? View.VISIBLE : View.INVISIBLE);
            } else if (propertyBuildOptions.device != null && !StringUtil.isEmpty(propertyBuildOptions.device.getControlId())) {
                propertyBuildOptions.editable = false;
                ivBtnAdd.setVisibility(View.INVISIBLE);
            }
        }
        if (menuAdapter == null) {
            menuAdapter = new TextDragMenuAdapter(
                    propertyBuildOptions.context,
                    valueTextPairs,
                    R.drawable.text_menu_bg_active,
                    R.drawable.text_menu_bg);
            menuAdapter.setItemViewSizeType(propertyBuildOptions.itemViewSizeType);
            // 设置布局管理器
            int spanCount = 4;
            // Up to 4 columns, fewer when there are fewer items and never below 1; for example 2
            // items give 2 columns and an empty list gives 1.
            if (valueTextPairs != null && valueTextPairs.size() < 4) {
                spanCount = valueTextPairs.size();
            }
            spanCount = Math.max(spanCount, 1);
            mRecyclerView.setLayoutManager(new GridLayoutManager(propertyBuildOptions.context, spanCount));
            mRecyclerView.setAdapter(menuAdapter);
            // 选中当前值的item
            tBlockPosition = getPositionByKey(key);
            menuAdapter.setSelectedPositionNoNotify(tBlockPosition);
        } else {
            menuAdapter.setItemViewSizeType(propertyBuildOptions.itemViewSizeType);
            menuAdapter.refresh(valueTextPairs);
            // 选中当前值的item
            tBlockPosition = getPositionByKey(key);
            setSelectedPosition(tBlockPosition);
        }
    }

    private void initListener() {
        menuAdapter.setOnItemClickListener(new IMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemChange(View view, int position) {
                tBlockPosition = position;
                // Set before onEnumKeyChange and cleared after, so any freshServiceView call made
                // while the command is sent returns early.
                ignoreChange = true;
                onEnumKeyChange(tBlockPosition);
                ignoreChange = false;
            }

            @Override
            public void onItemClick(View view, int position) {
            }
        });
        // Runs after initProperty, so it hides both views whatever visibility initProperty gave
        // them; a later refresh re-runs only initProperty and can show the add button again.
        tvFinish.setVisibility(View.GONE);
        ivBtnAdd.setVisibility(View.GONE);
    }

    /**
     * 当前选择的项目位置变化
     *
     * @param position 变化后的位置
     */
    private void onEnumKeyChange(int position) {
        // Out-of-range positions, including -1, are ignored.
        if (position > -1 && position < valueTextPairs.size()) {
            PropertyBuildOptions.ValueTextPair valueTextPair = valueTextPairs.get(position);
            if (!StringUtil.isEmpty(valueTextPair.value)) {
                // Concatenating with "" turns the pair key into the string used to look up the
                // service.
                key = valueTextPair.key + "";
                pushAction();
                // The callback is skipped when the position is not below the number of services;
                // the service passed is looked up by key and may be null.
                if (propertyBuildOptions.serviceChangeCallback != null && !noCallBack && position < serviceGroup.getProductServices().size()) {
                    AppProductService productService = serviceGroup.getProductServices().get(key);
                    propertyBuildOptions.serviceChangeCallback.onServiceChange(productService, key);
                }

            } else {
                // A pair with an empty value is not sent; a short toast says the service is
                // unknown and could not run.
                ToastUtil.showShort("未知服务，执行失败");
            }
        }
    }

    public AppProductServiceGroup getServiceGroup() {
        return serviceGroup;
    }

    /**
     * 设置选中选项索引
     *
     * @param position 选中选项索引
     */
    public void setSelectedPosition(int position) {
        tBlockPosition = position;
        menuAdapter.setSelectedPosition(position);
    }

    /**
     * 获取key所在位置
     *
     * @param key 查询的key
     * @return 选中的项目索引
     */
    public int getPositionByKey(String key) {
        if (valueTextPairs == null) {
            return -1;
        }
        for (int index = 0; index < valueTextPairs.size(); index++) {
            if (valueTextPairs.get(index).key.equals(key)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 刷新布局
     */
    public void freshView() {
        if (tvPropertyName != null) {
            tvPropertyName.setText(serviceGroup.getGroupName());
        }
        if (propertyBuildOptions.disabled) {
            enumItemsLayout.setAlpha(0.6F);
            ivBtnAdd.setAlpha(0.6F);
            ivBtnAdd.setEnabled(false);
            menuAdapter.setEnabled(false);
        } else {
            enumItemsLayout.setAlpha(1);
            ivBtnAdd.setAlpha(1F);
            ivBtnAdd.setEnabled(true);
            menuAdapter.setEnabled(true);
        }
    }

    /**
     * 推送设备状态
     */
    private void pushAction() {
        try {
            if (serviceGroup == null || serviceGroup.getProductServices() == null) {
                return;
            }
            // A command is sent only when the key maps to a service; each device gets the group id
            // and key, then shakeOnPushAction runs once.
            AppProductService productService = serviceGroup.getProductServices().get(key);
            if (propertyBuildOptions.devices != null && productService != null) {
                for (int index = 0; index < propertyBuildOptions.devices.size(); index++) {
                    propertyBuildOptions.devices.get(index).sendServiceCommand(serviceGroup.getId(), key);
                }
                shakeOnPushAction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPowerStateChange(boolean isOnline) {
        propertyBuildOptions.disabled = !isOnline;
        freshView();
    }

    @Override
    public void freshServiceView(String serviceId, String data) {
        if (ignoreChange) {
            return;
        }
        // With nothing selected there is nothing to check.
        int selectedPosition = menuAdapter.getSelectedPosition();
        if (selectedPosition != -1) {
            AppProductService appProductService = serviceGroup.getProductServices().get(valueTextPairs.get(selectedPosition).key);
            if (appProductService == null) {
                return;
            }
            // serviceValue holds the values the selected service sets, keyed by reported id.
            JSONObject serviceValue = appProductService.getServiceValue();
            if (serviceValue != null) {
                for (String key : serviceValue.keySet()) {
                    try {
                        if (StringUtil.isEqual(serviceId, key)) {
                            String value = serviceValue.getString(key);
                            // Values are compared as integers: with serviceValue {"mode":"2"} and
                            // serviceId "mode", data "3" or empty clears the selection, while "2"
                            // keeps it.
                            if (StringUtil.isEmpty(data) || Integer.parseInt(data) != Integer.parseInt(value)) {
                                menuAdapter.setSelectedPosition(-1);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void refresh() {
        initProperty();
        freshView();
    }

    @Override
    public void freshPropertyView(String lastKey, String key, boolean isForce) {
    }
}
