/*
 * Shows an enum property as a set of choices and pushes the chosen one to devices. It uses either
 * tagged buttons already in the layout (DIY_BUTTON) or a RecyclerView driven by
 * TextImageMenuAdapter. init must run initProperty before initListener, because the listener is
 * attached to the adapter created there. freshView runs last so the buttons collected by
 * initListener get their enabled state. A selection flows through onEnumKeyChange, which stores
 * the key, sends it to every device through pushAction, then reports it through
 * valueChangeCallback unless noCallBack is set.
 */
package com.solrarix.iot.homepro.view.property;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.AutoLineFeedLayoutManager;
import com.solrarix.iot.homepro.adapter.IMenuAdapter;
import com.solrarix.iot.homepro.adapter.TextImageMenuAdapter;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 枚举属性选择器
 */
public class EnumPropertyPickerView extends BasePropertyPickerView {
    private TextView tvPropertyName;
    private View enumItemsLayout;

    private AppProperty productProperty;
    private List<PropertyBuildOptions.ValueTextPair> valueTextPairs;
    private TextImageMenuAdapter menuAdapter;
    /**
     * Index of the selected pair in valueTextPairs; -1 means nothing is selected.
     */
    private int tBlockPosition = -1;
    private String key;

    /**
     * Filled only in DIY_BUTTON mode by initListener; freshView uses it being non-empty to choose
     * per-button enabling over whole-list enabling.
     */
    private final List<View> diyBtns = new ArrayList<>();

    public EnumPropertyPickerView(PropertyBuildOptions propertyBuildOptions) throws Throwable {
        if (propertyBuildOptions == null) {
            throw new Throwable("构造 " + EnumPropertyPickerView.class.getSimpleName() + " 时缺少配置");
        }
        init(propertyBuildOptions);
    }

    private void init(PropertyBuildOptions propertyBuildOptions) {
        this.propertyBuildOptions = propertyBuildOptions;
        tvPropertyName = this.propertyBuildOptions.rootView.findViewById(R.id.tv_property_name);
        enumItemsLayout = this.propertyBuildOptions.rootView.findViewById(R.id.enum_items_layout);
        initProperty();
        initListener();
        freshView();
    }

    private void initProperty() {
        productProperty = propertyBuildOptions.property;
        valueTextPairs = propertyBuildOptions.valueTextPairs;
        // The current device value is matched against each pair's key, not its value; with no
        // device property the key is empty and normally nothing is selected.
        key = productProperty.getDeviceProperty() != null ?
                productProperty.getDeviceProperty().getValue() : "";

        // Button mode needs no RecyclerView, so menuAdapter stays null and every later adapter
        // call is guarded.
        if (propertyBuildOptions.enumViewType == PropertyBuildOptions.DIY_BUTTON) {
            return;
        }
        RecyclerView recyclerView = propertyBuildOptions.rootView.findViewById(R.id.recycler_view);
        // Only the first call builds the adapter and layout manager; refresh and freshPropertyView
        // reuse it and just reload data and selection.
        if (menuAdapter == null) {
            menuAdapter = new TextImageMenuAdapter(
                    propertyBuildOptions.context,
                    valueTextPairs,
                    propertyBuildOptions.menuImages,
                    R.drawable.menu_item_bg_active,
                    R.drawable.menu_item_bg);
            // Layout choice: explicit margins win; otherwise fewer than 5 items go in one
            // non-wrapping row spaced evenly (3 items fill the row), and 5 or more wrap with dp_6
            // margins.
            if (propertyBuildOptions.itemMarginHer > 0 || propertyBuildOptions.itemMarginVer > 0) {
                AutoLineFeedLayoutManager layoutManager = new AutoLineFeedLayoutManager();
                layoutManager.setMargin(propertyBuildOptions.itemMarginHer, propertyBuildOptions.itemMarginVer);
                recyclerView.setLayoutManager(layoutManager);
            } else {
                if (valueTextPairs.size() < 5) {
                    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(propertyBuildOptions.context);
                    layoutManager.setFlexDirection(FlexDirection.ROW);
                    layoutManager.setFlexWrap(FlexWrap.NOWRAP);
                    layoutManager.setAlignItems(AlignItems.CENTER);
                    layoutManager.setJustifyContent(JustifyContent.SPACE_BETWEEN);
                    recyclerView.setLayoutManager(layoutManager);
                } else {
                    AutoLineFeedLayoutManager layoutManager = new AutoLineFeedLayoutManager();
                    int margin = propertyBuildOptions.context.getResources().getDimensionPixelSize(R.dimen.dp_6);
                    layoutManager.setMargin(margin, margin);
                    recyclerView.setLayoutManager(layoutManager);
                }
            }
            recyclerView.setAdapter(menuAdapter);
            // 选中当前值的item
            tBlockPosition = getPositionByKey(key);
            // On first build the selection is placed straight in the adapter; later rebuilds go
            // through setSelectedPosition, which also keeps tBlockPosition in step.
            menuAdapter.setSelectedPositionNoNotify(tBlockPosition);
        } else {
            menuAdapter.refresh(valueTextPairs, propertyBuildOptions.menuImages);
            // 选中当前值的item
            tBlockPosition = getPositionByKey(key);
            setSelectedPosition(tBlockPosition);
        }
    }

    private void initListener() {
        if (propertyBuildOptions.enumViewType == PropertyBuildOptions.DIY_BUTTON) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!view.isEnabled()) {
                        return;
                    }
                    // The loop below sets each clickable view's id to its pair index, so the id
                    // maps straight back into valueTextPairs.
                    tBlockPosition = view.getId();
                    onEnumKeyChange(valueTextPairs.get(tBlockPosition).key);
                }
            };
            View.OnTouchListener touchListener = TouchUtil.getTouchScaleListener();
            for (int index = 0; index < valueTextPairs.size(); index++) {
                PropertyBuildOptions.ValueTextPair valueTextPair = valueTextPairs.get(index);
                // Each pair's view is found by the tag "item_" plus its value, so the layout's
                // tags must match the configured values.
                View itemView = enumItemsLayout.findViewWithTag("item_" + valueTextPair.value);
                TextView textView = itemView.findViewWithTag("enum_text");
                if (textView != null) {
                    // Falls back to the raw value when no display text is configured.
                    textView.setText(StringUtil.isEmpty(valueTextPair.text) ? valueTextPair.value : valueTextPair.text);
                }
                // An inner "enum_btn" view takes the click if the item has one; otherwise the
                // whole item does. Either way its tag becomes the value, which freshView checks
                // against forceEnableItems.
                View diyItem = itemView.findViewWithTag("enum_btn");
                if (diyItem != null) {
                    diyItem.setId(index);
                    diyItem.setTag(valueTextPair.value);
                    diyItem.setOnClickListener(listener);
                    diyItem.setOnTouchListener(touchListener);
                    diyBtns.add(diyItem);
                } else {
                    itemView.setId(index);
                    itemView.setTag(valueTextPair.value);
                    itemView.setOnClickListener(listener);
                    itemView.setOnTouchListener(touchListener);
                    diyBtns.add(itemView);
                }
            }
        } else {
            if (menuAdapter != null) {
                menuAdapter.setOnItemClickListener(new IMenuAdapter.OnItemClickListener() {
                    @Override
                    public void onItemChange(View view, int position) {
                        changeToPosition(position);
                    }

                    @Override
                    public void onItemClick(View view, int position) {
                    }
                });
            }
        }
    }

    /**
     * 重置选中状态
     */
    public void resetPosition() {
        // Clearing the index lets the next changeToPosition go through even for the index that was
        // already selected.
        tBlockPosition = -1;
    }

    /**
     * 设置为指定值选中状态
     *
     * @param position 指定值
     */
    public void changeToPosition(int position) {
        // Picking the already-selected index again sends nothing.
        if (tBlockPosition == position) {
            return;
        }
        if (valueTextPairs != null) {
            tBlockPosition = position;
            onEnumKeyChange(valueTextPairs.get(tBlockPosition).key);
        }
    }

    /**
     * 当前选择的项目值变化
     *
     * @param key 变化后的key值
     */
    private void onEnumKeyChange(String key) {
        // The key is stored before pushAction because pushAction reads it from the field.
        this.key = key;
        pushAction();
        if (propertyBuildOptions.valueChangeCallback != null && !noCallBack) {
            PropertyChangeValue deviceProperty = new PropertyChangeValue();
            // The callback always names propertyBuildOptions.device, even when the command went to
            // several devices.
            deviceProperty.setDeviceId(propertyBuildOptions.device.getId());
            if (productProperty != null) {
                deviceProperty.setPropertyId(productProperty.getId());
            }
            deviceProperty.setPropertyValue(this.key);
            // The chosen key is passed both as the property value and as the data.
            deviceProperty.setData(this.key);
            propertyBuildOptions.valueChangeCallback.onValueChange(deviceProperty);
        }
    }

    /**
     * 设置选中选项索引
     *
     * @param position 选中选项索引
     */
    public void setSelectedPosition(int position) {
        tBlockPosition = position;
        if (menuAdapter != null) {
            menuAdapter.setSelectedPosition(position);
        }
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
            tvPropertyName.setText(productProperty.getProductProperty().getName());
        }
        if (propertyBuildOptions.disabled) {
            if (!diyBtns.isEmpty()) {
                for (View item : diyBtns) {
                    // In button mode, tags hold the pair values set in initListener, so
                    // forceEnableItems lists values that stay usable while disabled.
                    String tag = (String) item.getTag();
                    if (propertyBuildOptions.forceEnableItems != null && propertyBuildOptions.forceEnableItems.contains(tag)) {
                        continue;
                    }
                    item.setAlpha(0.6F);
                    item.setEnabled(false);
                }
            } else {
                // In list mode the whole container is dimmed and the adapter is switched off as
                // one unit.
                if (enumItemsLayout != null) {
                    enumItemsLayout.setAlpha(0.6F);
                }
                if (menuAdapter != null) {
                    menuAdapter.setEnabled(false);
                }
            }
        } else {
            if (!diyBtns.isEmpty()) {
                for (View item : diyBtns) {
                    item.setAlpha(1);
                    item.setEnabled(true);
                }
            } else {
                if (menuAdapter != null) {
                    if (enumItemsLayout != null) {
                        enumItemsLayout.setAlpha(1);
                    }
                    if (menuAdapter != null) {
                        menuAdapter.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * 推送设备状态
     */
    private void pushAction() {
        String value = this.key;
        List<AppDevice> devices = propertyBuildOptions.devices;
        // Nothing is sent for an empty key, a missing property or no device list; otherwise every
        // device gets the same command and shakeOnPushAction runs once.
        if (!StringUtil.isEmpty(value) && productProperty != null && devices != null) {
            for (int index = 0; index < devices.size(); index++) {
                devices.get(index).sendPropertyCommand(productProperty.getId(), value);
            }
            shakeOnPushAction();
        }
    }

    @Override
    public void onPowerStateChange(boolean isOnline) {
        // Going offline disables the picker; coming back online enables it again.
        propertyBuildOptions.disabled = !isOnline;
        freshView();
    }

    @Override
    public void refresh() {
        // Rebuilds data and selection only; listeners and diyBtns are not rebuilt.
        initProperty();
        freshView();
    }

    @Override
    public void freshPropertyView(String lastKey, String key, boolean isForce) {
        // Reacts only when the reported id matches this picker's property id.
        if (propertyBuildOptions.property == null || !propertyBuildOptions.property.getId().equals(lastKey)) {
            return;
        }
        AppProperty property = propertyBuildOptions.property;
        if (property.getDeviceProperty() != null) {
            // The new value is written into the device property so that initProperty reads it back
            // and moves the selection to it.
            property.getDeviceProperty().setValue(key);
            initProperty();
            freshView();
        }
    }
}
