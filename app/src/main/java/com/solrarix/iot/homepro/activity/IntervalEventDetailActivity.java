/*
 * Lets the user create or edit a timed event for a device, a control group or a scene. onCreate
 * reads the source, source id and SN code, looks up the device, registers a receiver, builds the
 * dialogs and pickers, and calls changeTo. changeTo fills the panel from the static edit DTO, or
 * from the device's default event bean when adding. The user picks a frequency, a time, and
 * property or service-group values; multi-column pickers turn these into mResultEventDeviceBean.
 * Confirm builds an IntervalEventDTO, rejects a duplicate time, and runs TaskIntervalEvent; the
 * receiver then clears the busy flag and closes the screen on an "update" reply.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.ExtendOptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.ExtendOptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerRelativeView;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.EventDeviceBean;
import com.solrarix.appcore.entity.IntervalEventDTO;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.PropertyEnumItem;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.entity.ServiceGroupInfo;
import com.solrarix.appcore.task.TaskIntervalEvent;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.SignUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.entity.PickerViewBean;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.util.BeanUtil;
import com.solrarix.spinnerview.views.spinner.util.BottomMultiDialogUtil;
import com.solrarix.spinnerview.views.spinner.util.BottomRadioDialogUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class IntervalEventDetailActivity extends BaseActivity {
    public static final String TAG = IntervalEventDetailActivity.class.getSimpleName();
    /**
     * Unit labels shown beside each property picker column. Slot 0 is blank when a power-state
     * column is present. The array is allocated once, from the column count of the first build,
     * and reused afterwards.
     */
    String[] labels;
    // 当前设备或分组的定时事件控制属性分组参数id
    String mCurrentEventServiceGroupId;
    /**
     * Copied from mDevice.powerStateTag() in changeTo, and forced to 0 when the device has neither
     * a bound power-state group nor a bound power-state property. The picker code reads 1 as
     * "power state is the first property" and 2 as "power state is the first service group"; both
     * shift column indexes by one.
     */
    int powerStateTag;
    /**
     * Set just before TaskIntervalEvent is started and cleared by the receiver when the
     * add-or-edit reply arrives. While it is set, further confirm taps are ignored.
     */
    boolean bInRequest;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Format of mExecuteTimeStr for one-off events. Repeating events store only "HH:mm".
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm";
    /**
     * Pseudo group id used for the double-status proportion curtain, so that
     * initCommonSerPickerOptionData does not create or trim a real group entry for it.
     */
    private static final String SERVICE_GROUP_ALL = "groupAll";
    /**
     * Static so that setEditIntervalEventDTO can fill it before an instance exists. onCreate then
     * overwrites it from the intent extras. The code compares it with DEVICE, CONTROL, SCENE and
     * ZIGBEE.
     */
    private static String mSource;
    private static String mSourceId;
    private static String mSnCode;
    private ImageView ivCancelBtn;
    private TextView tvTitle;
    private ImageView ivConfirmBtn;
    private TextView tvPreTime;
    private TextView mTargetName;
    private EditText mNameEditTextView;
    private View mSelectPropertyLayout;
    private View mIntervalLayout;
    private TextView mIntervalTv;
    private View mExecuteTimeFillLayout;
    private View mExecuteTimeLayout;
    private TextView mSelectPropertiesTv;
    /**
     * Event being edited; null means add mode. It is static, so it must be set before the activity
     * starts for changeTo to see it, and onDestroy clears it.
     */
    private static IntervalEventDTO mEditIntervalEventDTO;
    /**
     * Recreated by every initExecuteTimePicker call and attached to whichever layout matches the
     * current frequency.
     */
    private TimePickerRelativeView pvCustomExecuteTime;
    /**
     * Last date reported by the time picker. While it is null, resetByFrequency seeds the picker
     * and mExecuteTimeStr from the edited event or from the current time.
     */
    private Date mSelectDate;
    private ArrayList<SpinnerBean> mSpinnerIntervalList;
    private ArrayList<SpinnerBean> mSpinnerWeekdayList;
    private ArrayList<SpinnerBean> mSpinnerProServiceList;
    private final List<String> mWeekdaySelectedValueList = new ArrayList<>();
    private BottomMultiDialogUtil spinnerViewWeekdayMultDialog;
    private BottomRadioDialogUtil bottomIntervalRadioDialogUtil; // 默认一次
    private BottomRadioDialogUtil bottomPerServiceRadioDialogUtil;
    private int mTempIndex; // (定时事件)选项\属性列表临时新选中索引值
    /**
     * Index into mSpinnerProServiceList. Entry 0 is the property chooser, and later entries are
     * service groups.
     */
    private int mCurrentProService; // (定时事件)选项\属性列表当前确定选中索引值
    /**
     * Holds a "yyyy-MM-dd HH:mm" string for ONCE and "HH:mm" otherwise. getCron uses it, and for
     * ONCE the confirm handler also parses the year from it.
     */
    private String mExecuteTimeStr;
    /**
     * Takes the values ONCE, D or W from the interval JSON. It stays null until the first
     * resetByFrequency call.
     */
    private String mFrequency; // 重复周期频率
    /**
     * Working event model that the pickers are built from. The power-state group or property may
     * be inserted at index 0 of its list during picker setup.
     */
    EventDeviceBean mEventDeviceBean;
    /**
     * Rebuilt from the live wheel positions by selectProperty or selectService. While it is null,
     * confirm skips the device-selection check entirely, which is the scene case.
     */
    EventDeviceBean mResultEventDeviceBean;
    AppDevice mDevice;
    private ExtendOptionsPickerView<PickerViewBean> serPvOptions;
    ExtendOptionsPickerView<PickerViewBean> proPvOptions;
    List<String> proNames;
    List<String> serNames;
    // 选项1
    List<PickerViewBean> options1Items;
    /**
     * First column of the linked two-level service picker, holding the power-state values.
     */
    List<PickerViewBean> serOptions1Items;
    // 选项2
    List<List<PickerViewBean>> serOptions2Items;
    /**
     * One list of rows per property picker column. Index 0 is the power-state column when
     * powerStateTag is not 0.
     */
    List<List<PickerViewBean>> proOptionsItems = new ArrayList<>();
    // 三级联动效果
    private final List<List<PickerViewBean>> serOptionsItems = new ArrayList<>();
    // 可以记住上次的选中结果
    int[] selectProOptions, confirmSelectProOptions, selectSerOptions, confirmSelectSerOptions;

    /**
     * Tags placed on the power-state on/off rows so the pickers can tell when the user toggles
     * between on and off.
     */
    private static final Integer POWER_STATE_ON_TAG = 1;
    private static final Integer POWER_STATE_OFF_TAG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interval_event_detail);
        Bundle extras = getIntent().getExtras();
        // The extras are read without a null check, and these values replace whatever
        // setEditIntervalEventDTO stored in the static fields.
        mSource = extras.getString("source");
        mSourceId = extras.getString("sourceId");
        mSnCode = extras.getString("snCode");
        mCurrentProService = 0;

        // DeviceImpl looks devices up by the key "sourceId|snCode". changeTo builds the same key
        // again.
        String strId = mSourceId + "|" + mSnCode;
        if ("DEVICE".equals(mSource)) {
            mDevice = DeviceImpl.getDeviceQuickly(strId);
        } else if ("CONTROL".equals(mSource)) {
            mDevice = DeviceImpl.getControlDeviceQuickly(strId);
        }
        // Listens for the result broadcast of TaskIntervalEvent. Registering it as not exported
        // keeps other apps from delivering the action. onDestroy unregisters it.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.interval.event.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The order matters. initView creates the dialogs and pickers that initDatas fills;
        // initListener reads mSpinnerProServiceList, which initDatas sets; changeTo needs all of
        // them in place.
        initView();
        initDatas();
        initListener();
        changeTo();
    }

    private void initView() {
        // 初始化Toolbar并设置
        Toolbar toolbar = findViewById(R.id.toolbar);
        ivCancelBtn = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.toolbar_title);
        ivConfirmBtn = findViewById(R.id.iv_confirm);
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(this, toolbar);
        tvPreTime = findViewById(R.id.tv_pre_time);
        mTargetName = findViewById(R.id.tv_target_name);
        mExecuteTimeFillLayout = findViewById(R.id.execute_time_fill_layout);
        mExecuteTimeLayout = findViewById(R.id.execute_time_layout);
        mIntervalLayout = findViewById(R.id.interval_layout);
        mSelectPropertyLayout = findViewById(R.id.select_property_layout);
        mIntervalTv = findViewById(R.id.tv_interval);
        mNameEditTextView = findViewById(R.id.event_name);
        mSelectPropertiesTv = findViewById(R.id.select_property);
        // The interval dialog is always created. The service chooser and the service picker exist
        // only for DEVICE and CONTROL sources, so later code must null-check them for scenes.
        bottomIntervalRadioDialogUtil = new BottomRadioDialogUtil(this, null);
        if ("DEVICE".equals(mSource) || "CONTROL".equals(mSource)) {
            bottomPerServiceRadioDialogUtil = new BottomRadioDialogUtil(this, null);
            initSerPickerView();
        }
        // The weekday rows are supplied later by setData in initDatas, which runs after this
        // method.
        spinnerViewWeekdayMultDialog = new BottomMultiDialogUtil(this, mSpinnerWeekdayList, getResources().getString(R.string.repeat_intervel));

        // DONE and unspecified IME actions close the keyboard and consume the event. Any other
        // action is left to the default handling.
        mNameEditTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                closeKeyboard();
                return true;
            }
            return false;
        });

        // The property picker is built for every source, because the select-property row falls
        // back to it when there is no service chooser.
        initProPickerView();
    }

    private void initDatas() {
        mSpinnerIntervalList = new ArrayList<>();
        try {
            // resetByFrequency takes the ONCE label from index 0 and the D label from index 1, so
            // the order of entries in this asset matters. If parsing throws, the empty list
            // created above stays in place.
            mSpinnerIntervalList = BeanUtil.parseJsonArray(this, "spinners_simple_interval.json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSpinnerIntervalList != null && mSpinnerIntervalList.size() > 0) {
            bottomIntervalRadioDialogUtil.setData(mSpinnerIntervalList);
            bottomIntervalRadioDialogUtil.setSelectedIndexAndText(0);
        }

        // Builds the property/service chooser. Entry "0" opens the property picker, and each other
        // entry is a service group that has services, excluding the group bound to power state.
        if ("DEVICE".equals(mSource) || "CONTROL".equals(mSource)) {
            if (mDevice != null) {
                LinkedHashMap<String, AppProductServiceGroup> linkedHashMap = mDevice.getProductServiceGroups();
                AppProductServiceGroup appProductServiceGroup = mDevice.getBindPowerStateServiceGroup();
                int powerStateSize = 0;
                if (appProductServiceGroup != null) { // 分组存在真正的开关状态属性
                    ++powerStateSize;
                }
                // Requires at least one group besides the power-state group. Example: three groups
                // with one bound gives 3 - 1 = 2, so the list is built. A single bound group gives
                // 0, so mSpinnerProServiceList stays null and tapping the row opens the property
                // picker directly.
                if (linkedHashMap != null && linkedHashMap.size() - powerStateSize > 0) { // 分组数+绑定的开关状态属性
                    mSpinnerProServiceList = new ArrayList<>();
                    // 属性选项
                    SpinnerBean spinnerBean = new SpinnerBean();
                    spinnerBean.setParaName("属性");
                    spinnerBean.setParaValue("0");
                    spinnerBean.setSelectedState(false);
                    mSpinnerProServiceList.add(spinnerBean);
                    // Key order follows the LinkedHashMap's insertion order, so the chooser lists
                    // the groups in the device's own order.
                    Object[] keys = linkedHashMap.keySet().toArray();
                    for (int i = 0; i < linkedHashMap.size(); i++) {
                        String serviceGroupId = (String) keys[i];
                        AppProductServiceGroup productServiceGroup = linkedHashMap.get(serviceGroupId);
                        boolean bStatusGroup = false;
                        if (appProductServiceGroup != null && productServiceGroup != null
                                && StringUtil.isEqual(serviceGroupId, appProductServiceGroup.getId())) {
                            bStatusGroup = true;
                        }
                        if (!bStatusGroup) {
                            if (productServiceGroup != null && productServiceGroup.getProductServices() != null && productServiceGroup.getProductServices().size() > 0) {
                                spinnerBean = new SpinnerBean();
                                spinnerBean.setParaName(productServiceGroup.getGroupName());
                                spinnerBean.setParaValue(productServiceGroup.getId());
                                spinnerBean.setSelectedState(false);
                                mSpinnerProServiceList.add(spinnerBean);
                                if ("doubleStatusProportionCurtain".equals(mDevice.getProductClass())) { // 双状态比例窗帘-只显示全部服务组
                                    break;
                                }
                            }
                        }
                    }
                    // Starts on entry 0, the property chooser, because mCurrentProService was
                    // reset in onCreate.
                    bottomPerServiceRadioDialogUtil.setData(mSpinnerProServiceList);
                    bottomPerServiceRadioDialogUtil.setSelectedIndexAndText(mCurrentProService);
                }
            }
        }

        mSpinnerWeekdayList = new ArrayList<>();
        try {
            mSpinnerWeekdayList = BeanUtil.parseJsonArray(this, "spinners_weekday.json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSpinnerWeekdayList != null && mSpinnerWeekdayList.size() > 0) {
            spinnerViewWeekdayMultDialog.setData(mSpinnerWeekdayList);
            // One false per weekday row, so that no day is ticked when a new event is added.
            ArrayList<Boolean> morningSelected = new ArrayList<>();
            for (int i = 0; i < mSpinnerWeekdayList.size(); i++) {
                morningSelected.add(false);
            }
            spinnerViewWeekdayMultDialog.setSelectedIndexAndText(morningSelected);
        }
    }

    private void initListener() {
        // Reopens the interval dialog with the current frequency highlighted. A null or unknown
        // frequency maps to index 0.
        mIntervalLayout.setOnClickListener(v -> {
            closeKeyboard();

            // 默认一次
            bottomIntervalRadioDialogUtil.setSelectedIndexAndText(getIndexOfFrequency(mFrequency));
            bottomIntervalRadioDialogUtil.popupListDialog();
        });
        // 列表-选项选中监听
        bottomIntervalRadioDialogUtil.setOnSpinnerItemClickListener((tempIndex) -> {
            String frequency = mSpinnerIntervalList.get(tempIndex).getParaValue();
            if ("W".equals(frequency)) {
                spinnerViewWeekdayMultDialog.popupListDialog();
            } else {
                resetByFrequency(frequency);
            }
        });
        if (bottomPerServiceRadioDialogUtil != null && mSpinnerProServiceList != null) {
            // The index is kept in mTempIndex and committed only when the user submits a picker or
            // when resetByFrequency runs. Entry "0" opens the property picker; any other entry
            // opens the service picker for that group id.
            bottomPerServiceRadioDialogUtil.setOnSpinnerItemClickListener((tempIndex) -> {
                String serviceGroupId = mSpinnerProServiceList.get(tempIndex).getParaValue();
                mTempIndex = tempIndex; // 先记住新选中的，再看用户是否点击确定，确定时再设为当前确定选中
                if ("0".equals(serviceGroupId)) {
                    initProPickerOptionData();
                    proPvOptions.show();
                } else {
                    if (serPvOptions != null) {
                        initSerPickerOptionData(serviceGroupId);
                        serPvOptions.show();
                    }
                }
            });
        }
        // Collects the values of the ticked days and derives the frequency from the count.
        // Example: no days gives ONCE, all seven give D, and Monday plus Wednesday give W with two
        // stored values.
        spinnerViewWeekdayMultDialog.setOnSpinnerConfirmClickListener((selectedList) -> {
            mWeekdaySelectedValueList.clear();
            for (int i = 0; i < selectedList.size(); i++) {
                boolean b = selectedList.get(i);
                if (b) {
                    mWeekdaySelectedValueList.add(mSpinnerWeekdayList.get(i).getParaValue());
                }
            }
            if (mWeekdaySelectedValueList.size() == 0) {
                resetByFrequency("ONCE");
            } else if (mWeekdaySelectedValueList.size() == 7) {
                resetByFrequency("D");
            } else {
                resetByFrequency("W");
            }
        });

        // Shows the chooser, with the last confirmed entry highlighted, when there is one.
        // Otherwise the property picker opens directly.
        mSelectPropertyLayout.setOnClickListener(v -> {
            closeKeyboard();
            if (bottomPerServiceRadioDialogUtil != null && mSpinnerProServiceList != null) {
                bottomPerServiceRadioDialogUtil.setSelectedIndexAndText(mCurrentProService);
                bottomPerServiceRadioDialogUtil.popupListDialog();
            } else {
                initProPickerOptionData();
                proPvOptions.show();
            }
        });
        ivCancelBtn.setOnClickListener(v -> {
            if (!isFinishing()) {
                AppActivityManager.finishActivity(IntervalEventDetailActivity.this);
            }
        });
        ivConfirmBtn.setOnClickListener(v -> {
            closeKeyboard();
            if (bInRequest || isFinishing()) {
                return;
            }
            String name = mNameEditTextView.getText().toString();
            IntervalEventDTO db = new IntervalEventDTO();
            db.setSource(mSource);
            db.setSourceId(mSourceId);
            db.setSnCode(mSnCode);
            // In edit mode the id and content are carried over, so the task updates the existing
            // event instead of adding a new one.
            if (mEditIntervalEventDTO != null) { // 编辑操作
                db.setId(mEditIntervalEventDTO.getId());
                db.setContent(mEditIntervalEventDTO.getContent());
            }
            db.setName(name);
            db.setFrequency(mFrequency);
            // Asks the time picker to report its current wheel value through its select callback.
            // That refreshes mSelectDate and mExecuteTimeStr before the cron is built.
            pvCustomExecuteTime.returnData();

            // A weekly event needs at least one chosen day.
            if ("W".equals(mFrequency)) { // 每周时间
                if (mWeekdaySelectedValueList.size() == 0) {
                    ToastUtil.showShort("请选择星期");
                    return;
                }
            } else if ("ONCE".equals(mFrequency)) { // 设置年
                Calendar calendar = StringUtil.getDateFrom(mExecuteTimeStr, PATTERN);
                if (calendar != null) {
                    db.setYear(calendar.get(Calendar.YEAR));
                }
            }
            // The cron is built from mExecuteTimeStr, mFrequency and the chosen weekdays.
            db.setCron(getCron());
            // The device-selection check runs only after a picker has produced a result. Scene
            // events never create one, so they skip it.
            if (mResultEventDeviceBean != null) {
                boolean bSelectProperty = false; // 是否选择了设备的属性值
                boolean bSelectServiceGp = false; // 是否选择了设备的服务组参数值
                // Non-ZigBee devices copy the chosen properties and groups into the DTO's JSON.
                // ZigBee devices convert the properties through the product definition into a
                // ZigBee body instead; they have no groups, so the group flag mirrors the property
                // flag. A missing product ends the handler without any message.
                if (!"ZIGBEE".equals(mDevice.getModularTypeId())) {
                    db.initPropertyInfoList(mResultEventDeviceBean.getProperties());
                    db.initServiceGroupInfoList(mResultEventDeviceBean.getGroups());
                    bSelectProperty = db.getProperties() != null && !db.getProperties().isEmpty();
                    bSelectServiceGp = db.getGroups() != null && !db.getGroups().isEmpty();
                } else {
                    IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(mDevice.getProductId());
                    if (iotProductDTO == null) {
                        return;
                    }
                    db.initZigBeePropertyInfoList(iotProductDTO, mResultEventDeviceBean.getProperties());
                    bSelectProperty = db.getZigBeeBody() != null && !db.getZigBeeBody().isEmpty();
                    bSelectServiceGp = bSelectProperty; // zigbee没有设备Grouping(属性分组)信息
                }
                // At least one property or group value must be chosen, or nothing is saved.
                if (!(bSelectProperty || bSelectServiceGp)) {
                    ToastUtil.showShort("请至少选择一个设置选项");
                    return;
                }
            }
            // A match on year, frequency and cron among the stored events of this source counts as
            // a duplicate. In edit mode, a time match is rejected only when the name, groups,
            // properties and ZigBee body are also unchanged. Example: renaming an event while
            // keeping its time saves normally.
            boolean bSame = checkTimeRepeat(db);
            if (bSame && mEditIntervalEventDTO != null) {
                boolean bEdit = StringUtil.isEqual(db.getName(), mEditIntervalEventDTO.getName())
                        && jsonObjRepeat(db.getGroups(), mEditIntervalEventDTO.getGroups())
                        && jsonObjRepeat(db.getProperties(), mEditIntervalEventDTO.getProperties())
                        && jsonObjRepeat(db.getZigBeeBody(), mEditIntervalEventDTO.getZigBeeBody());
                bSame = bEdit;
            }
            if (bSame) { // 检查是否时间重复
                ToastUtil.showShort("不能添加同一时间的任务");
                return;
            }
            // The flag goes up before the asynchronous task starts, so a quick second tap cannot
            // send the request twice.
            bInRequest = true;
            /**
             * @see #broadcastReceiver
             */
            new TaskIntervalEvent(getBaseContext(), "task_add_or_edit", db).execute();
        });
    }

    /**
     * Two null-or-empty objects count as equal. Otherwise each object is signed with
     * SignUtil.getSign and the two signatures are compared, so an empty object and a filled one
     * are compared by their signatures.
     */
    private boolean jsonObjRepeat(JSONObject jsonObject1, JSONObject jsonObject2) {
        if ((jsonObject1 == null || jsonObject1.isEmpty())
                && (jsonObject2 == null || jsonObject2.isEmpty())) {
            return true;
        } else {
            String sign1 = SignUtil.getSign(jsonObject1);
            String sign2 = SignUtil.getSign(jsonObject2);
            return StringUtil.isEqual(sign1, sign2);
        }
    }

    /**
     * Scans the stored events for this source and source id and stops at the first event whose
     * year, frequency and cron all match the candidate.
     */
    private boolean checkTimeRepeat(IntervalEventDTO db) {
        boolean bResult = false;
        List<IntervalEventDTO> intervalEventDTOList = BaseApplication.sqHelper.getIntervalEvents(mSource, mSourceId);
        if (intervalEventDTOList != null) {
            for (int i = 0; i < intervalEventDTOList.size(); i++) {
                IntervalEventDTO temp = intervalEventDTOList.get(i);
                if (temp.getYear() == db.getYear()
                        && StringUtil.isEqual(temp.getFrequency(), db.getFrequency())
                        && StringUtil.isEqual(temp.getCron(), db.getCron())) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }

    /**
     * Rebuilds the result bean's property and group lists from the property picker's live
     * positions. The bean is created once and its lists are cleared on each call, so only the
     * current selection remains.
     */
    private void selectProperty() {
        if (mResultEventDeviceBean == null) {
            mResultEventDeviceBean = new EventDeviceBean();
            mResultEventDeviceBean.setId(mSourceId);
            mResultEventDeviceBean.setProperties(new ArrayList<>());
            mResultEventDeviceBean.setGroups(new ArrayList<>());
        }
        List<PropertyInfo> propertyInfoList = mResultEventDeviceBean.getProperties();
        List<ServiceGroupInfo> serviceGroupInfoList = mResultEventDeviceBean.getGroups();
        propertyInfoList.clear();
        serviceGroupInfoList.clear();

        // When the first column's chosen row carries the OFF tag, only that column is kept. The
        // other columns then hold placeholders and must not be saved.
        PickerViewBean pickerViewBean = proOptionsItems.get(0).get(selectProOptions[0]);
        int size = proOptionsItems.size();
        if (POWER_STATE_OFF_TAG.equals(pickerViewBean.getTag())) { // 情景模式关闭
            size = 1;
        }
        // With powerStateTag 2, column 0 is a service group. The loop therefore starts at 1 and
        // column 0 is added as a ServiceGroupInfo after the loop. With tags 0 and 1, column 0 is a
        // property and the loop includes it.
        int offset = 0;
        if (powerStateTag == 2) {
            offset = 1;
        }
        for (int i = offset; i < selectProOptions.length; i++) {
            if (i >= size) { // 情景模式只有开两个选项，以防脏数据叠加
                break;
            }
            List<PickerViewBean> optionItemsItem = proOptionsItems.get(i);
            // Skips a stale index left from a longer row list, for example after a column was
            // reduced to a single placeholder row.
            if (selectProOptions[i] >= optionItemsItem.size()) {
                continue;
            }
            PickerViewBean selectPickerViewBean = optionItemsItem.get(selectProOptions[i]);
            // Rows with an empty value, such as the blank placeholder or the "无" option, are not
            // written, so those properties are left out of the event.
            if (!StringUtil.isEmpty(selectPickerViewBean.getValue())) {
                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setId(selectPickerViewBean.getId());
                propertyInfo.setIdentifierValue(selectPickerViewBean.getValue());
                propertyInfoList.add(propertyInfo);
            }
        }
        if (offset == 1) {
            List<PickerViewBean> optionItemsItem = proOptionsItems.get(0);
            if (selectProOptions[0] < optionItemsItem.size()) {
                ServiceGroupInfo serviceGroupInfo = new ServiceGroupInfo();
                PickerViewBean selectPickerViewBean = optionItemsItem.get(selectProOptions[0]);
                serviceGroupInfo.setId(selectPickerViewBean.getId());
                serviceGroupInfo.setServiceId(selectPickerViewBean.getValue());
                serviceGroupInfoList.add(serviceGroupInfo);
            }
        }
    }


    /**
     * Mirror of selectProperty for the service picker. Here powerStateTag 1 marks column 0 as the
     * bound power-state property, which is added as a PropertyInfo after the loop.
     */
    private void selectService() {
        if (mResultEventDeviceBean == null) {
            mResultEventDeviceBean = new EventDeviceBean();
            mResultEventDeviceBean.setId(mSourceId);
            mResultEventDeviceBean.setProperties(new ArrayList<>());
            mResultEventDeviceBean.setGroups(new ArrayList<>());
        }
        List<PropertyInfo> propertyInfoList = mResultEventDeviceBean.getProperties();
        List<ServiceGroupInfo> serviceGroupInfoList = mResultEventDeviceBean.getGroups();
        propertyInfoList.clear();
        serviceGroupInfoList.clear();

        PickerViewBean pickerViewBean = serOptionsItems.get(0).get(selectSerOptions[0]);
        int size = serOptionsItems.size();
        // An OFF row in the first column reduces the saved columns to the power-state column
        // alone.
        if (POWER_STATE_OFF_TAG.equals(pickerViewBean.getTag())) {
            size = 1;
        }
        int offset = 0;
        if (powerStateTag == 1) {
            offset = 1;
        }
        for (int i = offset; i < selectSerOptions.length; i++) {
            if (i >= size) {
                break;
            }
            List<PickerViewBean> optionItemsItem = serOptionsItems.get(i);
            if (selectSerOptions[i] >= optionItemsItem.size()) {
                continue;
            }
            PickerViewBean selectPickerViewBean = optionItemsItem.get(selectSerOptions[i]);
            if (!StringUtil.isEmpty(selectPickerViewBean.getValue())) {
                ServiceGroupInfo serviceGroupInfo = new ServiceGroupInfo();
                serviceGroupInfo.setId(selectPickerViewBean.getId());
                serviceGroupInfo.setServiceId(selectPickerViewBean.getValue());
                serviceGroupInfoList.add(serviceGroupInfo);
            }
        }
        if (offset == 1) {
            List<PickerViewBean> optionItemsItem = serOptionsItems.get(0);
            if (selectSerOptions[0] < optionItemsItem.size()) {
                PropertyInfo propertyInfo = new PropertyInfo();
                PickerViewBean selectPickerViewBean = optionItemsItem.get(selectSerOptions[0]);
                propertyInfo.setId(selectPickerViewBean.getId());
                propertyInfo.setIdentifierValue(selectPickerViewBean.getValue());
                propertyInfoList.add(propertyInfo);
            }
        }
    }

    private void initProPickerView() {
        proPvOptions = new ExtendOptionsPickerBuilder<PickerViewBean>(IntervalEventDetailActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int[] options, View v) {
                mCurrentProService = mTempIndex; // 当前确定选中
                selectProperty();
                copyProOptions();
                initPropertiesTextView(false);
            }

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
            }
        })
                .setTitleText("选择属性")
                .setSubmitText("确定")//确定按钮文字
                .setCancelText("取消")//取消按钮文字
                .setCancelColor(ContextCompat.getColor(this, R.color.gray))//取消按钮文字颜色
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_primary))//确定按钮文字颜色
                .setDividerColor(ContextCompat.getColor(this, R.color.color_primary)) //设置分割线的颜色
                .setBgColor(Color.parseColor("#F5F5F5")) //设置滚轮的背景颜色
                .setLineSpacingMultiplier(1.8f) //设置两横线之间的间隔倍数
                .setTextColorCenter(Color.parseColor("#333333")) //设置选中项文字颜色
                .setCyclic(false)//循环滚动
                .isRestoreItem(false)
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                        if (selectProOptions.length > 0) {
                            PickerViewBean pickerViewBean = options1Items.get(options1);
                            PickerViewBean prePickerViewBean = options1Items.get(selectProOptions[0]);
                            selectProOptions[0] = options1;
                            if (POWER_STATE_OFF_TAG.equals(prePickerViewBean.getTag())
                                    && POWER_STATE_ON_TAG.equals(pickerViewBean.getTag())) {
                                proPvOptions.setSelectOptions(selectProOptions[0], selectProOptions[1], selectProOptions[2]);
                            } else if (POWER_STATE_ON_TAG.equals(pickerViewBean.getTag())) {
                                if (selectProOptions.length > 1) {
                                    selectProOptions[1] = options2;
                                }
                                if (selectProOptions.length > 2) {
                                    selectProOptions[2] = options3;
                                }
                            }
                        }
                    }

                    @Override
                    public void onOptionsSelectChanged(int[] options) {
                        if (selectProOptions.length > 0) {
                            PickerViewBean pickerViewBean = proOptionsItems.get(0).get(options[0]);
                            PickerViewBean prePickerViewBean = proOptionsItems.get(0).get(selectProOptions[0]);
                            selectProOptions[0] = options[0];
                            if (POWER_STATE_OFF_TAG.equals(prePickerViewBean.getTag())
                                    && POWER_STATE_ON_TAG.equals(pickerViewBean.getTag())) {
                                recoverProOptions(false, true);
                            } else if (POWER_STATE_ON_TAG.equals(pickerViewBean.getTag()) // 如果选择ON状态，各属性显示最新数据
                                    || powerStateTag == 0) { // 没有绑定开关状态属性
                                for (int i = 0; i < options.length && i < selectProOptions.length; i++) {
                                    selectProOptions[i] = options[i];
                                }
                            } else if (POWER_STATE_ON_TAG.equals(prePickerViewBean.getTag())
                                    && POWER_STATE_OFF_TAG.equals(pickerViewBean.getTag())) {
                                recoverProOptions(false, false);
                            }
                        }
                    }
                })
                .addOnCancelClickListener(v -> {

                })
                .build();
    }

    /**
     * When bInit is true, the confirmed snapshot is copied back into the live positions. The
     * non-power columns are then rebuilt, with real rows when bPowerStateOn is true and with
     * single blank rows otherwise, and the columns, positions and labels are pushed into the
     * picker.
     */
    private void recoverProOptions(boolean bInit, boolean bPowerStateOn) {
        if (bInit) {
            if (confirmSelectProOptions != null) {
                System.arraycopy(confirmSelectProOptions, 0, selectProOptions, 0, confirmSelectProOptions.length);
            }
        }
        // createCommonProOptionsItems changes selectProOptions only while no confirmed snapshot
        // exists. After the first submit, the positions restored above are kept.
        createCommonProOptionsItems(mEventDeviceBean.getProperties(), bPowerStateOn);
        proPvOptions.setNPicker(proOptionsItems, proNames);
        // 设置选择的数据的位置
        proPvOptions.setSelectOptions(selectProOptions);
        proPvOptions.setLabels(labels);
    }

    /**
     * Service-picker counterpart of recoverProOptions. It sets no labels, because service groups
     * have no units.
     */
    private void recoverSerOptions(boolean bInit, boolean bPowerStateOn) {
        if (bInit) {
            if (confirmSelectSerOptions != null) {
                System.arraycopy(confirmSelectSerOptions, 0, selectSerOptions, 0, confirmSelectSerOptions.length);
            }
        }
        createCommonSerOptionsItems(mEventDeviceBean.getGroups(), bPowerStateOn);
        serPvOptions.setNPicker(serOptionsItems, serNames);
        // 设置选择的数据的位置
        serPvOptions.setSelectOptions(selectSerOptions);
    }

    /**
     * The snapshot array is sized from the first live array and reused after that, so both are
     * expected to keep the same length.
     */
    private void copyProOptions() {
        if (selectProOptions == null) {
            return;
        }
        if (confirmSelectProOptions == null) {
            confirmSelectProOptions = new int[selectProOptions.length];
        }
        System.arraycopy(selectProOptions, 0, confirmSelectProOptions, 0, selectProOptions.length);
    }

    /**
     * Builds the picker data, then snapshots the positions and computes the result. That way
     * mResultEventDeviceBean reflects the defaults shown even before the user submits.
     */
    private void initProPickerOptionData() {
        if (mDevice == null) {
            return;
        }
        initCommonProPickerOptionData();
        copyProOptions();
        selectProperty();
    }

    /**
     * On a reopen after a submit, the confirmed positions are restored instead of rebuilt. Columns
     * show real values when there is no power state or when the confirmed first row carries the ON
     * tag.
     */
    private void initCommonProPickerOptionData() {
        if (proOptionsItems.size() > 0
                && confirmSelectProOptions != null && confirmSelectProOptions.length > 0) {
            PickerViewBean pickerViewBean = proOptionsItems.get(0).get(confirmSelectProOptions[0]);
            recoverProOptions(true, powerStateTag == 0 || POWER_STATE_ON_TAG.equals(pickerViewBean.getTag()));
            return;
        }

        String title = "";
        String checkedValue = null; // 当前开关状态属性值
        // A property build forgets any chosen service group, so a later service picker open
        // rebuilds instead of restoring.
        mCurrentEventServiceGroupId = null;
        // 设置第一选项
        EventDeviceBean editDeviceBean = mEventDeviceBean;
        List<PropertyInfo> propertyInfoList = editDeviceBean.getProperties();
        // Without event properties there is nothing to show, and the picker keeps whatever data it
        // had.
        if (propertyInfoList == null || propertyInfoList.size() == 0) {
            return;
        }
        if (mDevice == null) {
            return;
        }

        // The device's current power value. Further down it decides whether the other columns show
        // real values or blanks.
        String mCurrentEventPowerValue = mDevice.getPowerStateValue(true);
        proOptionsItems.clear();
        // When a bound power-state group exists, the event gets an entry for it, created from the
        // device and inserted at index 0 if missing, and that entry's service id becomes the
        // checked value. A bound property is handled the same way in the property list. With
        // neither, the tag is forced to 0.
        AppProductServiceGroup baseBindPowerStateServiceGroup = mDevice.getBindPowerStateServiceGroup();
        if (baseBindPowerStateServiceGroup != null) { // 分组代表开关状态
            ServiceGroupInfo baseTemp = editDeviceBean.getEventDeviceServiceGroup(baseBindPowerStateServiceGroup.getId());
            if (baseTemp == null) {
                baseTemp = mDevice.createEventDeviceServiceGroup(baseBindPowerStateServiceGroup.getId());
                if (baseTemp == null) {
                    return;
                }
                editDeviceBean.addGroup(0, baseTemp);
            }
            title = baseBindPowerStateServiceGroup.getGroupName();
            checkedValue = baseTemp.getServiceId();
            List<PickerViewBean> items = createPickerViewBeansBy(baseBindPowerStateServiceGroup);
            proOptionsItems.add(items);
        } else {
            AppProperty baseBindPowerStateProperty = mDevice.getBindPowerStateProperty();
            if (baseBindPowerStateProperty != null) {
                PropertyInfo baseTemp = editDeviceBean.getEventDevicePropertyValue(baseBindPowerStateProperty.getId());
                if (baseTemp == null) {
                    baseTemp = mDevice.createEventDevicePropertyValue(baseBindPowerStateProperty);
                    if (baseTemp == null) {
                        return;
                    }
                    editDeviceBean.addProperty(0, baseTemp);
                }
                title = baseBindPowerStateProperty.getProductProperty().getName();
                checkedValue = baseTemp.getIdentifierValue();
                List<PickerViewBean> items = createPickerViewBeansBy(baseBindPowerStateProperty, false);
                proOptionsItems.add(items);
            } else {
                powerStateTag = 0;
            }
        }
        // Sets the column count. For tags 0 and 1 it is the property count, since a power property
        // already sits in that list. Tag 2 adds one for the group column. Example: tag 2 with
        // three properties gives four columns.
        int tempSize = 0;
        if (powerStateTag == 0 || powerStateTag == 1) {
            tempSize = propertyInfoList.size();
        } else if (powerStateTag == 2) {
            tempSize = propertyInfoList.size() + 1;
        }
        // 设置选择的默认值
        if (selectProOptions == null) {
            selectProOptions = new int[tempSize];
        }
        if (labels == null) {
            labels = new String[tempSize];
        }
        if (proNames == null) {
            proNames = new ArrayList<>();
        }
        proNames.clear();
        // The power-state column is titled first with a blank label, and its wheel is placed on
        // the row whose value equals the event's checked value.
        if (powerStateTag != 0) {
            proNames.add(title);
            labels[0] = "";

            if (proOptionsItems.size() > 0) {
                List<PickerViewBean> baseOptionsItems = proOptionsItems.get(0);
                for (int i = 0; i < baseOptionsItems.size(); i++) {
                    PickerViewBean pickerViewBean = baseOptionsItems.get(i);
                    if (pickerViewBean.getValue().equals(checkedValue)) {
                        selectProOptions[0] = i;
                        break;
                    }
                }
            }
        }
        // Real values are shown when the device reports no power value, or when the event's power
        // value equals the device's current one. Example: device on and event on gives real rows;
        // device on and event off gives blanks.
        boolean bPowerStateOn = StringUtil.isEmpty(mCurrentEventPowerValue) || StringUtil.isEqual(checkedValue, mCurrentEventPowerValue);
        createCommonProOptionsItems(propertyInfoList, bPowerStateOn);
        // 添加数据
        proPvOptions.setNPicker(proOptionsItems, proNames);
        // 设置选择的默认值
        proPvOptions.setSelectOptions(selectProOptions);
        proPvOptions.setLabels(labels);
        proPvOptions.setTitleText("选择属性");
    }

    /**
     * Tag 1 skips property 0, which is already column 0. Tag 2 shifts every property one column
     * right, past the group column. Example: with tag 2, property 0 lands in column 1.
     */
    private void createCommonProOptionsItems(List<PropertyInfo> propertyInfoList, boolean bPowerStateOn) {
        int offset = 0;
        if (powerStateTag == 1) {
            offset = 1;
        }
        int offset1 = 0;
        if (powerStateTag == 2) {
            offset1 = 1;
        }
        // 设置控制属性的选项
        for (int i = offset; i < propertyInfoList.size(); i++) {
            PropertyInfo propertyInfo = propertyInfoList.get(i);
            AppProperty property = mDevice.getProperty(propertyInfo.getId());
            if (property != null) {
                AppDevicePropertyValues propertyValues = property.getPropertyValues();
                // Units are shown only while real values are shown; the blank columns get an empty
                // label.
                if (propertyValues != null && bPowerStateOn) {
                    labels[i + offset1] = propertyValues.getUnit();
                } else {
                    labels[i + offset1] = "";
                }
                List<PickerViewBean> items = new ArrayList<>();
                if (bPowerStateOn) {
                    // The second argument is true when more than one non-power property exists.
                    // That lets curtain and ZigBee devices offer a "无" row, so a property can be
                    // left out.
                    items.addAll(createPickerViewBeansBy(mDevice.getProperty(propertyInfo.getId()), propertyInfoList.size() - offset > 1));
                } else {
                    items.add(new PickerViewBean("", "", ""));
                }
                String propertyName = property.getDeviceProperty().getName();
                if (StringUtil.isEmpty(propertyName)) {
                    propertyName = property.getProductProperty().getName();
                }
                String grouping = property.getProductProperty().getGrouping();
                String name = mDevice.getGroupingName(grouping) + propertyName;
                // A column is appended the first time and replaced on rebuilds, so the column
                // count stays stable across on/off toggles.
                if (proOptionsItems.size() <= i + offset1) {
                    proOptionsItems.add(items);
                    proNames.add(name);
                } else {
                    proOptionsItems.set(i + offset1, items);
                    proNames.set(i + offset1, name);
                }
                // The wheel is placed on the event's stored value only before the first submit;
                // after that, the snapshot positions are kept.
                if (items.size() > 0 && bPowerStateOn && confirmSelectProOptions == null) {
                    for (int j = 0; j < items.size(); j++) {
                        PickerViewBean pickerViewBean = items.get(j);
                        if (pickerViewBean.getValue().equals(propertyInfo.getIdentifierValue())) {
                            selectProOptions[i + offset1] = j;
                            break;
                        }
                    }
                }
            } else {
                // The log text says "群组" when the device has a control id and "设备" otherwise. A
                // property the device lacks gets no column.
                String groupName = "设备";
                if (!StringUtil.isEmpty(mDevice.getControlId())) {
                    groupName = "群组";
                }
                LogUtil.e(TAG, groupName + mDevice.getName() + "找不到属性id=" + propertyInfo.getId());
            }
        }
    }

    /**
     * Service-group mirror of createCommonProOptionsItems. Tag 2 skips group 0, which is the
     * power-state column, and tag 1 shifts the columns right past the power property column. The
     * boolean flag chooses between real rows and blank placeholders.
     */
    private void createCommonSerOptionsItems(List<ServiceGroupInfo> groups, boolean b) {
        if (groups == null) {
            return;
        }
        int offset = 0;
        if (powerStateTag == 2) {
            offset = 1;
        }
        int offset1 = 0;
        if (powerStateTag == 1) {
            offset1 = 1;
        }
        // 设置控制服务组的选项
        for (int i = offset; i < groups.size(); i++) {
            ServiceGroupInfo serviceGroupInfo = groups.get(i);
            AppProductServiceGroup serviceGroupById = mDevice.getServiceGroupById(serviceGroupInfo.getId());
            if (serviceGroupById != null) {
                List<PickerViewBean> items = new ArrayList<>();
                if (b) {
                    List<PickerViewBean> serviceGroupItems = createPickerViewBeansBy(serviceGroupById);
                    if (serviceGroupItems != null) {
                        items.addAll(serviceGroupItems);
                    }
                } else {
                    items.add(new PickerViewBean("", "", ""));
                }
                String grouping = serviceGroupById.getGrouping();
                String name = mDevice.getGroupingName(grouping) + serviceGroupById.getGroupName();
                if (serOptionsItems.size() <= i + offset1) {
                    serOptionsItems.add(items);
                    serNames.add(name);
                } else {
                    serOptionsItems.set(i + offset1, items);
                    serNames.set(i + offset1, name);
                }
                if (items.size() > 0 && b && confirmSelectSerOptions == null) {
                    for (int j = 0; j < items.size(); j++) {
                        PickerViewBean pickerViewBean = items.get(j);
                        if (pickerViewBean.getValue().equals(serviceGroupInfo.getServiceId())) {
                            selectSerOptions[i + offset1] = j;
                            break;
                        }
                    }
                }
            } else {
                String groupName = "设备";
                if (!StringUtil.isEmpty(mDevice.getControlId())) {
                    groupName = "群组";
                }
                LogUtil.e(TAG, groupName + mDevice.getName() + "找不到服务组id=" + serviceGroupInfo.getId());
            }
        }
    }

    private void initSerPickerView() {
        serPvOptions = new ExtendOptionsPickerBuilder<PickerViewBean>(IntervalEventDetailActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int[] options, View v) {
                mCurrentProService = mTempIndex; // 当前确定选中
                selectService();
                copySerOptions();
                initPropertiesTextView(true);
            }

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
            }
        })
                .setTitleText("选择服务")
                .setSubmitText("确定")//确定按钮文字
                .setCancelText("取消")//取消按钮文字
                .setCancelColor(ContextCompat.getColor(this, R.color.gray))//取消按钮文字颜色
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_primary))//确定按钮文字颜色
                .setDividerColor(ContextCompat.getColor(this, R.color.color_primary)) //设置分割线的颜色
                .setBgColor(Color.parseColor("#F5F5F5")) //设置滚轮的背景颜色
                .setLineSpacingMultiplier(1.8f) //设置两横线之间的间隔倍数
                .setTextColorCenter(Color.parseColor("#333333")) //设置选中项文字颜色
                .setCyclic(false)//循环滚动
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                        PickerViewBean pickerViewBean = serOptions1Items.get(options1);
                        if (selectSerOptions.length > 0) {
                            PickerViewBean prePickerViewBean = serOptions1Items.get(selectSerOptions[0]);
                            selectSerOptions[0] = options1;
                            if (POWER_STATE_OFF_TAG.equals(prePickerViewBean.getTag())
                                    && POWER_STATE_ON_TAG.equals(pickerViewBean.getTag())) {
                                serPvOptions.setSelectOptions(selectSerOptions[0], selectSerOptions[1], selectSerOptions[2]);
                            } else if (POWER_STATE_ON_TAG.equals(pickerViewBean.getTag())) {
                                if (selectSerOptions.length > 1) {
                                    selectSerOptions[1] = options2;
                                }
                            }
                        }
                    }

                    @Override
                    public void onOptionsSelectChanged(int[] options) {
                        PickerViewBean pickerViewBean = serOptionsItems.get(0).get(options[0]);
                        if (selectSerOptions.length > 0) {
                            PickerViewBean prePickerViewBean = serOptionsItems.get(0).get(selectSerOptions[0]);
                            selectSerOptions[0] = options[0];
                            if (POWER_STATE_OFF_TAG.equals(prePickerViewBean.getTag())
                                    && POWER_STATE_ON_TAG.equals(pickerViewBean.getTag())) {
                                recoverSerOptions(false, true);
                            } else if (POWER_STATE_ON_TAG.equals(pickerViewBean.getTag()) // 如果选择ON状态，各属性显示最新数据
                                    || powerStateTag == 0) { // 没有绑定开关状态属性
                                for (int i = 0; i < options.length && i < selectSerOptions.length; i++) {
                                    selectSerOptions[i] = options[i];
                                }
                            } else if (POWER_STATE_ON_TAG.equals(prePickerViewBean.getTag())
                                    && POWER_STATE_OFF_TAG.equals(pickerViewBean.getTag())) {
                                recoverSerOptions(false, false);
                            }
                        }
                    }
                })
                .addOnCancelClickListener(v -> {

                })
                .build();
    }

    private void copySerOptions() {
        if (selectSerOptions == null) {
            return;
        }
        if (confirmSelectSerOptions == null) {
            confirmSelectSerOptions = new int[selectSerOptions.length];
        }
        System.arraycopy(selectSerOptions, 0, confirmSelectSerOptions, 0, selectSerOptions.length);
    }

    /**
     * 着重显示一个分组信息，将不显示其它分组
     *
     * @param serviceGroupId 参数所属的分组id
     */
    private void initSerPickerOptionData(String serviceGroupId) {
        if (mDevice == null) {
            return;
        }
        // This curtain always uses chooser entry 1 and the pseudo all-groups id, whatever the user
        // tapped.
        if ("doubleStatusProportionCurtain".equals(mDevice.getProductClass())) {
            mCurrentProService = mTempIndex = 1;
            serviceGroupId = SERVICE_GROUP_ALL;
        }
        // Devices that support on/off use the linked two-level picker; the rest use the N-column
        // picker.
        if (mDevice.supportTurnOnOff()) {
            initLinkedSerPickerOptionData(serviceGroupId);
        } else {
            initCommonSerPickerOptionData(serviceGroupId);
        }
    }

    /**
     * 主要用于多分组联动设备 -- 不考虑上一个分组的修改结果 不过不利于用户体验
     */
    private void initLinkedSerPickerOptionData(String serviceGroupId) {
        // Reopening the same group restores the confirmed positions. If the confirmed first row is
        // not ON, the second and third wheels are reset to 0.
        if (StringUtil.isEqual(mCurrentEventServiceGroupId, serviceGroupId)) { // 同一个分组多次出发设置
            if (confirmSelectSerOptions != null && confirmSelectSerOptions.length > 0) {
                PickerViewBean pickerViewBean = serOptionsItems.get(0).get(confirmSelectSerOptions[0]);
                boolean bPowerStateOn = POWER_STATE_ON_TAG.equals(pickerViewBean.getTag());
                if (confirmSelectSerOptions != null) {
                    System.arraycopy(confirmSelectSerOptions, 0, selectSerOptions, 0, confirmSelectSerOptions.length);
                }
                if (bPowerStateOn) {
                    serPvOptions.setSelectOptions(selectSerOptions[0], selectSerOptions[1], selectSerOptions[2]);
                } else {
                    serPvOptions.setSelectOptions(selectSerOptions[0], 0, 0);
                }
                return;
            }
        }
        // 设置第一选项
        EventDeviceBean editDeviceBean = mEventDeviceBean;
        if (mDevice == null) {
            return;
        }
        // Makes sure the event holds an entry for the chosen group, creating it from the device on
        // the first visit.
        ServiceGroupInfo serviceGroupInfo = editDeviceBean.getEventDeviceServiceGroup(serviceGroupId);
        if (serviceGroupInfo == null) { // 主要用于首次进入
            serviceGroupInfo = mDevice.createEventDeviceServiceGroup(serviceGroupId);
            if (serviceGroupInfo == null) {
                return;
            }
            editDeviceBean.addGroup(serviceGroupInfo);
        }
        mCurrentEventServiceGroupId = serviceGroupInfo.getId();

        // The linked picker always uses three positions, and they are rebuilt from scratch on each
        // fresh build.
        selectSerOptions = new int[3];

        String mCurrentEventPowerValue = mDevice.getPowerStateValue(true);
        String title = "";
        String checkedValue = null;

        serNames = new ArrayList<>();
        serOptionsItems.clear();
        AppProductServiceGroup baseBindPowerStateServiceGroup = mDevice.getBindPowerStateServiceGroup();
        if (baseBindPowerStateServiceGroup != null) { // 分组代表开关状态
            // Choosing the power-state group itself leaves the picker unchanged, because that
            // group is already the first column.
            if (StringUtil.isEqual(baseBindPowerStateServiceGroup.getId(), serviceGroupId)) {
                return;
            }
            ServiceGroupInfo baseServiceGroupInfo = editDeviceBean.getEventDeviceServiceGroup(baseBindPowerStateServiceGroup.getId());
            if (baseServiceGroupInfo == null) {
                baseServiceGroupInfo = mDevice.createEventDeviceServiceGroup(baseBindPowerStateServiceGroup.getId());
                if (baseServiceGroupInfo == null) {
                    return;
                }
                editDeviceBean.addGroup(0, baseServiceGroupInfo);
            }
            title = baseBindPowerStateServiceGroup.getGroupName();
            checkedValue = baseServiceGroupInfo.getServiceId();
            serOptions1Items = createPickerViewBeansBy(baseBindPowerStateServiceGroup);
        } else {
            AppProperty baseBindPowerStateProperty = mDevice.getBindPowerStateProperty();
            if (baseBindPowerStateProperty != null) {
                PropertyInfo propertyInfo = editDeviceBean.getEventDevicePropertyValue(baseBindPowerStateProperty.getId());
                if (propertyInfo == null) {
                    propertyInfo = mDevice.createEventDevicePropertyValue(baseBindPowerStateProperty);
                    if (propertyInfo == null) {
                        return;
                    }
                    editDeviceBean.addProperty(0, propertyInfo);
                }
                title = baseBindPowerStateProperty.getProductProperty().getName();
                serOptions1Items = createPickerViewBeansBy(baseBindPowerStateProperty, false);
                checkedValue = propertyInfo.getIdentifierValue();
            } else {
                powerStateTag = 0;
            }
        }
        // 设置第一选项的显示数据并记住选中项
        serOptions2Items = new ArrayList<>();
        serNames.add(title);
        serOptionsItems.add(serOptions1Items);
        for (int i = 0; i < serOptions1Items.size(); i++) {
            PickerViewBean item1 = serOptions1Items.get(i);
            List<PickerViewBean> item2 = new ArrayList<>();
            if (item1.getValue().equals(mCurrentEventPowerValue)) {
                // 设置第二选项的显示数据
                AppProductServiceGroup currentProductServiceGroup = mDevice.getServiceGroupById(serviceGroupInfo.getId());
                // The group's title and rows are added once, for the matching row, so the names
                // list has the power title followed by the group title.
                serNames.add(currentProductServiceGroup.getGroupName());
                List<PickerViewBean> currentServiceGroupItems = createPickerViewBeansBy(currentProductServiceGroup);
                serOptionsItems.add(currentServiceGroupItems);
                if (currentServiceGroupItems != null) {
                    item2.addAll(currentServiceGroupItems);
                }

                if (item2.size() > 0) {
                    for (int j = 0; j < item2.size(); j++) {
                        PickerViewBean pickerViewBean = item2.get(j);
                        if (pickerViewBean.getValue().equals(serviceGroupInfo.getServiceId())) {
                            selectSerOptions[1] = j;
                            break;
                        }
                    }
                }
            } else {
                item2.add(new PickerViewBean("", "", ""));
            }
            serOptions2Items.add(item2);

            // The first wheel is placed on the row whose value equals the event's stored power
            // value.
            if (item1.getValue().equals(checkedValue)) {
                selectSerOptions[0] = i;
            }
        }
        selectSerOptions[2] = 0; // 第三选项无实质内容-故不记住选中项

        // 添加数据
        serPvOptions.setPicker(serOptions1Items, serOptions2Items, null, serNames);
        // 设置选择的默认值
        serPvOptions.setSelectOptions(selectSerOptions[0], selectSerOptions[1], selectSerOptions[2]);
        serPvOptions.setTitleText("选择服务");

        // Snapshots and computes the result, so that a cancelled picker still leaves a result
        // matching what was shown.
        copySerOptions();
        selectService();
    }

    /**
     * 主要用于单分组
     */
    private void initCommonSerPickerOptionData(String serviceGroupId) {
        if (StringUtil.isEmpty(serviceGroupId)) {
            return;
        }
        // A repeated open of the same group restores the snapshot instead of rebuilding and
        // trimming the group list again.
        if (StringUtil.isEqual(mCurrentEventServiceGroupId, serviceGroupId)) { // 同一个分组多次出发设置
            if (confirmSelectSerOptions != null && confirmSelectSerOptions.length > 0) {
                PickerViewBean pickerViewBean = serOptionsItems.get(0).get(confirmSelectSerOptions[0]);
                recoverSerOptions(true, powerStateTag == 0 || POWER_STATE_ON_TAG.equals(pickerViewBean.getTag()));
                return;
            }
        }
        EventDeviceBean editDeviceBean = mEventDeviceBean;

        String mCurrentEventPowerValue = null;
        String title = "";
        String checkedValue = null;
        AppDevice device = mDevice;
        // The power-state column is built the same way as in initCommonProPickerOptionData, but
        // into serOptionsItems.
        if (device != null) {
            mCurrentEventPowerValue = device.getPowerStateValue(true);
            serOptionsItems.clear();
            AppProductServiceGroup baseBindPowerStateServiceGroup = device.getBindPowerStateServiceGroup();
            if (baseBindPowerStateServiceGroup != null) { // 分组代表开关状态
                ServiceGroupInfo baseServiceGroupInfo = editDeviceBean.getEventDeviceServiceGroup(baseBindPowerStateServiceGroup.getId());
                if (baseServiceGroupInfo == null) {
                    baseServiceGroupInfo = mDevice.createEventDeviceServiceGroup(baseBindPowerStateServiceGroup.getId());
                    if (baseServiceGroupInfo == null) {
                        return;
                    }
                    editDeviceBean.addGroup(0, baseServiceGroupInfo);
                }
                title = baseBindPowerStateServiceGroup.getGroupName();
                checkedValue = baseServiceGroupInfo.getServiceId();
                List<PickerViewBean> serviceGroupItems = createPickerViewBeansBy(baseBindPowerStateServiceGroup);
                serOptionsItems.add(serviceGroupItems);
            } else {
                AppProperty baseBindPowerStateProperty = mDevice.getBindPowerStateProperty();
                if (baseBindPowerStateProperty != null) {
                    PropertyInfo propertyInfo = editDeviceBean.getEventDevicePropertyValue(baseBindPowerStateProperty.getId());
                    if (propertyInfo == null) {
                        propertyInfo = mDevice.createEventDevicePropertyValue(baseBindPowerStateProperty);
                        if (propertyInfo == null) {
                            return;
                        }
                        editDeviceBean.addProperty(0, propertyInfo);
                    }
                    title = baseBindPowerStateProperty.getProductProperty().getName();
                    checkedValue = propertyInfo.getIdentifierValue();
                    List<PickerViewBean> properItems = createPickerViewBeansBy(baseBindPowerStateProperty, false);
                    serOptionsItems.add(properItems);
                } else {
                    powerStateTag = 0;
                }
            }

            // 保证只有一个分组信息数据-防止切换后数据混乱(同时删掉非关闭/开启状态的条件组(应用场景)-如属性低于等于30-否则无法保存)
            if (!SERVICE_GROUP_ALL.equals(serviceGroupId)) {
                ServiceGroupInfo groupInfo = editDeviceBean.getEventDeviceServiceGroup(serviceGroupId);
                if (groupInfo == null) {
                    groupInfo = device.createEventDeviceServiceGroup(serviceGroupId);
                    if (groupInfo == null) {
                        serOptionsItems.clear();
                        return;
                    }
                    int offset = 0;
                    if (powerStateTag == 2) {
                        offset = 1;
                    }
                    List<ServiceGroupInfo> groups = editDeviceBean.getGroups();
                    while (groups.size() > offset) {
                        groups.remove(groups.size() - 1);
                    }
                    editDeviceBean.addGroup(groupInfo);
                }
            }

            mCurrentEventServiceGroupId = serviceGroupId;
            List<ServiceGroupInfo> serviceGroupInfoList = editDeviceBean.getGroups();
            serNames = new ArrayList<>();
            int size = 0;
            // The position array is sized only when it is still null; a later build keeps the
            // earlier array.
            if (powerStateTag == 0) {
                size = serviceGroupInfoList.size();
            } else {
                size = serviceGroupInfoList.size() + 1;
            }
            // 设置选择的默认值
            if (selectSerOptions == null) {
                selectSerOptions = new int[size];
            }

            if (powerStateTag != 0) {
                serNames.add(title);

                if (serOptionsItems.size() > 0) {
                    List<PickerViewBean> baseOptionsItems = serOptionsItems.get(0);
                    for (int i = 0; i < baseOptionsItems.size(); i++) {
                        PickerViewBean pickerViewBean = baseOptionsItems.get(i);
                        if (pickerViewBean.getValue().equals(checkedValue)) {
                            selectSerOptions[0] = i;
                            break;
                        }
                    }
                }
            }
            // Uses the same real-or-blank rule as the property picker.
            boolean bPowerStateOn = StringUtil.isEmpty(mCurrentEventPowerValue) || StringUtil.isEqual(checkedValue, mCurrentEventPowerValue);
            createCommonSerOptionsItems(serviceGroupInfoList, bPowerStateOn);
            // 添加数据
            serPvOptions.setNPicker(serOptionsItems, serNames);
            // 设置选择的默认值
            serPvOptions.setSelectOptions(selectSerOptions);
            serPvOptions.setTitleText("选择服务");
        }
        copySerOptions();
        selectService();
    }

    /**
     * Builds picker rows for a writable property. It returns null when the property or device is
     * missing, the values are absent, or the property is read-only ("R"); an unknown type gives an
     * empty list. Each row carries the property id, a display text and a value.
     */
    private List<PickerViewBean> createPickerViewBeansBy(AppProperty bindPowerStateProperty, boolean bNone) {
        List<PickerViewBean> options1 = null;
        if (bindPowerStateProperty != null && mDevice != null) {
            AppDevicePropertyValues propertyValues = bindPowerStateProperty.getPropertyValues();
            if (propertyValues != null && !StringUtil.isEqual(propertyValues.getReadWrite(), "R")) { // 非只读文本
                options1 = new ArrayList<>();
                // The leading "无" row has an empty value, so choosing it leaves the property out
                // of the saved event.
                if (bNone
                        && ("doubleStatusProportionCurtain".equals(mDevice.getProductClass())
                        || "ZIGBEE".equals(mDevice.getModularTypeId()))) { // 无此选项-占位控制项
                    options1.add(new PickerViewBean(bindPowerStateProperty.getId(), "无", ""));
                }
                // A boolean gives on and off rows, using default texts when the device supplies
                // none. Only id "0101" gets the on/off tags that drive the blank-column logic.
                if ("BOOL".equals(bindPowerStateProperty.getProductProperty().getType())) {
                    String stateOnText = propertyValues.getStateOnText();
                    String stateOffText = propertyValues.getStateOffText();
                    PickerViewBean pickerViewBeanOn = new PickerViewBean(bindPowerStateProperty.getId()
                            , StringUtil.isEmpty(stateOnText) ? "打开" : stateOnText, propertyValues.getStateOn());
                    PickerViewBean pickerViewBeanOff = new PickerViewBean(bindPowerStateProperty.getId()
                            , StringUtil.isEmpty(stateOffText) ? "关闭" : stateOffText, propertyValues.getStateOff());
                    if ("0101".equals(bindPowerStateProperty.getId())) {
                        pickerViewBeanOn.setTag(POWER_STATE_ON_TAG);
                        pickerViewBeanOff.setTag(POWER_STATE_OFF_TAG);
                    }
                    options1.add(pickerViewBeanOn);
                    options1.add(pickerViewBeanOff);
                } else if ("INT".equals(bindPowerStateProperty.getProductProperty().getType())) {
                    // Integer rows run from min to max in steps, and a missing or non-positive
                    // step becomes 1. Example: min 0, max 10, step 5 gives rows 0, 5 and 10.
                    int numberMin = propertyValues.getNumberMin().intValue();
                    int numberMax = propertyValues.getNumberMax().intValue();
                    BigDecimal bigDecimal = propertyValues.getStep();
                    int step = bigDecimal != null ? bigDecimal.intValue() : 1;
                    if (step <= 0) {
                        step = 1;
                    }
                    for (int i = numberMin; i <= numberMax; i += step) {
                        options1.add(new PickerViewBean(bindPowerStateProperty.getId(), ("" + i), ("" + i)));
                    }
                } else if ("FLOAT".equals(bindPowerStateProperty.getProductProperty().getType())) {
                    // The float step is truncated to an integer, so a step of 0.5 becomes 0 and
                    // then 1. Example: min 0.5, max 2.5, step 1 gives rows 0.5, 1.5 and 2.5.
                    float numberMin = propertyValues.getNumberMin().floatValue();
                    float numberMax = propertyValues.getNumberMax().floatValue();
                    BigDecimal bigDecimal = propertyValues.getStep();
                    int step = bigDecimal != null ? bigDecimal.intValue() : 1;
                    if (step <= 0) {
                        step = 1;
                    }
                    for (float i = numberMin; i <= numberMax; i += step) {
                        options1.add(new PickerViewBean(bindPowerStateProperty.getId(), ("" + i), ("" + i)));
                    }
                } else if ("ENUM".equals(bindPowerStateProperty.getProductProperty().getType())) {
                    List<PropertyEnumItem> propertyEnumItems = propertyValues.getPropertyEnumItems();
                    for (int i = 0; i < propertyEnumItems.size(); i++) {
                        PropertyEnumItem propertyEnumItem = propertyEnumItems.get(i);
                        boolean bFilter = false;
                        // For these curtain classes the "stop" item is left out. Each enum row
                        // shows its text, or the enum value when the text is empty, and carries
                        // the enum key as its value.
                        if ("simpleStatusProportionCurtain".equals(mDevice.getProductClass())
                                || "doubleStatusProportionCurtain".equals(mDevice.getProductClass())
                                || "simpleStatusCurtain".equals(mDevice.getProductClass())
                                || "doubleStatusCurtain".equals(mDevice.getProductClass())) { // 比例窗帘,7控比例窗帘
                            if ("stop".equals(propertyEnumItem.getEnumValue())) { // 过滤掉暂停状态(会重复)
                                bFilter = true;
                            }
                        }
                        if (!bFilter) {
                            String pickerViewBeanText = propertyEnumItem.getEnumText();
                            if (StringUtil.isEmpty(pickerViewBeanText)) {
                                pickerViewBeanText = propertyEnumItem.getEnumValue();
                            }
                            options1.add(new PickerViewBean(bindPowerStateProperty.getId(), ("" + pickerViewBeanText), ("" + propertyEnumItem.getEnumKey())));
                        }
                    }
                }
            }
        }
        return options1;
    }

    /**
     * @param serviceGroup 服务组
     * @return 服务组的选项，开关状态时打开在前-主要用于开关控制
     */
    private List<PickerViewBean> createPickerViewBeansBy(AppProductServiceGroup serviceGroup) {
        if (mDevice == null || serviceGroup == null) {
            return null;
        }
        List<PickerViewBean> items = new ArrayList<>();
        LinkedHashMap<String, AppProductService> linkedHashMap = serviceGroup.getProductServices();
        if (linkedHashMap != null && linkedHashMap.size() > 0) {
            Object[] objects = linkedHashMap.keySet().toArray();
            for (int i = 0; i < linkedHashMap.size(); i++) {
                String code = (String) objects[i];
                AppProductService temp = linkedHashMap.get(code);
                PickerViewBean pickerViewBean = new PickerViewBean(serviceGroup.getId(), temp.getName(), code);
                // Only group "0101" is treated as power state: code "true" gets the ON tag and
                // "false" the OFF tag.
                if ("0101".equals(serviceGroup.getId())) { // 开关状态
                    if ("true".equals(code)) {
                        pickerViewBean.setTag(POWER_STATE_ON_TAG);
                    } else if ("false".equals(code)) {
                        pickerViewBean.setTag(POWER_STATE_OFF_TAG);
                    }
                }
                items.add(pickerViewBean);

                if ("0101".equals(serviceGroup.getId())) { // 开关状态
                    // Puts "on" first. Example: keys false then true; at i = 1 the rows are
                    // swapped, giving true, false.
                    if (i == 1 && "true".equals(code)) { // 打开排在关闭后面时，手动交换
                        Collections.swap(items, 0, i);
                    }
                }
            }
            // This curtain gets an extra "无" row with an empty value, so a group can be left out.
            if ("doubleStatusProportionCurtain".equals(mDevice.getProductClass())) {
                items.add(new PickerViewBean(serviceGroup.getId(), "无", ""));
            }
        }
        return items;
    }


    /**
     * @param bSerOrPro true (定时事件)控制服务组   false (定时事件)控制属性值
     */
    private void initPropertiesTextView(boolean bSerOrPro) {
        List<String> list = new ArrayList<>();
        if (bSerOrPro) {
            PickerViewBean pickerViewBean = serOptionsItems.get(0).get(confirmSelectSerOptions[0]);
            int size = serOptionsItems.size();
            if (!POWER_STATE_OFF_TAG.equals(pickerViewBean.getTag())) { // 打开状态
            } else { // 关闭状态
                size = 1;
            }

            for (int i = 0; i < size; i++) {
                List<PickerViewBean> optionsItem = serOptionsItems.get(i);
                if (optionsItem.size() > 0) {
                    PickerViewBean currentPickerViewBean = optionsItem.get(confirmSelectSerOptions[i]);
                    if (!StringUtil.isEmpty(currentPickerViewBean.getId()) && !StringUtil.isEmpty(currentPickerViewBean.getValue())) {
                        list.add(serNames.get(i) + ": " + currentPickerViewBean.getPickerViewText());
                    }
                } else {
                    list.add(serNames.get(i) + ": " + "未绑定");
                }
            }
        } else {
            PickerViewBean pickerViewBean = proOptionsItems.get(0).get(confirmSelectProOptions[0]);
            int size = proOptionsItems.size();
            if (!POWER_STATE_OFF_TAG.equals(pickerViewBean.getTag())) { // 打开状态
            } else { // 关闭状态
                size = 1;
            }

            for (int i = 0; i < size; i++) {
                List<PickerViewBean> optionsItem = proOptionsItems.get(i);
                if (optionsItem.size() > 0) {
                    PickerViewBean currentPickerViewBean = optionsItem.get(confirmSelectProOptions[i]);
                    if (!StringUtil.isEmpty(currentPickerViewBean.getId()) && !StringUtil.isEmpty(currentPickerViewBean.getValue())) {
                        list.add(proNames.get(i) + ": " + currentPickerViewBean.getPickerViewText());
                    }
                } else {
                    list.add(proNames.get(i) + ": " + "未绑定");
                }
            }
        }
        String join = StringUtil.join(" ", list);
        mSelectPropertiesTv.setText(join);
    }

    // 刷新目标名称
    private void refreshTargetName() {
        // Scenes take their name from the database and other sources from the device. The string
        // resource is appended as a suffix, and nothing is set when the lookup fails.
        String interval_event = getResources().getString(R.string.interval_event);
        if ("SCENE".equals(mSource)) {
            IotSceneDTO iotSceneDTO = BaseApplication.sqHelper.getSceneQuickly(mSourceId + "|" + mSnCode);
            if (iotSceneDTO != null) {
                mTargetName.setText(iotSceneDTO.getName() + interval_event);
            }
        } else {
            if (mDevice != null) {
                mTargetName.setText(mDevice.getName() + interval_event);
            }
        }
    }

    private String getCron() {
        String cron = StringUtil.getCron(mExecuteTimeStr, mFrequency, mWeekdaySelectedValueList);
        return cron;
    }

    /**
     * Changing the frequency also commits the pending chooser index. ONCE uses the full-width
     * layout with a year-to-minute picker. D and W use the compact hour-minute picker, which is
     * rebuilt only when coming from ONCE or no frequency, so switching between D and W keeps it.
     */
    private void resetByFrequency(String frequency) {
        String originFrequency = mFrequency;
        mFrequency = frequency;
        mCurrentProService = mTempIndex; // 当前确定选中

        tvPreTime.setVisibility(View.GONE);
        switch (frequency) {
            case "ONCE": {
                mIntervalTv.setText(mSpinnerIntervalList.get(0).getParaName());
                mExecuteTimeFillLayout.setVisibility(View.VISIBLE);
                mExecuteTimeLayout.setVisibility(View.GONE);
                initExecuteTimePicker(new boolean[]{true, true, true, true, true, false});
            }
            break;
            case "D": {
                mIntervalTv.setText(mSpinnerIntervalList.get(1).getParaName());
                mExecuteTimeFillLayout.setVisibility(View.GONE);
                mExecuteTimeLayout.setVisibility(View.VISIBLE);
                if (StringUtil.isEqual(originFrequency, "ONCE") || StringUtil.isEmpty(originFrequency)) {
                    initExecuteTimePicker(new boolean[]{false, false, false, true, true, false});
                }
            }
            break;
            case "W": {
                mIntervalTv.setText(spinnerViewWeekdayMultDialog.getText());
                mExecuteTimeFillLayout.setVisibility(View.GONE);
                mExecuteTimeLayout.setVisibility(View.VISIBLE);
                if (StringUtil.isEqual(originFrequency, "ONCE") || StringUtil.isEmpty(originFrequency)) {
                    initExecuteTimePicker(new boolean[]{false, false, false, true, true, false});
                }
            }
            break;
        }
        // Seeding happens only until the user has moved the picker. After that, mSelectDate and
        // mExecuteTimeStr already hold the user's time.
        if (mSelectDate == null) { // 未选择时间
            Calendar current = Calendar.getInstance();
            Calendar newCalendar = Calendar.getInstance();
            Calendar calendar = current;

            String oldTimeStr = "";
            String mCron;
            String time = "";
            boolean bOldTimeStrPassed = false;
            if (mEditIntervalEventDTO != null
                    && !StringUtil.isEmpty(mCron = mEditIntervalEventDTO.getCron())) {
                // The cron is split on spaces: field 0 is seconds, 1 minutes and 2 hours, as the
                // Calendar.set call below shows. For ONCE, the full date is rebuilt from the
                // stored year and cron.
                String[] values = mCron.split(" ");
                if ("ONCE".equals(mEditIntervalEventDTO.getFrequency())) {
                    time = StringUtil.getFormatDateStrFrom(mEditIntervalEventDTO.getYear(), mEditIntervalEventDTO.getCron());
                    calendar = StringUtil.getDateFrom(time, PATTERN);
                }

                if (calendar != null) {
                    // The difference is in whole minutes, and a positive value means the original
                    // time has passed. Example: event at 09:00, now 09:05, difference 5, so it has
                    // passed. Repeating events keep calendar equal to now, giving 0.
                    long diffTime = current.getTimeInMillis() / (1000 * 60) - calendar.getTimeInMillis() / (1000 * 60);
                    if (diffTime > 0) {
                        bOldTimeStrPassed = true;
                    }
                }
                // A passed time is replaced by now; otherwise the original time, full or "HH:mm",
                // is kept.
                if (bOldTimeStrPassed) {
                    if ("ONCE".equals(mFrequency)) {
                        oldTimeStr = StringUtil.getFormatTime(current.getTime(), PATTERN);
                    } else {
                        oldTimeStr = StringUtil.getFormatStr(current.get(Calendar.HOUR_OF_DAY), 2) + ":" + StringUtil.getFormatStr(current.get(Calendar.MINUTE), 2);
                    }
                } else {
                    if ("ONCE".equals(mFrequency)) {
                        oldTimeStr = time;
                    } else {
                        oldTimeStr = StringUtil.getFormatStr(Integer.parseInt(values[2]), 2) + ":" + StringUtil.getFormatStr(Integer.parseInt(values[1]), 2);
                    }
                }
                // Year, month and day here are placeholders. Only hour, minute and second matter,
                // because repeating events use the time-only picker.
                newCalendar.set(0, 0, 0, Integer.parseInt(values[2]), Integer.parseInt(values[1]), Integer.parseInt(values[0]));
            }

            // Dates before now cannot be picked. A passed one-off event is moved to now and the
            // old time is shown in the "原时间" hint.
            if ("ONCE".equals(mFrequency)) {
                if (StringUtil.isEmpty(oldTimeStr)) {
                    oldTimeStr = StringUtil.getFormatTime(current.getTime(), PATTERN);
                }
                // 设置可选范围开始时间
                pvCustomExecuteTime.setStartDate(current);
                if (bOldTimeStrPassed) {
                    // 重设一次时间提示为过去
                    pvCustomExecuteTime.setDate(current);
                    tvPreTime.setText("原时间：" + time);
                    tvPreTime.setVisibility(View.VISIBLE);
                } else {
                    pvCustomExecuteTime.setDate(calendar);
                    tvPreTime.setVisibility(View.GONE);
                }
            } else {
                // When adding, newCalendar still holds the current time, so the picker opens on
                // now.
                if (StringUtil.isEmpty(oldTimeStr)) {
                    oldTimeStr = StringUtil.getFormatStr(current.get(Calendar.HOUR_OF_DAY), 2) + ":" + StringUtil.getFormatStr(current.get(Calendar.MINUTE), 2);
                }
                pvCustomExecuteTime.setDate(newCalendar);
            }
            mExecuteTimeStr = oldTimeStr;
        }
    }

    /**
     * The six flags select the year, month, day, hour, minute and second wheels. The picker is
     * rebuilt on each call inside the layout that matches the frequency.
     */
    private void initExecuteTimePicker(boolean[] types) {
        Calendar selectedCalendar = Calendar.getInstance();
        if (mSelectDate != null) {
            LogUtil.d(TAG, mSelectDate.toString());
            selectedCalendar.setTime(mSelectDate);
        }
        Date date = selectedCalendar.getTime();
        LogUtil.d(TAG, date.toString());

        //精确到分
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        boolean bRound;
        endDate.add(Calendar.YEAR, 30);
        // Date mode limits the range to now through 30 years ahead. Time-only mode drops the start
        // limit and makes the wheels wrap.
        if (types[0] || types[1] || types[2]) { // 设置年月日
            bRound = false;
        } else { // 不设置年月日-用于每天/每周
            startDate = null;
            bRound = true;
        }

        pvCustomExecuteTime = null;
        ViewGroup viewGroup = findViewById(R.id.execute_time_fill_layout);
        // Text size is 30 for the compact time-only picker and 20 for the full date picker.
        int size = 30;
        if (!"ONCE".equals(mFrequency)) {
            viewGroup = findViewById(R.id.execute_time_layout);
        } else {
            size = 20;
        }

        // Both callbacks store the date and format it for the current frequency. mFrequency is
        // read when the callback fires, so mExecuteTimeStr always matches the mode in use.
        pvCustomExecuteTime = new TimePickerBuilder(this, (date1, v) -> {//选中事件回调
            // 这里回调过来的v,为控件本身,不是点击事件,没有具体含义,其实是一个占位参数
            String pattern = PATTERN;
            if (!"ONCE".equals(mFrequency)) {
                pattern = "HH:mm";
            }
            mSelectDate = date1;
            mExecuteTimeStr = getTime(date1, pattern);
        })
                .setTimeSelectChangeListener(date1 -> {
                    String pattern = PATTERN;
                    if (!"ONCE".equals(mFrequency)) {
                        pattern = "HH:mm";
                    }
                    mSelectDate = date1;
                    mExecuteTimeStr = getTime(date1, pattern);
                })
                .setDecorView(viewGroup)
                .setDate(selectedCalendar)
                .setRangDate(startDate, endDate)
                .setContentTextSize(size)
                .setDividerColor(ContextCompat.getColor(this, R.color.alpha_background))
                .setTextColorCenter(ContextCompat.getColor(this, R.color.color_primary))
                .setType(types)
                .setCyclic(bRound)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(1.6f)
                .setTextXOffset(0, 0, 0, 0, 0, 0)
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .buildRelativeView();
        pvCustomExecuteTime.show();
    }

    private String getTime(Date date, String str) {//可根据需要自行截取数据显示
        // The pattern uses the default locale. Callers pass either PATTERN or "HH:mm".
        SimpleDateFormat format = new SimpleDateFormat(str);
        return format.format(date);
    }

    /**
     * Resets the panel to a one-off event with an empty name and puts the chooser back on the
     * property entry.
     */
    public void clearAddEditPanel() {
        mNameEditTextView.setText("");
        bottomIntervalRadioDialogUtil.setSelectedIndexAndText(0);
        resetByFrequency("ONCE");
        mCurrentProService = 0;
    }

    public void setSource(String source) {
        mSource = source;
    }

    /**
     * Static so that the caller can set it before the launch. A non-null DTO also copies its
     * source fields; null clears only the edit DTO.
     */
    public static void setEditIntervalEventDTO(IntervalEventDTO editIntervalEventDTO) {
        mEditIntervalEventDTO = editIntervalEventDTO;
        if (mEditIntervalEventDTO != null) {
            mSource = editIntervalEventDTO.getSource();
            mSourceId = editIntervalEventDTO.getSourceId();
            mSnCode = editIntervalEventDTO.getSnCode();
        }
    }

    // 根据频率查找索引
    private int getIndexOfFrequency(String frequency) {
        int index = 0;
        for (int i = 0; i < mSpinnerIntervalList.size(); i++) {
            SpinnerBean spinnerBean = mSpinnerIntervalList.get(i);
            String paraValue = spinnerBean.getParaValue();
            if (StringUtil.isEqual(paraValue, frequency)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Rebuilds mEventDeviceBean from a stored event merged with the device's default bean, then
     * prepares the picker that matches the event's content.
     */
    private void resetEventDeviceBean(IntervalEventDTO intervalEvent) {
        EventDeviceBean defaultEventDeviceBean = mDevice.createEventDeviceBean();

        mEventDeviceBean = new EventDeviceBean();
        mEventDeviceBean.setId(intervalEvent.getId());

        // zigbee的数据需要转换为移动端的属性数据
        JSONObject body = intervalEvent.getZigBeeBody();
        if (body != null && !body.isEmpty()) {
            body = mDevice.createZigBeeEditProperties(body);
        } else {
            body = intervalEvent.getProperties();
        }
        List<PropertyInfo> properties = null;
        // Without stored values, every default property is kept with its default value. Otherwise,
        // defaults present in the stored body take its value and the rest get an empty one.
        // Example: defaults A and B with body {A: 1} gives A = 1, B empty.
        if (body == null) { // 状态恢复控制所有属性
            properties = defaultEventDeviceBean.getProperties();
        } else {
            List<PropertyInfo> defaultProperties = defaultEventDeviceBean.getProperties();
            properties = new ArrayList<>();
            if (defaultProperties != null) {
                properties.addAll(defaultProperties);
                // 状态恢复控制伪属性
                if (!body.isEmpty()) {
                    for (int i = 0; i < defaultProperties.size(); i++) {
                        PropertyInfo propertyInfo = defaultProperties.get(i);
                        String id = propertyInfo.getId();
                        if (body.containsKey(id)) {
                            propertyInfo.setIdentifierValue(body.getString(id));
                        } else {
                            propertyInfo.setIdentifierValue("");
                        }
                    }
                }
            }
        }
        mEventDeviceBean.setProperties(properties);


        // 区分非分组代表开关属性
        body = intervalEvent.getGroups();
        // Without stored groups, the defaults are used. The double-status curtain merges stored
        // values into the defaults like the properties. Other devices list "0101" first and then
        // the remaining stored groups in key order.
        List<ServiceGroupInfo> groups = null;
        if (body == null) {
            groups = defaultEventDeviceBean.getGroups();
        } else {
            groups = new ArrayList<>();
            if ("doubleStatusProportionCurtain".equals(mDevice.getProductClass())) { // 状态恢复控制伪分组
                List<ServiceGroupInfo> defaultGroups = defaultEventDeviceBean.getGroups();
                if (defaultGroups != null) {
                    groups.addAll(defaultGroups);
                    if (!body.isEmpty()) {
                        for (int i = 0; i < defaultGroups.size(); i++) {
                            ServiceGroupInfo groupInfo = defaultGroups.get(i);
                            String groupId = groupInfo.getId();
                            if (body.containsKey(groupId)) {
                                groupInfo.setServiceId(body.getString(groupId));
                            } else {
                                groupInfo.setServiceId("");
                            }
                        }
                    }
                }
            } else if (!body.isEmpty()) {
                if (body.containsKey("0101")) { // 开关状态
                    ServiceGroupInfo groupInfo = new ServiceGroupInfo();
                    groupInfo.setId("0101");
                    groupInfo.setServiceId(body.getString("0101"));
                    groups.add(groupInfo);
                }
                Set<String> groupIds = body.keySet();
                for (String groupId : groupIds) {
                    if (!"0101".equals(groupId)) {
                        ServiceGroupInfo groupInfo = new ServiceGroupInfo();
                        groupInfo.setId(groupId);
                        groupInfo.setServiceId(body.getString(groupId));
                        groups.add(groupInfo);
                    }
                }
            }
        }
        mEventDeviceBean.setGroups(groups);

        // Power-state entries are not counted as the event's own content. Tag 1 discounts one
        // property and tag 2 one group.
        int propertyPowerOffset = 0, servicePowerOffset = 0;
        if (powerStateTag == 1) {
            propertyPowerOffset = 1;
        } else if (powerStateTag == 2) {
            servicePowerOffset = 1;
        }

        List<PropertyInfo> propertyInfoList = intervalEvent.createPropertyInfoList();
        List<ServiceGroupInfo> serviceGroupInfoList = intervalEvent.createServiceGroupInfoList();
        // The property picker is chosen when the event has properties beyond power state, when it
        // has only the power property and no extra groups, or when it has only the power group.
        // Otherwise extra groups open the service picker for the first non-power group. Example:
        // tag 2, groups [0101, G1], no properties, so G1's picker opens.
        boolean bPropertyMore = propertyInfoList != null && propertyInfoList.size() > propertyPowerOffset;
        boolean bPropertyOnly = propertyPowerOffset == 1 && propertyInfoList != null && propertyInfoList.size() == propertyPowerOffset;
        boolean bServiceGroupMore = serviceGroupInfoList != null && serviceGroupInfoList.size() > servicePowerOffset;
        boolean bServiceGroupOnly = servicePowerOffset == 1 && serviceGroupInfoList != null && serviceGroupInfoList.size() == servicePowerOffset;
        boolean bProperties = bPropertyMore || (bPropertyOnly && !bServiceGroupMore) || bServiceGroupOnly;
        if (bProperties) {
            initProPickerOptionData();
            mCurrentProService = mTempIndex = 0;
            initPropertiesTextView(false);
        } else if (bServiceGroupMore && mSpinnerProServiceList != null && body != null) {
            String servicePowerGroupId = serviceGroupInfoList.get(servicePowerOffset).getId();
            for (int i = 0; i < mSpinnerProServiceList.size(); i++) {
                SpinnerBean spinnerBean = mSpinnerProServiceList.get(i);
                String paraValue = spinnerBean.getParaValue();
                if (StringUtil.isEqual(paraValue, servicePowerGroupId)) {
                    mCurrentProService = mTempIndex = i;
                }
            }
            initSerPickerOptionData(servicePowerGroupId);
            initPropertiesTextView(true);
        } else {
            LogUtil.e(TAG, "设备或群组的定时事件数据错误");
        }
    }

    /**
     * Resets the panel and looks up the device again; DEVICE and ZIGBEE use the device lookup,
     * others the control lookup. It then loads the edited event or, in add mode, the device's
     * defaults.
     */
    public void changeTo() {
        clearAddEditPanel();
        mEventDeviceBean = null;
        if (!"SCENE".equals(mSource)) {
            String strId = mSourceId + "|" + mSnCode;
            if ("DEVICE".equals(mSource) || "ZIGBEE".equals(mSource)) {
                mDevice = DeviceImpl.getDeviceQuickly(strId);
            } else {
                mDevice = DeviceImpl.getControlDeviceQuickly(strId);
            }
        }
        if (mDevice != null) {
            // Scenes keep whatever device is already set, but the property row is hidden for them.
            powerStateTag = mDevice.powerStateTag();
        }
        if ("SCENE".equals(mSource)) {
            mSelectPropertyLayout.setVisibility(View.GONE);
        } else {
            mSelectPropertyLayout.setVisibility(View.VISIBLE);
        }
        refreshTargetName();
        if (mEditIntervalEventDTO != null) {
            tvTitle.setText(getResources().getString(R.string.edit_shedule));

            if (!"SCENE".equals(mSource)) {
                resetEventDeviceBean(mEditIntervalEventDTO);
            }
            // 设置名字
            mNameEditTextView.setText(mEditIntervalEventDTO.getName());
            // 设置定时
            String frequency = mEditIntervalEventDTO.getFrequency();
            bottomIntervalRadioDialogUtil.setSelectedIndexAndText(getIndexOfFrequency(frequency));
            if ("W".equals(frequency)) {
                String cron = mEditIntervalEventDTO.getCron();
                String[] cronValues = cron.split(" ");
                // Field index 5 of the cron holds comma-separated weekday values, and "?" means
                // none. Example: "2,4" stores both values and ticks the rows with those values.
                if (cronValues.length > 5 && !"?".equals(cronValues[5])) {
                    List<String> weekValues = Arrays.asList(cronValues[5].split(","));
                    mWeekdaySelectedValueList.clear();
                    mWeekdaySelectedValueList.addAll(weekValues);
                    if (mSpinnerWeekdayList.size() > 0) {
                        ArrayList<Boolean> selectedList = new ArrayList<>();
                        for (int i = 0; i < mSpinnerWeekdayList.size(); i++) {
                            selectedList.add(weekValues.contains(mSpinnerWeekdayList.get(i).getParaValue()));
                        }
                        spinnerViewWeekdayMultDialog.setSelectedIndexAndText(selectedList);
                    }
                }
            }
            // Runs after the weekday ticks are set, so the W label reads the chosen days.
            resetByFrequency(frequency);
        } else {
            tvTitle.setText(getResources().getString(R.string.add_shedule));

            if (mDevice != null) {
                // A new event starts from the device's default bean, and the property picker's
                // defaults produce the initial summary.
                mEventDeviceBean = mDevice.createEventDeviceBean();

                initProPickerOptionData();
                initPropertiesTextView(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static edit DTO makes the next launch start in add mode unless the DTO is
        // set again.
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        mEditIntervalEventDTO = null;
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            try {
                if ("android.interval.event.update.action".equals(action)) {
                    String operate = intent.getStringExtra("taskType");
                    String source = intent.getStringExtra("source");
                    String sourceId = intent.getStringExtra("sourceId");
                    String snCode = intent.getStringExtra("snCode");
                    // Replies for other sources or devices are ignored. For an add-or-edit reply,
                    // the busy flag is cleared, and only an "update" message closes the screen;
                    // any other message leaves it open for another try.
                    if (StringUtil.isEqual(mSourceId, sourceId) && StringUtil.isEqual(mSource, source) && StringUtil.isEqual(mSnCode, snCode)) {
                        if ("task_add_or_edit".equals(operate)) {
                            bInRequest = false;
                            if ("update".equals(message)) {
                                if (!isFinishing()) {
                                    AppActivityManager.finishActivity(IntervalEventDetailActivity.this);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, e.toString());
            }
        }
    }
}
