/*
 * Lets the user edit one device, found by the "deviceId" extra, and then either publish the
 * changes or delete the device. onCreate loads the device with its current label and area ids and
 * builds the label list. initView then fills the name, the area path, the label and one editable
 * row per key or channel, and initListener wires the taps. initListener must run after initView
 * because it relies on the dialog created there. The area picker and the label dialog change only
 * mCurrentAreaId and mCurrentLabelId, which confirm reads together with the name and the tagged
 * row EditTexts to build a signed MQTT message; delete sends a removal task, and the registered
 * receiver leaves the page when this device is updated, deleted or hidden.
 */
package com.solrarix.iot.homepro.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotLabel;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.task.TaskMember;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.SignUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.entity.PickerViewBean;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.util.BottomRadioDialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * 修改设备：包含修改设备名称，设备所属区域，设备按键名称修改
 *
 */
public class ModifyDeviceActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    public static final String TAG = "ModifyDeviceActivity";

    View btnConfirm;
    ImageView ivBtn;
    Toolbar toolbar;
    EditText etDeviceName;
    EditText etArea;
    EditText etLabel;
    LinearLayout mKeysNameLayout;
    TextView tvKeyTitle;
    Button btnDelete;

    /**
     * One EditText per key or channel row, in the order the rows were added; each carries its key
     * string as tag so confirm can map the edited names back to their keys.
     */
    List<EditText> editTexts = new ArrayList<>();

    /**
     * Picker data for up to three area levels: options2Items.get(i) and options3Items.get(i)
     * belong to the i-th root area, and every second- and third-level list begins with a blank
     * entry whose id is "", so choosing it means stopping at the level above.
     */
    private final List<PickerViewBean> options1Items = new ArrayList<>();
    private final List<List<PickerViewBean>> options2Items = new ArrayList<>();
    private final List<List<List<PickerViewBean>>> options3Items = new ArrayList<>();
    /**
     * Deepest area level found in the data, from 1 to 3; it decides how many wheels the picker
     * gets and how deep onOptionsSelect looks. It stays 0 when no area matches the device's serial
     * code, and then setPicker is never called.
     */
    private int pickerCount;
    private OptionsPickerView<PickerViewBean> pvOptions;
    /**
     * Area id to send on confirm; "" means no area. confirm sends only the part before any '|'.
     */
    private String mCurrentAreaId = "";
    private BottomRadioDialogUtil bottomRadioDialogUtil;
    private ArrayList<SpinnerBean> mSpinnerList;
    /**
     * Label id to send on confirm; "" is the id of the "无" entry added in initLabelSpinnerList,
     * and confirm leaves an empty id out of the message.
     */
    String mCurrentLabelId = "";

    AppDevice mDevice;
    /**
     * Labels for the device's serial code plus a trailing "无" entry; loaded from the database once
     * and reused each time the spinner list is rebuilt.
     */
    List<IotLabel> labels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_device);

        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);
        btnConfirm = findViewById(R.id.iv_confirm);
        etDeviceName = findViewById(R.id.et_device_name);
        etArea = findViewById(R.id.et_area);
        etLabel = findViewById(R.id.et_label);
        mKeysNameLayout = findViewById(R.id.key_name_layout);
        tvKeyTitle = findViewById(R.id.tv_key_title);

        // Without a "deviceId" extra or a matching device, mDevice stays null: initView fills no
        // field, no delete button is shown, and confirm returns early.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String deviceId = bundle.getString("deviceId");
            if (!StringUtil.isEmpty(deviceId)) {
                mDevice = DeviceImpl.getDeviceQuickly(deviceId);
                if (mDevice != null) {
                    mCurrentLabelId = mDevice.getLabelId();
                    mCurrentAreaId = mDevice.getAreaId();
                }
            }
        }
        // initLabelSpinnerList reads mDevice's serial code, so it runs only when there is a
        // device, and it must run before initView, which passes mSpinnerList to
        // BottomRadioDialogUtil.
        if (mDevice != null) {
            initLabelSpinnerList();
        }
        initView();
        initListener();

        // The receiver handles device updates and full refreshes; RECEIVER_NOT_EXPORTED limits it
        // to broadcasts sent from this app, and onDestroy unregisters it.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.device.info.update.action");
        intentFilter.addAction("android.data.all.refresh.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        if (mDevice != null) {
            etDeviceName.setText(mDevice.getName());
            etDeviceName.setOnEditorActionListener(this);
            initAreaView(mCurrentAreaId);
            intiPickerView();
            // The label name from the database is shown first and is then replaced by the spinner
            // entry's name when the current label id is in the list.
            IotLabel iotLabel = BaseApplication.sqHelper.getLabelQuickly(mDevice.getLabelId());
            if (iotLabel != null) {
                etLabel.setText(iotLabel.getName());
            }
            bottomRadioDialogUtil = new BottomRadioDialogUtil(this, mSpinnerList, R.layout.spinnerview_pop_label_list_diy_layout);
            SpinnerBean selectedBean = getSpinnerBean(mCurrentLabelId);
            if (selectedBean != null) {
                etLabel.setText(selectedBean.getParaName());
                // initLabelSpinnerList puts the current label at index 0, so index 0 marks it as
                // the chosen entry in the dialog.
                bottomRadioDialogUtil.setSelectedIndexAndText(0);
            }

            JSONArray nameKeys = null;
            String modularTypeId = mDevice.getModularTypeId();
            // ZIGBEE devices take their key list from a bundled asset; other devices take channel
            // names from a grouping map.
            if ("ZIGBEE".equals(modularTypeId)) {
                byte[] bytes = FileUtil.readBytesFromAsserts(getApplicationContext(), "json/switchInfo.json");
                if (bytes != null) {
                    try {
                        // OrderedField keeps keys in file order. The asset is keyed by modular
                        // type, then by product id; with a single entry the product's key list is
                        // looked up under the empty key, with several entries the device's
                        // grouping selects one.
                        JSONObject jsonObject = JSONObject.parseObject(bytes, JSONObject.class, Feature.OrderedField);
                        if (jsonObject != null) {
                            JSONObject moduleObj = jsonObject.getJSONObject(modularTypeId);
                            if (moduleObj != null) {
                                JSONObject productObj = moduleObj.getJSONObject(mDevice.getProductId());
                                if (productObj != null) {
                                    nameKeys = productObj.getJSONArray(productObj.keySet().size() > 1 ? mDevice.getGrouping() : "");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A malformed asset only leaves nameKeys null, which hides the key rows
                        // below.
                        e.printStackTrace();
                    }
                }

                if (nameKeys != null && !nameKeys.isEmpty()) {
                    mKeysNameLayout.setVisibility(View.VISIBLE);
                    // Each key gets an inflated row labelled "按键<key>：", prefilled from the device
                    // property of the same key when one exists; for example, key "1" shows the
                    // name of property "1".
                    for (int i = 0; i < nameKeys.size(); i++) {
                        View keyNameItem = LinearLayout.inflate(this, R.layout.key_name_item, null);
                        TextView tvKey = keyNameItem.findViewById(R.id.tv_key_name);
                        String key = nameKeys.getString(i);
                        tvKey.setText("按键" + key + "：");
                        EditText etKey = keyNameItem.findViewById(R.id.et_key_name);
                        etKey.setTag(key);
                        AppDeviceProperty keyProperty = mDevice.getDeviceProperty(key);
                        if (keyProperty != null) {
                            etKey.setText(keyProperty.getName());
                        }
                        editTexts.add(etKey);
                        mKeysNameLayout.addView(keyNameItem);
                        etKey.setOnEditorActionListener(this);
                    }
                } else {
                    // An absent or empty key list hides the row container.
                    mKeysNameLayout.setVisibility(View.GONE);
                }
            } else {
                // The device's own grouping map is used first; the product's map from SQLite is
                // the fallback when the device has none.
                JSONObject groupingMap = mDevice.getGroupingMap();
                if (groupingMap == null) {
                    IotProductDTO product = SqliteHelper.getInstance().getIotProduct(mDevice.getProductId());
                    if (product != null) {
                        groupingMap = product.getGroupingMap();
                    }
                }
                if (groupingMap != null && !groupingMap.isEmpty()) {
                    tvKeyTitle.setText("通道名称");
                    Set<String> keySet = groupingMap.keySet();
                    // Each grouping key becomes a "通道<key>：" row prefilled with the map's value
                    // for that key, which is the current channel name.
                    for (String key : keySet) {
                        View keyNameItem = LinearLayout.inflate(this, R.layout.key_name_item, null);
                        TextView tvKey = keyNameItem.findViewById(R.id.tv_key_name);
                        tvKey.setText("通道" + key + "：");
                        EditText etKey = keyNameItem.findViewById(R.id.et_key_name);
                        etKey.setTag(key);
                        etKey.setText(groupingMap.getString(key));
                        editTexts.add(etKey);
                        mKeysNameLayout.addView(keyNameItem);
                        etKey.setOnEditorActionListener(this);
                    }
                } else {
                    // With no grouping map from either the device or the product, the row
                    // container is hidden.
                    mKeysNameLayout.setVisibility(View.GONE);
                }
            }

            ScrollView scrollView = findViewById(R.id.scroll_view);
            if (scrollView != null) {
                // 内容超出可视区域时用 btn_delete1，否则用 btn_delete2
                scrollView.post(() -> {
                    // The post defers this measurement until the scroll view has been laid out,
                    // when the drawing rects have real sizes.
                    Rect scrollBounds = new Rect();
                    scrollView.getDrawingRect(scrollBounds);
                    int dim50 = getResources().getDimensionPixelSize(R.dimen.dp_50);
                    // top is the visible height of the scroll view. With a 1600 px viewport,
                    // content ending at 1500 px and dp_50 resolving to 150 px, 1500 + 150 > 1600
                    // picks btn_delete1; content ending at 1400 px picks btn_delete2.
                    int top = scrollBounds.bottom - scrollBounds.top;
                    Rect contentRect = new Rect();
                    View contentView = findViewById(R.id.content_view_layout);
                    contentView.getDrawingRect(contentRect);
                    if (contentRect.bottom + dim50 > top) {
                        btnDelete = findViewById(R.id.btn_delete1);
                    } else {
                        btnDelete = findViewById(R.id.btn_delete2);
                    }
                    // Only the chosen button is made visible here; the other one keeps its layout
                    // visibility. Both ids lead to delete through onClick.
                    if (btnDelete != null) {
                        btnDelete.setVisibility(View.VISIBLE);
                        btnDelete.setOnTouchListener(TouchUtil.getTouchScaleListener());
                        btnDelete.setOnClickListener(ModifyDeviceActivity.this);
                    }
                });
            }
        }
    }

    /**
     * Shows the area path root first; for example, a device in "Bedroom" whose parent is "Floor 2"
     * shows "Floor 2/Bedroom". The loop climbs parent ids until an area has no parent. If any
     * lookup in the chain returns null, areaDTO ends as null and the area is treated as unset:
     * mCurrentAreaId is reset to "" and "无" is shown.
     */
    private void initAreaView(String areaId) {
        IotAreaDTO areaDTO = BaseApplication.sqHelper.getAreaQuickly(areaId);
        List<String> areaNames = new ArrayList<>();
        if (areaDTO != null) {
            areaNames.add(areaDTO.getName());
        }
        while (areaDTO != null && !StringUtil.isEmpty(areaDTO.getParentId())) {
            areaDTO = BaseApplication.sqHelper.getAreaQuickly(areaDTO.getParentId());
            if (areaDTO != null) {
                areaNames.add(0, areaDTO.getName());
            }
        }
        if (areaDTO != null) {
            etArea.setText(StringUtil.join("/", areaNames));
        } else {
            mCurrentAreaId = "";
            etArea.setText("无");
        }
    }

    /**
     * Rebuilds mSpinnerList from labels with the current label moved to index 0 and the others
     * kept in stored order. The list object is cleared and refilled in place rather than replaced.
     */
    private void initLabelSpinnerList() {
        if (mSpinnerList == null) {
            mSpinnerList = new ArrayList<>();
        }
        mSpinnerList.clear();
        SpinnerBean noneSelectBean = null;
        if (labels == null) {
            labels = new ArrayList<>();
            // Labels are fetched only on the first call; later rebuilds reuse the cached list.
            List<IotLabel> deviceLabels = BaseApplication.sqHelper.getLabelBySnCode(mDevice.getSnCode());
            labels.addAll(deviceLabels);
            IotLabel iotLabel = new IotLabel();
            // Choosing this entry sets mCurrentLabelId to "", which confirm treats as no label.
            iotLabel.setId("");
            iotLabel.setName("无");
            labels.add(iotLabel);
        }
        for (int i = 0; i < labels.size(); i++) {
            IotLabel iotLabel = labels.get(i);
            SpinnerBean spinnerBean = new SpinnerBean();
            spinnerBean.setId(iotLabel.getId());
            spinnerBean.setParaName(iotLabel.getName());
            spinnerBean.setParaValue(iotLabel.realId());
            // The matching entry is held back and inserted at index 0 after the loop; if two
            // labels share the id, both are skipped in the loop and only the last one is inserted.
            if (StringUtil.isEqual(iotLabel.getId(), mCurrentLabelId)) {
                noneSelectBean = spinnerBean;
                continue;
            }
            mSpinnerList.add(spinnerBean);
        }
        if (noneSelectBean != null) {
            mSpinnerList.add(0, noneSelectBean);
        }
    }

    /**
     * Linear search by label id; returns null when the list is unset or no entry matches.
     */
    private SpinnerBean getSpinnerBean(String id) {
        if (mSpinnerList != null) {
            for (SpinnerBean bean : mSpinnerList) {
                if (StringUtil.isEqual(bean.getId(), id)) {
                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * Fills the three picker levels from the areas whose serial code equals the device's, and
     * works out the wheel positions of the device's current area.
     */
    private void initPickerOptionData() {
        options1Items.clear();
        options2Items.clear();
        options3Items.clear();

        List<IotAreaDTO> areaList = BaseApplication.sqHelper.getAreas();
        List<IotAreaDTO> areaDTOS = new ArrayList<>();
        if (areaList != null) {
            for (IotAreaDTO areaDTO : areaList) {
                if (StringUtil.isEqual(areaDTO.getSnCode(), mDevice.getSnCode())) {
                    areaDTOS.add(areaDTO);
                }
            }
        }

        // selectedIds collects the current area's chain root first, so ids[0], ids[1] and ids[2]
        // are the ids to match at levels one, two and three.
        IotAreaDTO selectedArea = BaseApplication.sqHelper.getAreaQuickly(mDevice.getAreaId());
        List<String> selectedIds = new ArrayList<>();
        if (selectedArea != null) {
            selectedIds.add(0, selectedArea.getId());
            while (selectedArea != null && !StringUtil.isEmpty(selectedArea.getParentId())) {
                selectedArea = BaseApplication.sqHelper.getAreaQuickly(selectedArea.getParentId());
                if (selectedArea != null) {
                    selectedIds.add(0, selectedArea.getId());
                }
            }
        }
        // ids has at least three slots, so reading ids[1] and ids[2] stays in range for an area
        // with fewer levels.
        String[] ids = new String[Math.max(selectedIds.size(), 3)];
        Arrays.fill(ids, "");
        selectedIds.toArray(ids);

        int p1 = 0, p2 = 0, p3 = 0;
        for (int i = 0; i < areaDTOS.size(); i++) {
            IotAreaDTO area1 = areaDTOS.get(i);
            String areaId = area1.getId();
            String areaName = area1.getName();
            // An area whose id contains "others" is shown as "无" with id "", so picking it clears
            // the area.
            if (areaId != null && areaId.contains("others")) {
                areaName = "无";
                areaId = "";
            }
            options1Items.add(new PickerViewBean(areaId, areaName));
            if (StringUtil.isEqual(areaId, ids[0])) {
                p1 = i;
            }
            List<IotAreaDTO> secondaryLevel = area1.getChildren();
            List<PickerViewBean> second = new ArrayList<>();
            // Index 0 of each second-level list and each third-level list is a blank entry, which
            // is why the match positions below are j + 1 and k + 1.
            second.add(new PickerViewBean("", ""));
            List<List<PickerViewBean>> third = new ArrayList<>();
            List<PickerViewBean> emptyList = new ArrayList<>();
            third.add(emptyList);
            options2Items.add(second);
            options3Items.add(third);
            // pickerCount rises to the deepest level that has real entries: 1 when any root area
            // exists, 2 when some root has children, 3 when some child has children.
            if (pickerCount < 1) {
                pickerCount = 1;
            }
            emptyList.add(new PickerViewBean("", ""));
            if (secondaryLevel == null || secondaryLevel.isEmpty()) {
                continue;
            }
            if (pickerCount < 2) {
                pickerCount = 2;
            }
            for (int j = 0; j < secondaryLevel.size(); j++) {
                IotAreaDTO area2 = secondaryLevel.get(j);
                second.add(new PickerViewBean(area2.getId(), area2.getName()));
                if (StringUtil.isEqual(area2.getId(), ids[1])) {
                    // The offset skips the blank entry; for example, a match at the second real
                    // child (j = 1) gives p2 = 2.
                    p2 = j + 1;
                }
                List<PickerViewBean> data = new ArrayList<>();
                third.add(data);
                data.add(new PickerViewBean("", ""));
                List<IotAreaDTO> thirdLevel = area2.getChildren();
                if (thirdLevel == null) {
                    continue;
                }
                if (thirdLevel.isEmpty()) {
                    continue;
                }
                if (pickerCount < 3) {
                    pickerCount = 3;
                }
                for (int k = 0; k < thirdLevel.size(); k++) {
                    IotAreaDTO area3 = thirdLevel.get(k);
                    data.add(new PickerViewBean(area3.getId(), area3.getName()));
                    if (StringUtil.isEqual(area3.getId(), ids[2])) {
                        p3 = k + 1;
                    }
                }
            }
        }
        // At most one of these branches runs, matching the wheel count to the data depth; with
        // pickerCount 0 the picker gets no data.
        if (pickerCount == 1) {
            pvOptions.setPicker(options1Items);
            pvOptions.setSelectOptions(p1);
        }
        if (pickerCount == 2) {
            pvOptions.setPicker(options1Items, options2Items);
            pvOptions.setSelectOptions(p1, p2);
        }
        if (pickerCount == 3) {
            pvOptions.setPicker(options1Items, options2Items, options3Items);
            pvOptions.setSelectOptions(p1, p2, p3);
        }
    }

    /**
     * Builds the area picker and then fills it; initPickerOptionData calls pvOptions.setPicker, so
     * it must run after build().
     */
    private void intiPickerView() {
        pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                try {
                    // Picks the deepest non-blank id. For example, with three wheels at root 0,
                    // child 2 and third level 0 (the blank), the third-level id is "", so the id
                    // at options2Items[0][2] is used; choosing the blank child as well falls back
                    // to the root's id.
                    mCurrentAreaId = "";
                    if (pickerCount == 3) {
                        mCurrentAreaId = options3Items.get(options1).get(options2).get(options3).getId();
                    }
                    if (StringUtil.isEmpty(mCurrentAreaId) && pickerCount >= 2) {
                        mCurrentAreaId = options2Items.get(options1).get(options2).getId();
                    }
                    if (StringUtil.isEmpty(mCurrentAreaId) && pickerCount >= 1) {
                        mCurrentAreaId = options1Items.get(options1).getId();
                    }
                    // Refreshing the text also resets mCurrentAreaId to "" when the chosen area's
                    // parent chain cannot be resolved.
                    initAreaView(mCurrentAreaId);
                } catch (Exception e) {
                    // An index the lists cannot serve ends up here and leaves mCurrentAreaId as
                    // set so far, possibly "".
                    e.printStackTrace();
                }
            }

            @Override
            public void onOptionsSelect(int[] selecteds, View v) {

            }
        }).setTitleText("区域选择")
                .setSubmitText("确定")
                .setCancelText("取消")
                .setSubmitColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.color_primary))
                .setCancelColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.color_grey))
                .setDividerColor(Color.parseColor("#BBBBBB"))
                .setBgColor(Color.parseColor("#F5F5F5"))
                .setLineSpacingMultiplier(1.8f)
                .setTextColorCenter(Color.parseColor("#333333"))
                .isCenterLabel(true)
                .setLabels("", "", "")
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {

                    }

                    @Override
                    public void onOptionsSelectChanged(int[] selecteds) {

                    }
                })
                .build();

        initPickerOptionData();
    }

    private void initListener() {
        ivBtn.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        // bottomRadioDialogUtil exists only when initView ran with a device; without one, the
        // label field gets no item listener.
        if (bottomRadioDialogUtil != null && mSpinnerList != null) {
            bottomRadioDialogUtil.setOnSpinnerItemClickListener(position -> {
                // position indexes the list as it was shown. The list is rebuilt right after, so
                // the new label sits at index 0 for the next popup.
                mCurrentLabelId = mSpinnerList.get(position).getId();
                SpinnerBean selectedBean = getSpinnerBean(mCurrentLabelId);
                if (selectedBean != null) {
                    etLabel.setText(selectedBean.getParaName());
                }
                initLabelSpinnerList();
            });
        }

        // The area and label fields work as buttons: a tap closes the keyboard and opens the
        // picker or the bottom dialog.
        setCanNotEditAndClick(etArea, v -> {
            closeKeyboard();
            if (pvOptions != null) {
                pvOptions.show();
            }
        });

        setCanNotEditAndClick(etLabel, v -> {
            closeKeyboard();
            if (bottomRadioDialogUtil != null) {
                bottomRadioDialogUtil.popupListDialog(mSpinnerList);
                // Index 0 is marked again because the current label sits first whenever it is in
                // the list.
                SpinnerBean selectedBean = getSpinnerBean(mCurrentLabelId);
                if (selectedBean != null) {
                    bottomRadioDialogUtil.setSelectedIndexAndText(0);
                }
            }
        });
    }

    /**
     * Turning off both focus modes stops the EditText from taking focus or raising the keyboard,
     * so a tap goes straight to the click listener.
     */
    private void setCanNotEditAndClick(EditText editText, View.OnClickListener clickListener) {
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(clickListener);
    }

    /**
     * 下发设备变更信息
     */
    private void confirm() {
        // The checks run in order: a logged-in user, a loaded device, then a non-empty name. A
        // missing user also triggers sendLogout with the bad-token message.
        closeKeyboard();
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        if (userInfo == null) {
            ToastUtil.showShort("未登录");
            SqliteHelper.getInstance().sendLogout(HttpUtil.Result.ErrCodeBadToken.getMessage());
            return;
        }
        if (mDevice == null) {
            return;
        }
        String deviceName = etDeviceName.getText().toString();
        if (StringUtil.isEmpty(deviceName)) {
            ToastUtil.showShort("设备名称不能为空");
            return;
        }

        JSONObject obj = new JSONObject();
        obj.put("id", mDevice.realId());
        obj.put("name", deviceName);
        if (!StringUtil.isEmpty(mCurrentAreaId)) {
            // Only the part before the first '|' is sent; for example, "a12|b" sends "a12". An
            // empty id leaves the key out.
            obj.put("areaId", mCurrentAreaId.split("\\|")[0]);
        }
        if (!StringUtil.isEmpty(mCurrentLabelId)) {
            obj.put("labelId", mCurrentLabelId.split("\\|")[0]);
        }
        // Key rows go under "nameMap" for ZIGBEE devices and channel rows under "groupingMap"
        // otherwise, keyed by each row's tag; empty rows are skipped, and a map that ends up empty
        // is not sent.
        if (!editTexts.isEmpty()) {
            if ("ZIGBEE".equals(mDevice.getModularTypeId())) {
                JSONObject namesMap = new JSONObject();
                for (EditText editText : editTexts) {
                    String textStr = editText.getText().toString();
                    if (!StringUtil.isEmpty(textStr)) {
                        namesMap.put((String) editText.getTag(), textStr);
                    }
                }
                if (!namesMap.isEmpty()) {
                    obj.put("nameMap", namesMap);
                }
            } else {
                JSONObject groupingMaps = new JSONObject();
                for (EditText editText : editTexts) {
                    String textStr = editText.getText().toString();
                    if (!StringUtil.isEmpty(textStr)) {
                        groupingMaps.put((String) editText.getTag(), textStr);
                    }
                }
                if (!groupingMaps.isEmpty()) {
                    obj.put("groupingMap", groupingMaps);
                }
            }
        }
        // The sign is computed over the fields gathered so far together with mDevice.getSnCode(),
        // and is added last so it is not part of its own input.
        String sign = SignUtil.getSign(obj, mDevice.getSnCode());
        obj.put("sign", sign);

        // Nothing is published when the MQTT service is absent or disconnected; the user sees the
        // no-network message instead.
        if (BaseMqService.service == null || !BaseMqService.service.isConnected()) {
            ToastUtil.showShort(HttpUtil.Result.ErrCodeNoNetwork.getMessage());
            return;
        }
        // The topic ends with the user's home id and the device's serial code.
        String topic = "sys/fya/iot/system/device/up/" + userInfo.getHomeId() + "/" + mDevice.getSnCode();
        BaseMqService.service.publish(topic, obj.toJSONString());

        // No reply is read here. If isFinishing() is still false 3000 ms after publishing, the
        // no-network message is shown; a device-info update for this device reaching the receiver
        // calls back() before then.
        new Handler().postDelayed(() -> {
            if (!isFinishing()) {
                ToastUtil.showShort(HttpUtil.Result.ErrCodeNoNetwork.getMessage());
            }
        }, 3000L);
    }

    /**
     * Asks for confirmation, then sends a delete task whose payload has the form {"id": userId,
     * "gateway": {serialCode: {"deviceIds": [deviceRealId]}}}.
     */
    private void delete() {
        showDialog(createDialogBuilder()
                .setTitle("删除设备")
                .setMessage("\r\n" + "确定删除「" + mDevice.getName() + "」吗？")
                .addAction("取消", (qmuiDialog, index) -> qmuiDialog.dismiss())
                .addAction("确定", (qmuiDialog, index) -> {
                    qmuiDialog.dismiss();
                    JSONObject obj = new JSONObject();
                    JSONObject gateway = new JSONObject();
                    obj.put(mDevice.getSnCode(), gateway);
                    JSONArray devices = new JSONArray();
                    gateway.put("deviceIds", devices);
                    devices.add(mDevice.realId());

                    JSONObject obj2 = new JSONObject();
                    obj2.put("id", BaseApplication.sqHelper.getUserInfo().getId());
                    obj2.put("gateway", obj);

                    new TaskMember("task_delete", obj2, new TaskMember.Callback() {
                        @Override
                        public void onQueryFinish(boolean isSuccess, List<MemberInfo> memberInfos) {
                        }

                        @Override
                        public void onDeleteFinish(boolean isSuccess) {
                            if (isSuccess) {
                                Intent allRefresh = new Intent("android.data.all.refresh.action");
                                // A successful delete broadcasts the full refresh that this
                                // activity's own receiver handles, which closes the page once the
                                // device can no longer be found.
                                sendBroadcast(allRefresh);
                            }
                        }
                    }).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR, new Void[0]);
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the null check and reset keep a second call
        // from unregistering twice.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Both delete buttons lead to delete, though initView makes only one of them visible.
        switch (view.getId()) {
            case R.id.iv_back:
                back();
                break;
            case R.id.iv_confirm:
                confirm();
                break;
            case R.id.btn_delete1:
            case R.id.btn_delete2:
                delete();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 输入法完成或回车时收起键盘
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            closeKeyboard();
            // IME_ACTION_UNSPECIFIED also covers a plain Enter key; returning true consumes the
            // action so no further handling follows.
            return true;
        }
        return false;
    }

    /**
     * Set in onCreate and cleared in onDestroy after unregistering.
     */
    private BroadcastReceiver broadcastReceiver;

    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A device-info update whose "id" equals this device's id means the device was
            // changed, so the page closes.
            if ("android.device.info.update.action".equals(action)) {
                String deviceInfoData = intent.getStringExtra("deviceInfo");
                if (!StringUtil.isEmpty(deviceInfoData)) {
                    // The "deviceInfo" extra is parsed as a JSON object and its "id" field is
                    // compared with the loaded device.
                    JSONObject deviceObj = JSONObject.parseObject(deviceInfoData);
                    String deviceId = deviceObj.getString("id");
                    if (mDevice != null && StringUtil.isEqual(mDevice.getId(), deviceId)) {
                        // 当前设备被修改了，退出页面
                        ModifyDeviceActivity.this.back();
                    }
                }
            } else if ("android.data.all.refresh.action".equals(action) && mDevice != null) {
                // On a full refresh the device is looked up again: null means it was deleted and
                // isHide() true means it is no longer visible, and in either case the page closes.
                AppDevice selectedDevice = DeviceImpl.getDeviceQuickly(mDevice.getId());
                boolean deviceHaveNoVisible = selectedDevice == null || selectedDevice.isHide();
                if (deviceHaveNoVisible) {
                    LogUtil.i(TAG, selectedDevice == null ? "设备被删" : "设备没有可见权限");
                    // 当前设备被删了或没有可见权限，退出页面
                    ModifyDeviceActivity.this.back();
                }
            }
        }
    }

}
