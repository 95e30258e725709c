/*
 * Builds a per-product notification settings list: one product-level switch, then one section per
 * gateway serial (snCode), each holding a switch for every device of that product. onCreate reads
 * the product id from the intent extras and looks up the views, and initView must run after that.
 * initView stops early when the product is not in the database, leaving the list without an
 * adapter. initSection derives every row's checked state from the user's stored productPush JSON
 * and each device's disablePush flag. An anonymous SectionSwitchRvAdapter supplies row icons and
 * per-row request JSON, and a StickyOnScrollListener shows the current gateway title in a floating
 * bar.
 */
package com.solrarix.iot.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.SectionSwitchRvAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.StickyOnScrollListener;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceMessageSettingActivity extends BaseActivity {
    /**
     * Keys into each SpinnerBean's data map; SN_CODE is also the key under which the gateway
     * serial goes into the request JSON.
     */
    public static final String SN_CODE = "snCode";
    public static final String SN_CODE_NAME = "snCodeName";
    private static final String GATEWAY = "gateway";
    private static final String REAL_ID = "realId";
    private static final String SOURCE = "source";
    /**
     * Read once in onCreate; the adapter compares each item's id with it to recognise the
     * product-level row.
     */
    String productId;
    TextView stickyTitleTextView;
    View suspensionBar, toolbar, btnBack;
    RecyclerView recyclerView;
    LinearLayoutManager manager;
    SectionSwitchRvAdapter sectionSwitchRvAdapter;
    /**
     * Built by initSection and handed to the adapter; the first entry is always the product row.
     */
    List<SectionSwitchRvAdapter.Section> deviceSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_setting);
        setTag("MESSAGE_ACTIVITY");
        Bundle bundle = getIntent().getExtras();
        // Stays null when the intent carries no extras.
        productId = null;
        if (bundle != null) {
            productId = bundle.getString("productId");
        }
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.recycler_view);
        suspensionBar = findViewById(R.id.title_bar);
        // Looked up inside the floating bar so the sticky listener can change its text directly.
        stickyTitleTextView = suspensionBar.findViewById(R.id.tv_title);
        initView();
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);
        btnBack.setOnClickListener(view -> back());
        IotProductDTO iotProduct = SqliteHelper.helper.getIotProduct(productId);
        // Without a product the title, adapter and scroll listener are never set, so the list
        // stays empty.
        if (iotProduct == null) return;
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(iotProduct.getShowText());
        deviceSections = initSection();
        sectionSwitchRvAdapter = new SectionSwitchRvAdapter(getBaseContext(), deviceSections) {
            @Override
            protected void initIcon(ImageView view, SpinnerBean item) {
                // Shadows the field; the comparison below uses the outer activity's productId
                // explicitly.
                String productId = item.getId();
                // the product-level item shows the product icon
                if (StringUtil.isEqual(DeviceMessageSettingActivity.this.productId, productId)) {
                    IotProductDTO iotProductDTO = BaseApplication.sqHelper.getIotProduct(DeviceMessageSettingActivity.this.productId);
                    if (iotProductDTO != null) {
                        // The returned bitmap is set right away, and the callback replaces it
                        // whenever it delivers a non-null icon.
                        Bitmap iconBitmap = iotProductDTO.getIconBitmap(IotProductDTO.ICON_ONLINE, icon -> {
                            if (icon != null) {
                                view.setImageBitmap(icon);
                            }
                        });
                        view.setImageBitmap(iconBitmap);
                    }
                } else {
                    AppDevice device;
                    // SOURCE picks the lookup: device rows use getDeviceQuickly, group rows use
                    // getControlDeviceQuickly. Gateway header rows have no SOURCE key, so device
                    // stays null and their icon is left untouched.
                    if ("device".equals(item.getDataMap().get(SOURCE))) {
                        device = DeviceImpl.getDeviceQuickly(item.getId());
                    } else if ("control".equals(item.getDataMap().get(SOURCE))) {
                        device = DeviceImpl.getControlDeviceQuickly(item.getId());
                    } else {
                        device = null;
                    }
                    if (device != null) {
                        Bitmap bitmap = null;
                        // panel icon depends on the number of properties
                        if ("1313".equals(device.getProductClass())) {
                            switch (device.getProperties().size()) {
                                case 1:
                                    bitmap = BitmapFactory.decodeResource(DeviceMessageSettingActivity.this.getResources(), R.drawable.icon_panel1);
                                    break;
                                case 2:
                                    bitmap = BitmapFactory.decodeResource(DeviceMessageSettingActivity.this.getResources(), R.drawable.icon_panel2);
                                    break;
                                case 3:
                                    bitmap = BitmapFactory.decodeResource(DeviceMessageSettingActivity.this.getResources(), R.drawable.icon_panel3);
                                    break;
                            }

                        } else {

                            bitmap = device.icon(IotProductDTO.ICON_ONLINE, icon -> {
                                if (icon != null) {
                                    view.setImageBitmap(icon);
                                }
                            });
                        }
                        // May set a null image, for example for a 1313 device with four
                        // properties.
                        view.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            protected JSONObject getRequestParam(SpinnerBean item, boolean isChecked) {
                // The product row sends the product id with source "product". Device and group
                // rows send their realId, their source and their gateway snCode, all taken from
                // the data map built in initSection.
                String productId = item.getId();
                JSONObject pushJson = new JSONObject();
                if (StringUtil.isEqual(DeviceMessageSettingActivity.this.productId, productId)) {
                    pushJson.put("id", DeviceMessageSettingActivity.this.productId);
                    pushJson.put("source", "product");
                } else {
                    pushJson.put("id", item.getDataMap().get(REAL_ID));
                    pushJson.put("source", item.getDataMap().get(SOURCE));
                    pushJson.put(SN_CODE, item.getDataMap().get(SN_CODE));
                }
                // Status is the negation of the switch state, so isChecked true sends status
                // false.
                pushJson.put("status", !isChecked);
                return pushJson;
            }
        };
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(sectionSwitchRvAdapter);
        // sticky gateway header while scrolling
        recyclerView.addOnScrollListener(new StickyOnScrollListener<SectionSwitchRvAdapter.MyTvHolder>(suspensionBar, sectionSwitchRvAdapter, manager) {
            @Override
            protected void updateSuspensionBar(int currentPostion) {
                // A missing item or a row without SN_CODE_NAME hides the bar. The product row has
                // an empty data map, so the bar is hidden while that row is at the top.
                SpinnerBean demoModel = sectionSwitchRvAdapter.getItem(currentPostion);
                if (demoModel == null) {
                    suspensionBar.setVisibility(View.GONE);
                    return;
                }
                String snCodeName = (String) demoModel.getDataMap().get(SN_CODE_NAME);
                if (snCodeName == null) {
                    suspensionBar.setVisibility(View.GONE);
                    return;
                }
                if (stickyTitleTextView != null) {
                    suspensionBar.setVisibility(View.VISIBLE);
                    // The stored value is the full snCodeTitle built in initSection, with the
                    // prefix already included.
                    stickyTitleTextView.setText(StringUtil.isEmpty(snCodeName) ? "\u6211\u7684\u7f51\u5173" : snCodeName);
                }
            }
        });
    }

    /**
     * Returns the product row first, then a section per gateway. The section variable is reused,
     * so each device is appended to whichever gateway section was opened last.
     */
    private List<SectionSwitchRvAdapter.Section> initSection() {
        List<SectionSwitchRvAdapter.Section> sectionList = new ArrayList<>();
        SectionSwitchRvAdapter.Section section = new SectionSwitchRvAdapter.Section();
        // A null productPush object or a missing key both give false, since fastjson's
        // getBooleanValue returns false for an absent key.
        JSONObject productPush = SqliteHelper.getInstance().getUserInfo().getProductPush();
        boolean isAllowPush = false;
        if (productPush != null) {
            isAllowPush = productPush.getBooleanValue(productId);
        }
        SpinnerBean bean = new SpinnerBean();
        bean.setId(productId);
        bean.setParaName("\u5141\u8bb8\u901a\u77e5");
        // The product row is checked when push is not allowed, the reverse of the device rows
        // below.
        bean.setSelectedState(!isAllowPush);
        bean.setParaValue("2");
        bean.setDataMap(new HashMap<>());
        section.spinnerBean = bean;
        sectionList.add(section);
        List<AppDevice> deviceEntityList = DeviceImpl.getDevicesByProductAndArea(productId, null, true);
        if (!deviceEntityList.isEmpty()) {
            // Sorting by snCode makes devices of the same gateway contiguous, which the change
            // check below relies on. For example, snCodes B, A, B sort to A, B, B and give two
            // sections rather than three.
            Collections.sort(deviceEntityList, (o1, o2) -> o1.getSnCode().compareTo(o2.getSnCode()));
            JSONObject jsonObject = BaseApplication.sqHelper.getUserInfo().snCodeMap();
            // Holds the snCode of the section currently being filled.
            String preSnCode = "";
            // one section per gateway, devices sorted by snCode
            for (AppDevice device : deviceEntityList) {
                String snCode = device.getSnCode();
                // Each device's snCode must have an entry in snCodeMap, because the getJSONObject
                // result is dereferenced without a check.
                String snCodeName = jsonObject.getJSONObject(snCode).getString("name");
                String snCodeTitle = "\u7f51\u5173 | " + (StringUtil.isEmpty(snCodeName) ? "\u6211\u7684\u7f51\u5173" : snCodeName);
                // A new snCode opens a gateway header row carrying the "gateway" type and the
                // title used by the sticky bar.
                if (!StringUtil.isEqual(snCode, preSnCode)) {
                    section = new SectionSwitchRvAdapter.Section();
                    section.beanList = new ArrayList<>();
                    bean = new SpinnerBean();
                    bean.setId(snCode);
                    bean.setParaName(snCodeTitle);
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("type", GATEWAY);
                    dataMap.put(SN_CODE, snCode);
                    dataMap.put(SN_CODE_NAME, snCodeTitle);
                    bean.setDataMap(dataMap);
                    bean.setParaValue("1");
                    section.spinnerBean = bean;
                    sectionList.add(section);
                    preSnCode = snCode;
                }
                // Device rows keep device.getId() as their id for the icon lookup, while REAL_ID
                // is what the request sends.
                SpinnerBean optionBean = new SpinnerBean();
                IotAreaDTO iotAreaDTO = BaseApplication.sqHelper.getAreaQuickly(device.getAreaId());
                // Falls back to this string when no area is found.
                String areaName = getResources().getString(R.string.no_areas);
                List<String> areaList = new LinkedList<>();
                if (iotAreaDTO != null) {
                    areaList.add(iotAreaDTO.getName());
                }
                boolean disablePush = device.isDisablePush();
                optionBean.setId(device.getId());
                optionBean.setParentId(productId);
                // Walks up the parent chain, inserting each ancestor at the front so the path
                // reads root first. Room, whose parent is Floor, whose parent is Home, becomes
                // "Home/Floor/Room". The walk stops at an empty parent id or a parent that cannot
                // be found.
                while (iotAreaDTO != null && !StringUtil.isEmpty(iotAreaDTO.getParentId())) {
                    iotAreaDTO = SqliteHelper.getInstance().getAreaQuickly(iotAreaDTO.getParentId());
                    if (iotAreaDTO != null) {
                        areaList.add(0, iotAreaDTO.getName());
                    }
                }
                if (!areaList.isEmpty()) {
                    areaName = StringUtil.join("/", areaList);
                }
                // Devices with a controlId get a fixed suffix after their name.
                optionBean.setParaName(device.getName() + (StringUtil.isEmpty(device.getControlId()) ? "" : "\u300c\u7fa4\u7ec4\u300d"));
                optionBean.setDetailText(areaName);
                // A device row is checked when push is not disabled for it.
                optionBean.setSelectedState(!disablePush);
                optionBean.setParaValue("3");
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put(SN_CODE, snCode);
                dataMap.put(SN_CODE_NAME, snCodeTitle);
                dataMap.put(REAL_ID, device.realId());
                // The "control" source sends initIcon to getControlDeviceQuickly and is sent as
                // source in the request.
                dataMap.put(SOURCE, StringUtil.isEmpty(device.getControlId()) ? "device" : "control");
                optionBean.setDataMap(dataMap);
                section.beanList.add(optionBean);
            }
        }
        return sectionList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
