/*
 * Builds a card that summarises one area. It shows the area name, a subtitle counting devices,
 * groups and sub-areas, and a row of at most eight device icon slots. Device lists come from a
 * static cache keyed by area id, which every card shares until clearDevicesMap is called.
 * Switch-panel devices are drawn as a row of on/off segments built from their boolean properties;
 * other devices show their icon bitmap. Clicks and long clicks on the card are forwarded to the
 * listener together with the area DTO.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotLabel;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AreaCardView extends RelativeLayout {

    /**
     * The cache is shared across all instances and is filled lazily by getDevices. Entries are
     * never refreshed on their own, so changed device data only shows after clearDevicesMap.
     */
    private static final Map<String, List<AppDevice>> mDevicesMap = new HashMap<>();

    private List<AppDevice> mAppDevices; //该区域内设备列表

    private Context mContext;

    private AreaCardView.OnItemClickListener mOnItemClickListener;

    private LinearLayout mDeviceIconsLayout; //设备图标列表视图

    private TextView mTitleTextView; //标题
    private TextView mSubTitleTextView; //副标题

    //icon样式
    private static final int ONLY_ONE = 0;
    /**
     * These values give the position of a segment within a panel icon. addSwitchPanelIcon chooses
     * the position and addBoolPropertyView maps it to a layout; ONLY_ONE (0) is used for a panel
     * with a single property.
     */
    private static final int START = 1;
    private static final int MIDDLE = 2;
    private static final int END = 3;

    private IotAreaDTO mAreaDTO; //区域信息

    //清空静态变量
    public static void clearDevicesMap() {
        // After this, the next getDevices call for each key queries DeviceImpl again.
        mDevicesMap.clear();
    }

    public AreaCardView(Context context,IotAreaDTO data) {

        super(context);

        init(context,data);

    }

    private void init(Context context,IotAreaDTO data) {

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //data
        mAreaDTO = data;
        // The list is loaded before the layout is inflated; initView below reads it.
        mAppDevices = getDevices(data.getId(), data.isParentOnly());

        inflater.inflate(R.layout.area_card, this, true);

        //获取文本view
        mTitleTextView = findViewById(R.id.tv_title);
        mSubTitleTextView = findViewById(R.id.tv_sub_title);
        //获取设备图标列表
        mDeviceIconsLayout = findViewById(R.id.icons_layout);

        // initView needs the three views looked up above, so it must run after the findViewById
        // calls.
        initView();

        initListener();

    }

    //获取区域内设备信息
    public static List<AppDevice> getDevices(String id, boolean parentOnly) {

        //只查父区域时，缓存键加后缀
        String key = id + (parentOnly ? "-parentOnly" : "");

        // The key suffix keeps the two query kinds for one area apart, e.g. id "A" with parentOnly
        // true caches under "A-parentOnly" and with false under "A".
        List<AppDevice> devices = mDevicesMap.get(key);
        if (devices == null) {
            // parentOnly chooses which DeviceImpl query fills the cache. The stored list object
            // itself is returned, so every card for the same key holds the same list.
            devices = parentOnly ? DeviceImpl.getDevicesByProductAndParentArea(null, id, true)
                    : DeviceImpl.getDevicesByProductAndArea(null, id, true);
            mDevicesMap.put(key, devices);
        }

        return devices;
    }

    //刷新视图
    public void refreshView(IotAreaDTO data) {

        mAreaDTO = data;

        // This goes through the cache, so a refresh only picks up changed devices if
        // clearDevicesMap was called first.
        mAppDevices = getDevices(data.getId(), data.isParentOnly());

        //刷新视图
        initView();

    }

    //展示视图
    private void initView() {

        //标题
        mTitleTextView.setText(mAreaDTO.getName());

        //获取当前区域内设备数量信息
        int areaDeviceCount = 0;
        int groupCount = 0;
        int subAreaCount = 0;
        // Entries with an empty control id count as devices and all others as groups, e.g. three
        // with no control id and two with one give 3 devices and 2 groups.
        for (int i = 0; i < mAppDevices.size(); i++) {
            //设备数量
            if (StringUtil.isEmpty(mAppDevices.get(i).getControlId())) {
                areaDeviceCount++;
            } else {
                groupCount++;
            }
        }
        // A null children list leaves the sub-area count at 0.
        if (mAreaDTO.getChildren() != null) subAreaCount = mAreaDTO.getChildren().size();

        //副标题
        String subTitle = "";
        // The device count always appears, even when it is 0, while the other parts are added only
        // when positive. For example, 0 devices, 0 groups and 2 children give "0个设备 | 2个子区域".
        subTitle += areaDeviceCount + "个设备";
        if (groupCount > 0) subTitle += " | " + groupCount + "个群组";
        if (subAreaCount > 0) subTitle += " | " + subAreaCount + "个子区域";
        mSubTitleTextView.setText(subTitle);


        //设备图标列表，可添加的数目
        int maxIconCount = 8;

        //清空所有设备图标
        mDeviceIconsLayout.removeAllViews();

        //添加设备图标
        for (int i = 0; i < areaDeviceCount + groupCount; i++) {

            // Slots are capped at maxIconCount (8), whatever the list size.
            if (i >= maxIconCount) {
                break;
            }

            //最后一个，显示“···”
            if (i >= maxIconCount - 1) {
                // Index 7 becomes "..." whenever there are 8 or more entries, so at most 7 real
                // icons show. With exactly 8 entries, indices 0–6 are icons and the eighth becomes
                // "...".
                TextView lastItemBtn = new TextView(mContext);
                int iconSize1 = mContext.getResources().getDimensionPixelSize(R.dimen.dp_30);
                int margin1 = mContext.getResources().getDimensionPixelSize(R.dimen.dp_5);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(iconSize1, iconSize1);
                layoutParams1.leftMargin = margin1;
                layoutParams1.rightMargin = margin1;
                lastItemBtn.setLayoutParams(layoutParams1);
                lastItemBtn.setText("...");
                lastItemBtn.setTextSize(20f);
                lastItemBtn.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.gray));
                mDeviceIconsLayout.addView(lastItemBtn);
                break;
            }

            // Icons follow list order, so devices and groups are mixed as stored.
            AppDevice device = mAppDevices.get(i);

            int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.dp_30);
            int margin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_5);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;

            //开关面板
            if ("1313".equals(device.getProductClass())) {
                // Devices with product class "1313" get a panel built from their properties
                // instead of a bitmap, and continue skips the ImageView path.
                addSwitchPanelIcon(device, layoutParams);
                continue;//跳过下面步骤
            }

            ImageView deviceImageView = new ImageView(mContext);
            deviceImageView.setLayoutParams(layoutParams);
            // getIcon returns a bitmap to show at once and may deliver another through the
            // callback later. The callback replaces the image only with a non-null bitmap.
            deviceImageView.setImageBitmap(getIcon(device, bitmap -> {
                if (bitmap != null) {
                    deviceImageView.setImageBitmap(bitmap);
                }
            }));

            //添加设备图标
            mDeviceIconsLayout.addView(deviceImageView);

        }
    }

    /**
     * Builds a panel icon with one segment for each boolean property. It uses the same size and
     * margins as a normal icon and is dimmed when the device is offline.
     */
    private void addSwitchPanelIcon(AppDevice device, LinearLayout.LayoutParams layoutParams) {

        LinearLayout panelImageView = new LinearLayout(mContext);
        panelImageView.setLayoutParams(layoutParams);
        int panelPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dp_1_5);
        panelImageView.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);

        LinkedHashMap<String, AppDeviceProperty> properties = device.getProperties();

        //是否在线
        boolean deviceIsOnline = device.online();

        //拿到面板所有属性
        int iconType = 0;
        int indexProperty = 0;
        boolean hasPropertyView = false;
        // With an empty property map the loop never runs, and an empty panel is still added.
        if (properties.size() == 1) {
            iconType = ONLY_ONE;
        } else {
            iconType = START;
        }
        // The segment position follows the entry's index among all properties, not among the views
        // added. Example with three entries: START, then MIDDLE, then END. With two entries:
        // START, then END.
        for (Map.Entry<String, AppDeviceProperty> entry : properties.entrySet()) {
            //查询属性
            AppProperty appProperty = device.getProperty(entry.getKey());
            if (appProperty != null) {
                String propertyType = appProperty.getProductProperty().getType();
                if ("BOOL".equals(propertyType)) { //只添加布尔类型
                    addBoolPropertyView(panelImageView, appProperty, iconType, hasPropertyView);
                }

                // This is set for any property that was found, even a non-BOOL one, so every later
                // BOOL segment gets a divider before it.
                hasPropertyView = true;
            }

            ++indexProperty;

            if (indexProperty != properties.size() - 1) {
                iconType = MIDDLE;
            } else {
                iconType = END;
            }
        }

        //设备离线，透明度减低
        panelImageView.setAlpha(deviceIsOnline ? 1f : 0.6f);

        //添加设备图标
        mDeviceIconsLayout.addView(panelImageView);
    }

    /**
     * 添加布尔类型属性
     *
     * @param parent
     * @param appProperty
     */
    private void addBoolPropertyView(LinearLayout parent, AppProperty appProperty, int type, boolean canDivide) {

        //是否需要加分割线
        if(canDivide){
            //分割线
            View.inflate(getContext(), R.layout.divide_vertical_mini, parent);
        }

        // Zero width with weight 1 makes all segments share the panel width equally.
        LinearLayout panelLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        panelLayout.setLayoutParams(layoutParams);

        //图标样式
        int iconLayout = 0;
        // MIDDLE and any unknown value both use the plain layout; the other layouts are used only
        // for the outer segments.
        switch (type) {
            case ONLY_ONE: {
                iconLayout = R.layout.panel_power_around_mini;
                break;
            }
            case START: {
                iconLayout = R.layout.panel_power_left_mini;
                break;
            }
            case END: {
                iconLayout = R.layout.panel_power_right_mini;
                break;
            }
            case MIDDLE:
            default: {
                iconLayout = R.layout.panel_power_mini;
                break;
            }
        }

        // The chosen layout must contain iv_indicator, which is looked up below.
        LinearLayout.inflate(getContext(), iconLayout, panelLayout);

        //灯图标的显示
        boolean isOn = false;//默认灯是关的
        //配置了状态值，则判断状态值
        if (appProperty.getPropertyValues() != null) {
            // The light counts as on only when a stateOn value is configured and equals the
            // device's current value. Without property values it stays off.
            String onValue = appProperty.getPropertyValues().getStateOn();
            String propertyValue = appProperty.getDeviceProperty().getValue();
            isOn = onValue != null && onValue.equals(propertyValue);
        }

        ImageView imageView = panelLayout.findViewById(R.id.iv_indicator);
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), isOn ? R.drawable.power_indicator_on : R.drawable.power_indicator_off));


        parent.addView(panelLayout);

    }

    private void initListener() {
        //整体布局
        this.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view,mAreaDTO);
            }
        });
        // Returning true consumes the long press, so a click does not also fire.
        this.setOnLongClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLongClick(view,mAreaDTO);
            }
            return true;
        });

        //触摸事件，缩放效果
        this.setOnTouchListener(TouchUtil.getTouchScaleListener());
    }

    //返回指定device的icon
    private Bitmap getIcon(AppDevice device, IotLabel.Callback iotCallback) {
        // The image choice and any later callback are left to AppDevice.icon.
        return device.icon(iotCallback);
    }

    /**
     * 设置事件集合（点击、长按）
     */
    public interface OnItemClickListener {
        void onItemClick(View view, IotAreaDTO data);
        void onItemLongClick(View view, IotAreaDTO data);
    }

    /**
     * 设置点击事件
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

}
