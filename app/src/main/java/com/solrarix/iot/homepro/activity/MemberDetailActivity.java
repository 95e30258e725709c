/*
 * Shows one member's permissions as two swipeable pages, devices grouped by gateway and area and
 * scenes grouped by gateway, and lets the user check rows and delete those permissions.
 * initDeviceData and initSceneData turn memberInfo's per-gateway id arrays into section lists for
 * two MultiSectionRvAdapter instances. The adapters' select callbacks share two counters that
 * drive the tab texts and the enabled state of the delete button. After confirmation, the delete
 * button turns the checked leaf rows into a per-gateway payload through getGatewaySelectedData and
 * sends it with TaskMember. On success, delMemberSnCodeMap strips the same ids from memberInfo,
 * refresh rebuilds both pages from it, and a broadcast carries the updated member.
 */
package com.solrarix.iot.homepro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.appcore.task.TaskMember;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.MultiSectionRvAdapter;
import com.solrarix.iot.homepro.adapter.ViewPagerAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.StickyOnScrollListener;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.qmuiteam.qmui.widget.QMUITabSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 成员权限详情
 */
public class MemberDetailActivity extends BaseActivity {

    public static final String TAG = "MemberDetailActivity";

    /**
     * Key under which every row's data map stores the gateway snCode; getGatewaySelectedData
     * groups checked rows by it.
     */
    public static final String SN_CODE = "snCode";

    /**
     * Data-map key for the id sent in the delete request, taken from realId() of the area, device
     * or scene; the all-scenes section stores ALL_SCENE here instead.
     */
    public static final String REAL_ID = "realId";

    /**
     * Data-map key for the gateway label; every row built here carries it, so the sticky header
     * can show the gateway of whichever row is at the top.
     */
    public static final String SN_CODE_NAME = "snCodeName";

    /**
     * Row type of a gateway header, and also the key under which the checked ids are nested in the
     * delete request.
     */
    private static final String GATEWAY = "gateway";

    /**
     * Values of the "type" entry in a row's data map; DEVICE and CONTROL also decide which lookup
     * initIcon uses and which id array a checked row goes into.
     */
    private static final String AREA = "area";

    private static final String DEVICE = "device";

    private static final String CONTROL = "control";

    private static final String SCENE = "scene";

    /**
     * Type of the per-gateway all-scenes section, and prefix of its id ALL_SCENE|snCode, which
     * scene rows use as their parent id.
     */
    private static final String ALL_SCENE = "allScene";

    /**
     * Member being edited, read from the intent; its gateway JSON maps each snCode to deviceIds,
     * controlIds and sceneIds arrays and is edited in place after a successful delete.
     */
    MemberInfo memberInfo;
    /**
     * Gateway info of the logged-in user keyed by snCode; only its name field is read, to build
     * section labels.
     */
    JSONObject snCodeMap = null;
    List<MultiSectionRvAdapter.Section> deviceSections;
    /**
     * Checked leaf counts reported by the two adapters; their sum decides whether the delete
     * button is enabled.
     */
    int mSelectDeviceCount;
    int mSelectSceneCount;
    List<MultiSectionRvAdapter.Section> sceneSections;
    private TextView tvDelete;
    Toolbar toolbar;
    private ImageView ivBtn;
    RecyclerView recyclerViewDevices;
    RecyclerView recyclerViewScenes;
    TextView deviceTitleTextView;
    TextView sceneTitleTextView;
    /**
     * Sticky header views of the two pages; the scroll listeners show and hide them, and they are
     * hidden when a page has no sections.
     */
    View suspensionBar1;
    View suspensionBar2;
    MultiSectionRvAdapter multiDeviceRvAdapter;
    MultiSectionRvAdapter multiSceneRvAdapter;
    private ViewPager viewPager;

    // tab切换
    QMUITabSegment mTabSegment;
    /**
     * Tabs whose text shows checked/total counts; they are created only near the end of initView,
     * after the select listeners that update them are registered.
     */
    QMUITabSegment.Tab tabDevice;
    QMUITabSegment.Tab tabScene;

    /**
     * memberInfo must be read before initView, which uses its phone and gateway data; the intent
     * must carry it as a Serializable under "memberInfo".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_info);

        ivBtn = findViewById(R.id.iv_back);
        tvDelete = findViewById(R.id.tv_confirm);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);

        mTabSegment = findViewById(R.id.tabs);

        memberInfo = (MemberInfo) getIntent().getExtras().getSerializable("memberInfo");

        initView();
        initListener();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 透明沉浸式
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        tvDelete.setText(getResources().getString(R.string.delete));
        tvDelete.setTextColor(getResources().getColor(R.color.color_grey));
        // Delete starts grey and disabled; the select listeners enable it once any device or scene
        // is checked.
        tvDelete.setEnabled(false);
        ((TextView) findViewById(R.id.toolbar_title)).setText("「" + memberInfo.getPhone() + "」的权限");

        List<View> viewList = new ArrayList<>();

        // 获取LayoutInflater实例
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 网关Map
        snCodeMap = BaseApplication.sqHelper.getUserInfo().snCodeMap();

        // Each page inflates the same sticky layout: a RecyclerView with an overlay title bar that
        // names the gateway of the row at the top.
        FrameLayout contentView1 = (FrameLayout) layoutInflater.inflate(R.layout.sticky_recycle_view, null);
        suspensionBar1 = contentView1.findViewById(R.id.title_bar);
        recyclerViewDevices = contentView1.findViewById(R.id.recycler_view);
        deviceSections = initDeviceData();
        // With no sections there is no row to title, so the bar is hidden; updateSuspensionBar
        // shows it again when an item exists at the top position.
        if (deviceSections.isEmpty()) {
            suspensionBar1.setVisibility(View.GONE);
        }
        (multiDeviceRvAdapter = new MultiSectionRvAdapter(getBaseContext(), deviceSections) {
            @Override
            protected void initIcon(ImageView btn, SpinnerBean spinnerBean) {
                // Picks the lookup by row type; gateway and area rows match neither branch and get
                // no icon from this method.
                AppDevice appDevice = null;
                if (DEVICE.equals(spinnerBean.getDataMap().get("type"))) {
                    appDevice = DeviceImpl.getDeviceQuickly(spinnerBean.getId());
                } else if (CONTROL.equals(spinnerBean.getDataMap().get("type"))) {
                    appDevice = DeviceImpl.getControlDeviceQuickly(spinnerBean.getId());
                }
                if (appDevice != null) {
                    // The returned bitmap is shown at once, and the callback can supply another
                    // bitmap later, which is applied only when it is non-null.
                    Bitmap bitmap = appDevice.icon(IotProductDTO.ICON_ONLINE, bitmap1 -> {
                        if (bitmap1 != null) {
                            btn.setImageBitmap(bitmap1);
                        }
                    });
                    btn.setImageBitmap(bitmap);
                }
            }
        }).setOnSelectChangeListener((checkedCount, allCount) -> {
            // Example: 2 of 7 device rows checked gives the tab text device(2/7). The delete state
            // is recomputed from both pages' counts because either page can change it.
            tabDevice.setText(getResources().getString(R.string.device) + "(" + checkedCount + "/" + allCount + ")");
            mSelectDeviceCount = checkedCount;
            if (mSelectDeviceCount + mSelectSceneCount > 0) {
                tvDelete.setTextColor(getResources().getColor(R.color.color_primary));
                tvDelete.setEnabled(true);
            } else {
                tvDelete.setTextColor(getResources().getColor(R.color.color_grey));
                tvDelete.setEnabled(false);
            }
            // Redraws the tab segment so the changed tab text appears.
            mTabSegment.notifyDataChanged();
        });
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        recyclerViewDevices.setLayoutManager(layoutManager1);
        recyclerViewDevices.setAdapter(multiDeviceRvAdapter);
        deviceTitleTextView = suspensionBar1.findViewById(R.id.id_textView);
        // The listener passes the adapter position at the top; that row's SN_CODE_NAME labels the
        // sticky bar, and the bar is hidden when no item exists there.
        recyclerViewDevices.addOnScrollListener(new StickyOnScrollListener<MultiSectionRvAdapter.MyTvHolder>(suspensionBar1, multiDeviceRvAdapter, layoutManager1) {
            @Override
            protected void updateSuspensionBar(int pos) {
                SpinnerBean spinnerBean = multiDeviceRvAdapter.getItem(pos);
                if (spinnerBean != null) {
                    suspensionBar1.setVisibility(View.VISIBLE);
                    String title = (String) spinnerBean.getDataMap().get(SN_CODE_NAME);
                    if (deviceTitleTextView != null) {
                        deviceTitleTextView.setText(title);
                    }
                } else {
                    suspensionBar1.setVisibility(View.GONE);
                }
            }
        });

        FrameLayout contentView2 = (FrameLayout) layoutInflater.inflate(R.layout.sticky_recycle_view, null);
        suspensionBar2 = contentView2.findViewById(R.id.title_bar);
        recyclerViewScenes = contentView2.findViewById(R.id.recycler_view);
        sceneSections = initSceneData();
        if (sceneSections.isEmpty()) {
            suspensionBar2.setVisibility(View.GONE);
        }
        (multiSceneRvAdapter = new MultiSectionRvAdapter(getBaseContext(), sceneSections) {
            @Override
            protected void initIcon(ImageView btn, SpinnerBean spinnerBean) {
                String id = spinnerBean.getId();
                IotSceneDTO iotScene = BaseApplication.sqHelper.getSceneQuickly(id);
                if (iotScene != null) {
                    // Tags the view with the scene id, so a late callback only draws while the
                    // view still shows that scene; recycled views are rebound to other rows.
                    btn.setTag(id);
                    Bitmap bitmap = iotScene.getBitmap("icon", bitmap1 -> {
                        if (bitmap1 != null && id.equals(btn.getTag())) {
                            btn.setImageBitmap(bitmap1);
                        }
                    });
                    btn.setImageBitmap(bitmap);
                }
            }
        }).setOnSelectChangeListener((checkedCount, allCount) -> {
            // Same as the device tab: updates this page's count and recomputes the delete state
            // from the combined total.
            tabScene.setText(getResources().getString(R.string.scene) + "(" + checkedCount + "/" + allCount + ")");
            mSelectSceneCount = checkedCount;
            if (mSelectDeviceCount + mSelectSceneCount > 0) {
                tvDelete.setTextColor(getResources().getColor(R.color.color_primary));
                tvDelete.setEnabled(true);
            } else {
                tvDelete.setTextColor(getResources().getColor(R.color.color_grey));
                tvDelete.setEnabled(false);
            }
            mTabSegment.notifyDataChanged();
        });
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        recyclerViewScenes.setLayoutManager(layoutManager2);
        recyclerViewScenes.setAdapter(multiSceneRvAdapter);
        sceneTitleTextView = suspensionBar2.findViewById(R.id.id_textView);
        recyclerViewScenes.addOnScrollListener(new StickyOnScrollListener<MultiSectionRvAdapter.MyTvHolder>(suspensionBar2, multiSceneRvAdapter, layoutManager2) {
            @Override
            protected void updateSuspensionBar(int pos) {
                SpinnerBean spinnerBean = multiSceneRvAdapter.getItem(pos);
                if (spinnerBean != null) {
                    suspensionBar2.setVisibility(View.VISIBLE);
                    String title = (String) spinnerBean.getDataMap().get(SN_CODE_NAME);
                    if (sceneTitleTextView != null) {
                        sceneTitleTextView.setText(title);
                    }
                } else {
                    suspensionBar2.setVisibility(View.GONE);
                }
            }
        });

        viewList.add(contentView1);
        viewList.add(contentView2);
        ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter(viewList);
        viewPager.setAdapter(mPagerAdapter);
        // Keeps both pages alive off screen, so neither list's views are torn down when switching
        // tabs.
        viewPager.setOffscreenPageLimit(viewList.size());

        // Clears any existing tabs before the two count tabs are added below.
        mTabSegment.reset();
        int normalColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.black_light);
        int selectColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.color_primary);
        mTabSegment.setDefaultNormalColor(normalColor);
        mTabSegment.setDefaultSelectedColor(selectColor);
        mTabSegment.setHasIndicator(true);
        mTabSegment.setIndicatorPosition(false);// false：指示器在底部
        mTabSegment.setIndicatorWidthAdjustContent(false);

        // Totals count only leaf rows: gateway header sections have no beanList, and area or
        // all-scenes sections hold their leaves in beanList. Example: two areas with 3 and 4
        // devices give 7.
        int deviceCount = 0, sceneCount = 0;
        if (deviceSections != null) {
            for (MultiSectionRvAdapter.Section section : deviceSections) {
                if (section.beanList != null) {
                    deviceCount += section.beanList.size();
                }
            }
        }
        if (deviceSections != null) {
            for (MultiSectionRvAdapter.Section section : sceneSections) {
                if (section.beanList != null) {
                    sceneCount += section.beanList.size();
                }
            }
        }

        tabDevice = new QMUITabSegment.Tab(getResources().getString(R.string.device) + "(0/" + deviceCount + ")");
        mTabSegment.addTab(tabDevice);

        tabScene = new QMUITabSegment.Tab(getResources().getString(R.string.scene) + "(0/" + sceneCount + ")");
        mTabSegment.addTab(tabScene);

        // Passing false keeps the two tabs added above instead of using titles from the pager
        // adapter; tab taps and page swipes stay linked.
        mTabSegment.setupWithViewPager(viewPager, false);
    }

    /**
     * Rebuilds both section lists from memberInfo's gateway data, which delete has just edited,
     * and pushes them into the existing adapters. It then resets both tabs to 0 checked against
     * the new totals. It relies on initView having created the adapters, bars and tabs.
     */
    final void refresh() {
        deviceSections = initDeviceData();
        if (deviceSections.isEmpty()) {
            suspensionBar1.setVisibility(View.GONE);
        }
        multiDeviceRvAdapter.refresh(deviceSections);
        sceneSections = initSceneData();
        if (sceneSections.isEmpty()) {
            suspensionBar2.setVisibility(View.GONE);
        }
        multiSceneRvAdapter.refresh(sceneSections);

        int deviceCount = 0, sceneCount = 0;
        if (deviceSections != null) {
            for (MultiSectionRvAdapter.Section section : deviceSections) {
                if (section.beanList != null) {
                    deviceCount += section.beanList.size();
                }
            }
        }
        if (deviceSections != null) {
            for (MultiSectionRvAdapter.Section section : sceneSections) {
                if (section.beanList != null) {
                    sceneCount += section.beanList.size();
                }
            }
        }

        tabDevice.setText(getResources().getString(R.string.device) + "(0/" + deviceCount + ")");
        tabScene.setText(getResources().getString(R.string.scene) + "(0/" + sceneCount + ")");
        mTabSegment.notifyDataChanged();
    }

    /**
     * Builds the device page as a flat list of sections in order: a gateway header, then one
     * section per area whose beanList holds that area's devices. Ids in memberInfo are scoped to a
     * gateway, so each lookup key is id|snCode; for example, deviceId d1 under gateway SN01 is
     * looked up as d1|SN01. Ids with no local device are dropped.
     */
    private List<MultiSectionRvAdapter.Section> initDeviceData() {
        List<MultiSectionRvAdapter.Section> list = new ArrayList<>();
        JSONObject gatewayData = memberInfo.getGateway();
        if (gatewayData != null) {
            // Keyed by device id, so a repeated id is kept once, at its first position; controls
            // are inserted before plain devices.
            LinkedHashMap<String, AppDevice> allDevice = new LinkedHashMap<>();
            for (String snCode : gatewayData.keySet()) {
                JSONObject gateway = gatewayData.getJSONObject(snCode);
                if (gateway != null) {
                    JSONArray controlIds = gateway.getJSONArray("controlIds");
                    if (controlIds != null) {
                        for (int i = 0; i < controlIds.size(); i++) {
                            String id = controlIds.getString(i);
                            AppDevice appDevice = DeviceImpl.getControlDeviceQuickly(id + "|" + snCode);
                            if (appDevice != null) {
                                allDevice.put(appDevice.getId(), appDevice);
                            }
                        }
                    }

                    JSONArray deviceIds = gateway.getJSONArray("deviceIds");
                    if (deviceIds != null) {
                        for (int i = 0; i < deviceIds.size(); i++) {
                            String id = deviceIds.getString(i);
                            AppDevice appDevice = DeviceImpl.getDeviceQuickly(id + "|" + snCode);
                            if (appDevice != null) {
                                allDevice.put(appDevice.getId(), appDevice);
                            }
                        }
                    }
                }
            }

            // Groups the collected devices by area key; the order of these entries decides the
            // section order on the page.
            LinkedHashMap<String, LinkedList<AppDevice>> areaDeviceListMap = DeviceImpl.getAreaDeviceListMap(allDevice);
            String k_sn_code = null;
            for (Map.Entry<String, LinkedList<AppDevice>> entry : areaDeviceListMap.entrySet()) {
                String areaKey = entry.getKey();
                // The snCode is the last |-separated part of the area key; for example, a1|SN01
                // gives SN01.
                String[] k_split = areaKey.split("\\|");
                String snCode = k_split[k_split.length - 1];
                String name = snCodeMap.getJSONObject(snCode).getString("name");
                // Label example: a gateway named Home gives 网关 | Home, and an empty name falls
                // back to 我的网关.
                name = "网关 | " + (StringUtil.isEmpty(name) ? "我的网关" : name);
                // A gateway header is added only when the snCode differs from the previous area's,
                // so areas of one gateway share one header only while they come one after another.
                if (!StringUtil.isEqual(k_sn_code, snCode)) {
                    k_sn_code = snCode;
                    MultiSectionRvAdapter.Section section = new MultiSectionRvAdapter.Section();
                    SpinnerBean snCodeSpinner = new SpinnerBean();
                    snCodeSpinner.setId(snCode);
                    snCodeSpinner.setParaName(name);
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("type", GATEWAY);
                    extra.put(SN_CODE, snCode);
                    extra.put(SN_CODE_NAME, name);
                    snCodeSpinner.setDataMap(extra);
                    // paraValue marks the row level: 1 for a gateway header, 2 for an area or
                    // all-scenes section, 3 for a checkable leaf; getGatewaySelectedData collects
                    // only level 3.
                    snCodeSpinner.setParaValue("1");
                    section.spinnerBean = snCodeSpinner;
                    list.add(section);
                }
                IotAreaDTO iotAreaDTO = SqliteHelper.getInstance().getAreaQuickly(areaKey);
                // Areas missing from the local store are skipped together with all their devices.
                if (iotAreaDTO != null) {
                    MultiSectionRvAdapter.Section section = new MultiSectionRvAdapter.Section();
                    SpinnerBean mSpinnerBean = new SpinnerBean();
                    mSpinnerBean.setId(areaKey);
                    List<String> stringList = new LinkedList<>();
                    stringList.add(iotAreaDTO.getName());
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("type", AREA);
                    extra.put("fold", false);
                    extra.put(REAL_ID, iotAreaDTO.realId());
                    extra.put(SN_CODE, snCode);
                    extra.put(SN_CODE_NAME, name);
                    mSpinnerBean.setDataMap(extra);
                    mSpinnerBean.setParaValue("2");
                    // Walks up the parent chain, prepending each ancestor's name, until a parent
                    // id is empty or not found. Example: Bedroom under Floor 2 under Home gives
                    // Home/Floor 2/Bedroom.
                    while (iotAreaDTO != null && !StringUtil.isEmpty(iotAreaDTO.getParentId())) {
                        iotAreaDTO = SqliteHelper.getInstance().getAreaQuickly(iotAreaDTO.getParentId());
                        if (iotAreaDTO != null) {
                            stringList.add(0, iotAreaDTO.getName());
                        }
                    }
                    String areaName = StringUtil.join("/", stringList);
                    mSpinnerBean.setParaName(areaName);
                    section.spinnerBean = mSpinnerBean;
                    section.beanList = new ArrayList<>();
                    list.add(section);
                    for (AppDevice device : entry.getValue()) {
                        SpinnerBean deviceSpinner = new SpinnerBean();
                        deviceSpinner.setId(device.getId());
                        deviceSpinner.setParentId(areaKey);
                        // Rows with a non-empty control id are groups and get the 「群组」 suffix; the
                        // same test sets type CONTROL or DEVICE, which picks the array they are
                        // deleted from.
                        deviceSpinner.setParaName(StringUtil.isEmpty(device.getControlId()) ?
                                device.getName() :
                                device.getName() + "「群组」"
                        );
                        deviceSpinner.setParaValue("3");
                        extra = new HashMap<>();
                        extra.put("type", StringUtil.isEmpty(device.getControlId()) ? DEVICE : CONTROL);
                        extra.put(REAL_ID, device.realId());
                        extra.put(SN_CODE, snCode);
                        extra.put(SN_CODE_NAME, name);
                        deviceSpinner.setDataMap(extra);
                        section.beanList.add(deviceSpinner);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds the scene page with one gateway header and a single 全部场景 section per gateway holding
     * all that gateway's scenes. Scenes are looked up as sceneId|snCode, and ids with no local
     * scene are dropped.
     */
    private List<MultiSectionRvAdapter.Section> initSceneData() {
        List<MultiSectionRvAdapter.Section> list = new ArrayList<>();
        JSONObject gatewayData = memberInfo.getGateway();
        if (gatewayData != null) {
            List<IotSceneDTO> sceneList = new ArrayList<>();

            for (String snCode : gatewayData.keySet()) {
                JSONObject gateway = gatewayData.getJSONObject(snCode);
                if (gateway != null) {
                    JSONArray sceneIds = gateway.getJSONArray("sceneIds");
                    if (sceneIds != null) {
                        for (int i = 0; i < sceneIds.size(); i++) {
                            String sceneId = sceneIds.getString(i);
                            IotSceneDTO iotScene = BaseApplication.sqHelper.getSceneQuickly(sceneId + "|" + snCode);
                            if (iotScene != null) {
                                sceneList.add(iotScene);
                            }
                        }
                    }
                }
            }
            // Maps ALL_SCENE|snCode to its section, so every scene of a gateway lands in one
            // section even when scenes of another gateway come between them.
            Map<String, MultiSectionRvAdapter.Section> allSceneSectionMap = new HashMap<>();
            String k_sn_code = null;
            for (IotSceneDTO iotSceneDTO : sceneList) {
                // The snCode comes from the scene record itself, not from the gateway entry the
                // scene was listed under.
                String snCode = iotSceneDTO.getSnCode();
                String name = snCodeMap.getJSONObject(snCode).getString("name");
                name = "网关 | " + (StringUtil.isEmpty(name) ? "我的网关" : name);
                String allSceneKey = ALL_SCENE + "|" + snCode;
                MultiSectionRvAdapter.Section section = allSceneSectionMap.get(allSceneKey);
                if (section == null) {
                    if (!StringUtil.isEqual(k_sn_code, snCode)) {
                        k_sn_code = snCode;
                        MultiSectionRvAdapter.Section section1 = new MultiSectionRvAdapter.Section();
                        SpinnerBean snCodeSpinner = new SpinnerBean();
                        snCodeSpinner.setId(snCode);
                        snCodeSpinner.setParaName(name);
                        snCodeSpinner.setParaValue("1");
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("type", GATEWAY);
                        extra.put(SN_CODE, snCode);
                        extra.put(SN_CODE_NAME, name);
                        snCodeSpinner.setDataMap(extra);
                        section1.spinnerBean = snCodeSpinner;
                        list.add(section1);

                        section = new MultiSectionRvAdapter.Section();
                        SpinnerBean mSpinnerBean = new SpinnerBean();
                        mSpinnerBean.setId(allSceneKey);
                        mSpinnerBean.setParaName("全部场景");
                        mSpinnerBean.setParaValue("2");
                        Map<String, Object> extra2 = new HashMap<>();
                        extra2.put("type", ALL_SCENE);
                        extra2.put("fold", false);
                        extra2.put(SN_CODE, snCode);
                        extra2.put(SN_CODE_NAME, name);
                        extra2.put(REAL_ID, ALL_SCENE);
                        mSpinnerBean.setDataMap(extra2);
                        section.spinnerBean = mSpinnerBean;
                        section.beanList = new ArrayList<>();
                        list.add(section);
                        allSceneSectionMap.put(allSceneKey, section);
                    }
                }
                SpinnerBean mSpinnerBean = new SpinnerBean();
                mSpinnerBean.setId(iotSceneDTO.getId());
                // Scene rows point at their all-scenes section through the parent id
                // ALL_SCENE|snCode.
                mSpinnerBean.setParentId(allSceneKey);
                mSpinnerBean.setParaName(iotSceneDTO.getName());
                mSpinnerBean.setParaValue("3");
                Map<String, Object> extra = new HashMap<>();
                extra.put("type", SCENE);
                extra.put(REAL_ID, iotSceneDTO.realId());
                extra.put(SN_CODE, snCode);
                extra.put(SN_CODE_NAME, name);
                mSpinnerBean.setDataMap(extra);
                if (section != null) {
                    section.beanList.add(mSpinnerBean);
                }
            }
        }
        return list;
    }

    /**
     * 初始化一些点击事件
     */
    private void initListener() {
        ivBtn.setOnClickListener(v -> back());
        tvDelete.setOnTouchListener(TouchUtil.getTouchScaleListener());
        // Selections are collected at tap time; an empty result means no leaf row is checked, so
        // only a toast is shown.
        tvDelete.setOnClickListener(v -> {
            JSONObject gatewaySelectedData = getGatewaySelectedData();
            if (gatewaySelectedData.isEmpty()) {
                ToastUtil.showShort("您还没有选择任何设备或场景");
                return;
            }
            showDialog(createDialogBuilder().setTitle("温馨提示")
                    .setMessage("\r\n" + "确定删除所选的用户权限吗？")
                    .addAction("取消", (dialog, index) -> dialog.dismiss())
                    .addAction("确定", (dialog, index) -> {
                        dialog.dismiss();
                        // Request body: the member id plus, under GATEWAY, the per-gateway id
                        // arrays from getGatewaySelectedData.
                        JSONObject data = new JSONObject();
                        data.put("id", memberInfo.getId());
                        data.put(GATEWAY, gatewaySelectedData);
                        // The delete runs on the shared normal-task executor; if it fails, nothing
                        // changes locally.
                        new TaskMember("task_delete", data, new TaskMember.Callback() {
                            @Override
                            public void onDeleteFinish(boolean success) {
                                if (success) {
                                    // On success the same ids are removed from memberInfo's
                                    // gateway data for each gateway in the request, so refresh
                                    // shows only what remains; a gateway missing on either side is
                                    // skipped.
                                    JSONObject gateway1 = data.getJSONObject(GATEWAY);
                                    JSONObject gateway2 = memberInfo.getGateway();
                                    if (gateway1 != null) {
                                        for (String snCode : gateway1.keySet()) {
                                            JSONObject snCodeData1 = gateway2.getJSONObject(snCode);
                                            JSONObject snCodeData2 = gateway1.getJSONObject(snCode);
                                            if (snCodeData1 != null && snCodeData2 != null) {
                                                delMemberSnCodeMap(snCodeData1, snCodeData2);
                                            }
                                        }
                                    }
                                    refresh();
                                    // Broadcasts the updated member, as a JSON string under
                                    // "memberInfo", to receivers of this action.
                                    Intent intent = new Intent("android.del.member.action");
                                    intent.putExtra("memberInfo", JSONObject.toJSONString(memberInfo));
                                    sendBroadcast(intent);
                                }
                            }

                            @Override
                            public void onQueryFinish(boolean success, List<MemberInfo> memberList) {

                            }
                        }).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                    }));
        });
    }

    /**
     * Removes from the member's arrays in jsonObject1 each value listed in jsonObject2's
     * deviceIds, controlIds and sceneIds. JSONArray.remove(Object) removes the first equal
     * element, so a value must equal the stored entry, and a value not found is ignored. Example:
     * deviceIds [a, b, c] minus [b] leaves [a, c].
     */
    final void delMemberSnCodeMap(JSONObject jsonObject1, JSONObject jsonObject2) {
        JSONArray deviceIds2 = jsonObject2.getJSONArray("deviceIds");
        if (deviceIds2 != null && !deviceIds2.isEmpty()) {
            JSONArray deviceIds1 = jsonObject1.getJSONArray("deviceIds");
            for (Object deviceId : deviceIds2) {
                deviceIds1.remove(deviceId);
            }
        }
        JSONArray controlIds2 = jsonObject2.getJSONArray("controlIds");
        if (controlIds2 != null && !controlIds2.isEmpty()) {
            JSONArray controlIds1 = jsonObject1.getJSONArray("controlIds");
            for (Object controlId : controlIds2) {
                controlIds1.remove(controlId);
            }
        }
        JSONArray sceneIds2 = jsonObject2.getJSONArray("sceneIds");
        if (sceneIds2 != null && !sceneIds2.isEmpty()) {
            JSONArray sceneIds1 = jsonObject1.getJSONArray("sceneIds");
            for (Object sceneId : sceneIds2) {
                sceneIds1.remove(sceneId);
            }
        }
    }

    /**
     * Gathers checked leaf rows from both pages into the request shape snCode -> {deviceIds,
     * controlIds, sceneIds}, using each row's REAL_ID. Arrays and gateway entries are created only
     * on first use, so gateways with no checked rows are absent and an empty object means nothing
     * is checked. Example: two devices on SN01 and one scene on SN02 give
     * {SN01:{deviceIds:[r1,r2]}, SN02:{sceneIds:[s1]}}.
     */
    public JSONObject getGatewaySelectedData() {
        JSONObject gatewayData = new JSONObject();
        for (MultiSectionRvAdapter.Section section : deviceSections) {
            if (section.beanList != null) {
                for (SpinnerBean spinnerBean : section.beanList) {
                    // Level 3 rows are leaves; parseInt needs a numeric paraValue, which every row
                    // built in this class has.
                    if (Integer.parseInt(spinnerBean.getParaValue()) == 3) {
                        if (spinnerBean.isSelectedState()) {
                            String snCode = (String) spinnerBean.getDataMap().get(SN_CODE);
                            JSONObject jsonObject = gatewayData.getJSONObject(snCode);
                            if (jsonObject == null) {
                                jsonObject = new JSONObject();
                                gatewayData.put(snCode, jsonObject);
                            }
                            // The row type picks the array: plain devices go to deviceIds and
                            // group rows to controlIds.
                            if (DEVICE.equals(spinnerBean.getDataMap().get("type"))) {
                                JSONArray deviceIds = jsonObject.getJSONArray("deviceIds");
                                if (deviceIds == null) {
                                    deviceIds = new JSONArray();
                                    jsonObject.put("deviceIds", deviceIds);
                                }
                                String realId = (String) spinnerBean.getDataMap().get(REAL_ID);
                                deviceIds.add(realId);
                            } else if (CONTROL.equals(spinnerBean.getDataMap().get("type"))) {
                                JSONArray controlIds = jsonObject.getJSONArray("controlIds");
                                if (controlIds == null) {
                                    controlIds = new JSONArray();
                                    jsonObject.put("controlIds", controlIds);
                                }
                                String realId = (String) spinnerBean.getDataMap().get(REAL_ID);
                                controlIds.add(realId);
                            }
                        }
                    }
                }
            }
        }
        // Scene rows all go to sceneIds and share a gateway entry with device rows of the same
        // snCode.
        for (MultiSectionRvAdapter.Section section : sceneSections) {
            if (section.beanList != null) {
                for (SpinnerBean spinnerBean : section.beanList) {
                    if (Integer.parseInt(spinnerBean.getParaValue()) == 3) {
                        if (spinnerBean.isSelectedState()) {
                            String snCode = (String) spinnerBean.getDataMap().get(SN_CODE);
                            JSONObject jsonObject = gatewayData.getJSONObject(snCode);
                            if (jsonObject == null) {
                                jsonObject = new JSONObject();
                                gatewayData.put(snCode, jsonObject);
                            }
                            JSONArray sceneIds = jsonObject.getJSONArray("sceneIds");
                            if (sceneIds == null) {
                                sceneIds = new JSONArray();
                                jsonObject.put("sceneIds", sceneIds);
                            }
                            String realId = (String) spinnerBean.getDataMap().get(REAL_ID);
                            sceneIds.add(realId);
                        }
                    }
                }
            }
        }
        return gatewayData;
    }
}
