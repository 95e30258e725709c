/*
 * Builds a two-page screen where the user picks devices and scenes to share, grouped by gateway
 * (snCode) and area, and sends the picks as a share request. onCreate binds the views, then
 * initView turns DeviceImpl's area map and the stored scenes into flat section lists. It wraps
 * each list in a MultiSectionRvAdapter with a sticky header and puts both pages in a ViewPager
 * tied to a tab segment. The two adapters' selection listeners keep mSelectDeviceCount and
 * mSelectSceneCount, whose sum enables the share button. On click, getGatewaySelectedData collects
 * the selected items' real ids per gateway, and TaskShareDevice returns a code that is put into
 * share text and handed to the system share sheet.
 */
package com.solrarix.iot.homepro.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskShareDevice;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ShareUtil;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 设备列表
 */
public class ShareDevicesActivity extends BaseActivity {

    public static final String TAG = ShareDevicesActivity.class.getSimpleName();
    /**
     * Values stored under the "type" key of each SpinnerBean data map; initIcon and
     * getGatewaySelectedData compare against them to tell gateway headers, area or all-scene
     * sections, and device, control or scene items apart.
     */
    private static final String GATEWAY = "gateway";
    private static final String DEVICE = "device";
    private static final String CONTROL = "control";
    private static final String SCENE = "scene";
    private static final String ALL_SCENE = "allScene";
    private static final String AREA = "area";

    private ViewPager viewPager;
    private RecyclerView recyclerViewDevices;
    private RecyclerView recyclerViewScenes;
    View suspensionBar1;
    View suspensionBar2;
    TextView deviceTitleTextView;
    TextView sceneTitleTextView;
    /**
     * These are the same list objects handed to the adapters, so the selection state the adapters
     * set on each SpinnerBean can be read back here by getGatewaySelectedData.
     */
    List<MultiSectionRvAdapter.Section> sceneSections;
    List<MultiSectionRvAdapter.Section> deviceSections;
    MultiSectionRvAdapter multiDeviceRvAdapter;
    MultiSectionRvAdapter multiSceneRvAdapter;
    /**
     * Selected item counts reported by each adapter's listener; both listeners enable the share
     * button while the sum of the two is above zero.
     */
    int mSelectDeviceCount;
    int mSelectSceneCount;
    QMUITabSegment mTabSegment;
    QMUITabSegment.Tab tabDevice;
    QMUITabSegment.Tab tabScene;
    Toolbar toolbar;
    /**
     * Gateway records from the user info, keyed by snCode; initDeviceData and initSceneData read
     * each gateway's "name" from it to build the section labels.
     */
    JSONObject snCodeMap;
    /**
     * Data map keys: REAL_ID holds the id sent to the server, SN_CODE the owning gateway, and
     * SN_CODE_NAME the gateway label shown in the sticky bar.
     */
    public static final String REAL_ID = "realId";
    public static final String SN_CODE = "snCode";
    public static final String SN_CODE_NAME = "snCodeName";
    private ImageView ivBtn;
    private TextView tvShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_info);
        ivBtn = findViewById(R.id.iv_back);
        tvShare = findViewById(R.id.tv_confirm);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);
        mTabSegment = findViewById(R.id.tabs);
        // initView must run first, because the click handler set in initListener reads
        // deviceSections and sceneSections, which initView builds.
        initView();
        initListener();
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        // The share button starts grey and disabled; only a selection listener reporting a nonzero
        // total turns it on.
        tvShare.setText(getResources().getString(R.string.share));
        tvShare.setTextColor(getResources().getColor(R.color.color_grey));
        tvShare.setEnabled(false);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.share_home));
        List<View> viewList = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        // snCodeMap has to be filled before initDeviceData and initSceneData run, since both look
        // up every gateway in it.
        snCodeMap = userInfo.snCodeMap();
        FrameLayout deviceFrameLayout = (FrameLayout) inflater.inflate(R.layout.sticky_recycle_view, null);
        suspensionBar1 = deviceFrameLayout
                .findViewById(R.id.title_bar);
        recyclerViewDevices = deviceFrameLayout.findViewById(R.id.recycler_view);
        // Keys of the area map are area ids whose last "|"-separated part is the gateway snCode;
        // initDeviceData depends on that form.
        deviceSections = initDeviceData(DeviceImpl.getAreaDeviceListMap());
        // With no sections the sticky bar would have no title to show, so it is hidden from the
        // start.
        if (deviceSections.isEmpty()) {
            suspensionBar1.setVisibility(View.GONE);
        }
        multiDeviceRvAdapter = new MultiSectionRvAdapter(getBaseContext(), deviceSections) {
            @Override
            protected void initIcon(ImageView ivIcon, SpinnerBean spinnerBean) {
                AppDevice appDevice = null;
                if (DEVICE.equals(spinnerBean.getDataMap().get("type"))) {
                    appDevice = DeviceImpl.getDeviceQuickly(spinnerBean.getId());
                } else if (CONTROL.equals(spinnerBean.getDataMap().get("type"))) {
                    appDevice = DeviceImpl.getControlDeviceQuickly(spinnerBean.getId());
                }

                if (appDevice != null) {
                    Bitmap bitmap = null;
                    if("1313".equals(appDevice.getProductClass())){
                        switch(appDevice.getProperties().size()){
                            case 0:
                                break;
                            case 1:
                                bitmap = BitmapFactory.decodeResource(ShareDevicesActivity.this.getResources(),R.drawable.icon_panel1);
                                break;
                            case 2:
                                bitmap = BitmapFactory.decodeResource(ShareDevicesActivity.this.getResources(),R.drawable.icon_panel2);
                                break;
                            case 3:
                                bitmap = BitmapFactory.decodeResource(ShareDevicesActivity.this.getResources(),R.drawable.icon_panel3);
                                break;
                            default:
                                break;
                        }
                    }else {
                        bitmap = appDevice.icon(IotProductDTO.ICON_ONLINE, bitmap1 -> {
                            if (bitmap1 != null) {
                                ivIcon.setImageBitmap(bitmap1);
                            }
                        });
                    }
                    ivIcon.setImageBitmap(bitmap);
                }
            }
        };
        // Updates the tab title and the button together. For example, 2 of 7 devices selected
        // shows "(2/7)" after the device label. The button check uses the scene count too, so
        // either tab's selection can enable sharing. notifyDataChanged redraws the changed tab
        // text.
        multiDeviceRvAdapter.setOnSelectChangeListener((mSelectCount, totalCount) -> {
            tabDevice.setText(getResources().getString(R.string.device) + "(" + mSelectCount + "/" + totalCount + ")");
            mSelectDeviceCount = mSelectCount;
            if (mSelectDeviceCount + mSelectSceneCount > 0) {
                tvShare.setTextColor(getResources().getColor(R.color.color_primary));
                tvShare.setEnabled(true);
            } else {
                tvShare.setTextColor(getResources().getColor(R.color.color_grey));
                tvShare.setEnabled(false);
            }
            mTabSegment.notifyDataChanged();
        });
        LinearLayoutManager deviceLayoutManager = new LinearLayoutManager(this);
        recyclerViewDevices.setLayoutManager(deviceLayoutManager);
        recyclerViewDevices.setAdapter(multiDeviceRvAdapter);
        deviceTitleTextView = suspensionBar1.findViewById(R.id.id_textView);
        // The listener passes the index of the item at the top of the list. The bar then shows
        // that item's SN_CODE_NAME, so it always names the gateway of the section currently
        // scrolled to, and it is hidden when no item is found.
        recyclerViewDevices.addOnScrollListener(new StickyOnScrollListener<MultiSectionRvAdapter.MyTvHolder>(suspensionBar1,
                multiDeviceRvAdapter, deviceLayoutManager) {
            @Override
            protected void updateSuspensionBar(int index) {
                SpinnerBean spinnerBean = multiDeviceRvAdapter.getItem(index);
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


        FrameLayout sceneFrameLayout = (FrameLayout) inflater.inflate(R.layout.sticky_recycle_view, null);
        suspensionBar2 = sceneFrameLayout
                .findViewById(R.id.title_bar);
        recyclerViewScenes = sceneFrameLayout.findViewById(R.id.recycler_view);
        // Scenes are read in the order getSortableScenes returns them; initSceneData groups them
        // under their gateway's all-scenes section.
        sceneSections = initSceneData(BaseApplication.sqHelper.getSortableScenes());
        if (sceneSections.isEmpty()) {
            suspensionBar2.setVisibility(View.GONE);
        }
        multiSceneRvAdapter = new MultiSectionRvAdapter(getBaseContext(), sceneSections) {

            @Override
            protected void initIcon(ImageView ivIcon, SpinnerBean spinnerBean) {
                String id = spinnerBean.getId();
                IotSceneDTO sceneDTO = BaseApplication.sqHelper.getSceneQuickly(id);
                if (sceneDTO != null) {
                    ivIcon.setTag(id);
                    Bitmap bitmap = sceneDTO.getBitmap("icon", bitmap1 -> {
                        if (bitmap1 != null && id.equals(ivIcon.getTag())) {
                            ivIcon.setImageBitmap(bitmap1);
                        }
                    });
                    ivIcon.setImageBitmap(bitmap);
                }

            }
        };

        // Same rule as the device listener, mirrored for scenes, and it updates the scene tab
        // title.
        multiSceneRvAdapter.setOnSelectChangeListener((mSelectCount, totalCount) -> {
            tabScene.setText(getResources().getString(R.string.scene) + "(" + mSelectCount + "/" + totalCount + ")");
            mSelectSceneCount = mSelectCount;
            if (mSelectDeviceCount + mSelectSceneCount > 0) {
                tvShare.setTextColor(getResources().getColor(R.color.color_primary));
                tvShare.setEnabled(true);
            } else {
                tvShare.setTextColor(getResources().getColor(R.color.color_grey));
                tvShare.setEnabled(false);
            }
            mTabSegment.notifyDataChanged();
        });
        LinearLayoutManager sceneLayoutManager = new LinearLayoutManager(this);
        recyclerViewScenes.setLayoutManager(sceneLayoutManager);
        recyclerViewScenes.setAdapter(multiSceneRvAdapter);
        sceneTitleTextView = suspensionBar2.findViewById(R.id.id_textView);
        recyclerViewScenes.addOnScrollListener(new StickyOnScrollListener<MultiSectionRvAdapter.MyTvHolder>(suspensionBar2,
                multiSceneRvAdapter, sceneLayoutManager) {
            @Override
            protected void updateSuspensionBar(int index) {
                SpinnerBean spinnerBean = multiSceneRvAdapter.getItem(index);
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


        viewList.add(deviceFrameLayout);
        viewList.add(sceneFrameLayout);

        //ViewPager加载适配器
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
        viewPager.setAdapter(viewPagerAdapter);
        // A limit equal to the page count keeps both list pages attached while the user swipes
        // between the two tabs.
        viewPager.setOffscreenPageLimit(viewList.size());
        //tabSegment
        final int normalColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.black_light);
        final int selectColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.color_primary);

        mTabSegment.reset();
        mTabSegment.setDefaultNormalColor(normalColor);
        mTabSegment.setDefaultSelectedColor(selectColor);
        mTabSegment.setHasIndicator(true);
        mTabSegment.setIndicatorPosition(false);
        mTabSegment.setIndicatorWidthAdjustContent(false);

        // Only leaf items in beanList are counted, so gateway and area header rows are left out.
        // Two areas with 3 and 4 devices give a starting title of "(0/7)".
        int deviceCount = 0;
        if (deviceSections != null) {
            for (MultiSectionRvAdapter.Section section : deviceSections) {
                if (section.beanList != null) {
                    deviceCount += section.beanList.size();
                }
            }
        }
        int sceneCount = 0;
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
        // Passing false keeps the two tabs added above instead of taking titles from the pager
        // adapter.
        mTabSegment.setupWithViewPager(viewPager, false);
    }

    /**
     * Flattens the map into header and item sections in map order. A gateway header (paraValue
     * "1") is added whenever the snCode differs from the previous entry's. Each area section
     * (paraValue "2") follows, holding its devices (paraValue "3"). Because only consecutive
     * entries are compared, the map's insertion order keeps a gateway's areas together. For
     * example, keys "a|SN1", "b|SN1", "c|SN2" give header SN1, area a, area b, header SN2, area c.
     */
    private List<MultiSectionRvAdapter.Section> initDeviceData(LinkedHashMap<String, LinkedList<AppDevice>> map) {
        List<MultiSectionRvAdapter.Section> result = new ArrayList<>();
        String preSnCode = null;
        Iterator<Map.Entry<String, LinkedList<AppDevice>>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, LinkedList<AppDevice>> entry = entries.next();
            String[] ser = entry.getKey().split("\\|");
            // The snCode is the last "|"-separated part of the key; a key without "|" is used
            // whole.
            String snCode = ser[ser.length - 1];
            JSONObject gObject = snCodeMap.getJSONObject(snCode);
            String snCodeName = gObject.getString("name");
            // The gateway label gets a fixed prefix, and an empty name is replaced by a default
            // label.
            snCodeName = "网关 | " + (StringUtil.isEmpty(snCodeName) ? "我的网关" : snCodeName);
            if (!StringUtil.isEqual(preSnCode, snCode)) {
                MultiSectionRvAdapter.Section gSection = new MultiSectionRvAdapter.Section();
                SpinnerBean gSpinnerBean = new SpinnerBean();
                gSpinnerBean.setId(snCode);
                gSpinnerBean.setParaName(snCodeName);
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("type", GATEWAY);
                dataMap.put(SN_CODE, snCode);
                dataMap.put(SN_CODE_NAME, snCodeName);
                gSpinnerBean.setDataMap(dataMap);
                gSpinnerBean.setParaValue("1");
                gSection.spinnerBean = gSpinnerBean;
                result.add(gSection);
                preSnCode = snCode;
            }
            // The area is looked up by the full map key. When no area is found, that entry's
            // devices are not listed, although its gateway header may already have been added
            // above.
            IotAreaDTO areaDTO = SqliteHelper.getInstance().getAreaQuickly(entry.getKey());
            if (areaDTO != null) {
                MultiSectionRvAdapter.Section section = new MultiSectionRvAdapter.Section();
                SpinnerBean spinnerBean = new SpinnerBean();
                spinnerBean.setId(entry.getKey());

                List<String> paraNames = new LinkedList<>();
                paraNames.add(areaDTO.getName());
                Map<String, Object> map1 = new HashMap<>();
                map1.put("type", AREA);
                map1.put("fold", false);
                map1.put(REAL_ID, areaDTO.realId());
                map1.put(SN_CODE, snCode);
                map1.put(SN_CODE_NAME, snCodeName);
                spinnerBean.setDataMap(map1);
                spinnerBean.setParaValue("2");

                // Walks up parent ids and inserts each ancestor at the front, so the path reads
                // root first. For example, Home, then Floor1, then Kitchen joins to
                // "Home/Floor1/Kitchen". The walk stops at an empty parentId or a parent that is
                // not found.
                while (areaDTO != null && !StringUtil.isEmpty(areaDTO.getParentId())) {
                    areaDTO = SqliteHelper.getInstance().getAreaQuickly(areaDTO.getParentId());
                    if (areaDTO != null) {
                        paraNames.add(0, areaDTO.getName());
                    }
                }
                spinnerBean.setParaName(StringUtil.join("/", paraNames));
                section.spinnerBean = spinnerBean;
                section.beanList = new ArrayList<>();
                for (AppDevice appDevice : entry.getValue()) {
                    SpinnerBean eSpinnerBean = new SpinnerBean();
                    eSpinnerBean.setId(appDevice.getId());
                    eSpinnerBean.setParentId(entry.getKey());
                    // A device with a controlId is shown with a group suffix and typed CONTROL,
                    // which decides whether its realId goes to "controlIds" or "deviceIds" when
                    // sharing.
                    eSpinnerBean.setParaName(StringUtil.isEmpty(appDevice.getControlId()) ? appDevice.getName() : appDevice.getName() + "「群组」");
                    eSpinnerBean.setParaValue("3");
                    Map<String, Object> eDataMap = new HashMap<>();
                    eDataMap.put("type", StringUtil.isEmpty(appDevice.getControlId()) ? DEVICE : CONTROL);
                    eDataMap.put(REAL_ID, appDevice.realId());
                    eDataMap.put(SN_CODE, snCode);
                    eDataMap.put(SN_CODE_NAME, snCodeName);
                    eSpinnerBean.setDataMap(eDataMap);
                    section.beanList.add(eSpinnerBean);
                }
                result.add(section);
            }
        }
        return result;
    }

    /**
     * Groups scenes per gateway under one "all scenes" section, whose id is "allScene|" plus the
     * snCode. sectionMap finds an existing section by that id, so a later scene from an
     * already-seen gateway joins its section even when other gateways came in between. For
     * example, scenes from SN1, SN2, SN1 give two gateway headers, and the third scene goes into
     * SN1's section.
     */
    private List<MultiSectionRvAdapter.Section> initSceneData(List<IotSceneDTO> list) {
        List<MultiSectionRvAdapter.Section> result = new ArrayList<>();
        String preSnCode = null;
        Map<String, MultiSectionRvAdapter.Section> sectionMap = new HashMap<>();
        for (IotSceneDTO sceneDTO : list) {
            String snCode = sceneDTO.getSnCode();
            JSONObject gObject = snCodeMap.getJSONObject(snCode);
            String snCodeName = gObject.getString("name");
            snCodeName = "网关 | " + (StringUtil.isEmpty(snCodeName) ? "我的网关" : snCodeName);
            String allSceneId = "allScene|" + snCode;
            MultiSectionRvAdapter.Section section = sectionMap.get(allSceneId);
            // A gateway header and its all-scenes section are always created together, and
            // preSnCode is updated at the same time.
            if (section == null && !StringUtil.isEqual(preSnCode, snCode)) {
                MultiSectionRvAdapter.Section gSection = new MultiSectionRvAdapter.Section();
                SpinnerBean gSpinnerBean = new SpinnerBean();
                gSpinnerBean.setId(snCode);
                gSpinnerBean.setParaName(snCodeName);
                gSpinnerBean.setParaValue("1");
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("type", GATEWAY);
                dataMap.put(SN_CODE, snCode);
                dataMap.put(SN_CODE_NAME, snCodeName);
                gSpinnerBean.setDataMap(dataMap);
                gSection.spinnerBean = gSpinnerBean;
                result.add(gSection);

                section = new MultiSectionRvAdapter.Section();
                SpinnerBean spinnerBean = new SpinnerBean();
                spinnerBean.setId(allSceneId);
                spinnerBean.setParaName("全部场景");
                spinnerBean.setParaValue("2");
                Map<String, Object> map1 = new HashMap<>();
                map1.put("type", ALL_SCENE);
                map1.put("fold", false);
                map1.put(SN_CODE, snCode);
                map1.put(SN_CODE_NAME, snCodeName);
                map1.put(REAL_ID, ALL_SCENE);
                spinnerBean.setDataMap(map1);
                section.spinnerBean = spinnerBean;
                section.beanList = new ArrayList<>();
                result.add(section);
                sectionMap.put(allSceneId, section);

                preSnCode = snCode;
            }
            SpinnerBean sSpinnerBean = new SpinnerBean();
            sSpinnerBean.setId(sceneDTO.getId());
            // Scene items point back to their all-scenes section through the parent id, just as
            // device items point to their area key.
            sSpinnerBean.setParentId(allSceneId);
            sSpinnerBean.setParaName(sceneDTO.getName());
            sSpinnerBean.setParaValue("3");
            Map<String, Object> sDataMap = new HashMap<>();
            sDataMap.put("type", SCENE);
            sDataMap.put(REAL_ID, sceneDTO.realId());
            sDataMap.put(SN_CODE, snCode);
            sDataMap.put(SN_CODE_NAME, snCodeName);
            sSpinnerBean.setDataMap(sDataMap);
            if (section != null) {
                section.beanList.add(sSpinnerBean);
            }
        }
        return result;
    }


    private void initListener() {
        // The back icon closes the screen; the share text gets a press-scale touch effect before
        // its click handler runs.
        ivBtn.setOnClickListener(view -> back());
        tvShare.setOnTouchListener(TouchUtil.getTouchScaleListener());
        tvShare.setOnClickListener(v -> {
            JSONObject result = getGatewaySelectedData();
            // An empty result means no leaf item is selected, so a toast is shown and no request
            // is sent.
            if (result.isEmpty()) {
                ToastUtil.showShort("您还没有选择任何设备或场景");
            } else {
                JSONObject params = new JSONObject();

                // The request body has the form {"gateway": {snCode: {"deviceIds": [...],
                // "controlIds": [...], "sceneIds": [...]}}}, built by getGatewaySelectedData.
                params.put("gateway", result);
                TaskShareDevice task = new TaskShareDevice(params, new TaskShareDevice.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFinish(boolean success, String code) {
                        // Only a successful result builds and shares the message; failure and
                        // cancel do nothing here.
                        if (success) {
                            LogUtil.d(TAG, "code=" + code);

                            String content = getResources().getString(R.string.share_content);
                            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                            // Replaces the %code, %app and %home placeholders in the share
                            // template with the returned code, the app name and the current home
                            // name.
                            content = content.replace("%code", code).replace("%app", getResources().getString(R.string.app_name))
                                    .replace("%home", userInfo.home().getHomeName());
                            // 30 * 60 * 1000 = 1,800,000 ms, so %time is filled with the time 30
                            // minutes from now. For example, 14:05 is shown as 14:35, formatted
                            // with date and minutes.
                            long time = System.currentTimeMillis() + 30 * 60 * 1000;
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(time);
                            content = content.replace("%time", StringUtil.getFormatTime(calendar.getTime(), "yyyy-MM-dd HH:mm"));
                            ShareUtil.shareText(getApplicationContext(), "分享设备", content);
                            // The returned code is stored against the current user id after the
                            // share sheet is started.
                            BaseApplication.sqHelper.setShareCode(code, userInfo.getId());
                        }
                    }
                });
                task.execute();
            }
        });
    }

    /**
     * Scans both section lists for selected leaf items (paraValue 3) and groups their REAL_ID
     * values by SN_CODE. Gateway objects and id arrays are created only on first use, so only
     * gateways and arrays with a selection appear. For example, one selected device and one
     * selected scene on SN1 give {SN1: {deviceIds: [d], sceneIds: [s]}}.
     */
    public JSONObject getGatewaySelectedData() {
        JSONObject result = new JSONObject();
        for (MultiSectionRvAdapter.Section section : deviceSections) {
            if (section.beanList != null) {
                for (SpinnerBean spinnerBean : section.beanList) {
                    if (Integer.parseInt(spinnerBean.getParaValue()) == 3 && spinnerBean.isSelectedState()) {
                        String snCode = (String) spinnerBean.getDataMap().get(SN_CODE);
                        JSONObject gItem = result.getJSONObject(snCode);
                        if (gItem == null) {
                            gItem = new JSONObject();
                            result.put(snCode, gItem);
                        }
                        JSONArray array;
                        // Items are sorted into arrays by their data map type; an item that is
                        // neither DEVICE nor CONTROL adds nothing, though its gateway object has
                        // already been created.
                        if (DEVICE.equals(spinnerBean.getDataMap().get("type"))) {
                            array = gItem.getJSONArray("deviceIds");
                            if (array == null) {
                                array = new JSONArray();
                                gItem.put("deviceIds", array);
                            }
                            array.add((String) spinnerBean.getDataMap().get(REAL_ID));
                        } else if (CONTROL.equals(spinnerBean.getDataMap().get("type"))) {
                            array = gItem.getJSONArray("controlIds");
                            if (array == null) {
                                array = new JSONArray();
                                gItem.put("controlIds", array);
                            }
                            array.add((String) spinnerBean.getDataMap().get(REAL_ID));
                        }
                    }
                }
            }
        }
        // The scene pass reuses the gateway objects from the device pass, so a gateway with both
        // kinds of selection ends up with one object holding all its arrays.
        for (MultiSectionRvAdapter.Section section : sceneSections) {
            if (section.beanList != null) {
                for (SpinnerBean spinnerBean : section.beanList) {
                    if (Integer.parseInt(spinnerBean.getParaValue()) == 3 && spinnerBean.isSelectedState()) {
                        String snCode = (String) spinnerBean.getDataMap().get(SN_CODE);
                        JSONObject gItem = result.getJSONObject(snCode);
                        if (gItem == null) {
                            gItem = new JSONObject();
                            result.put(snCode, gItem);
                        }
                        JSONArray array = gItem.getJSONArray("sceneIds");
                        if (array == null) {
                            array = new JSONArray();
                            gItem.put("sceneIds", array);
                        }
                        array.add((String) spinnerBean.getDataMap().get(REAL_ID));
                    }
                }
            }
        }
        return result;
    }

}
