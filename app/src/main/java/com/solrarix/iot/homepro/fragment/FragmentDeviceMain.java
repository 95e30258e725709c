/*
 * Runs the home screen and the nested area screen, each made of a collapsible header,
 * pull-to-refresh, and a two-tab pager that holds a device list and an optional area list. The
 * "panelType" argument picks the mode: ACTIVITY shows a back arrow and an area title, and any
 * other value shows the home name, a sensor reading line and an add menu. onCreateView registers a
 * broadcast receiver, reads the arguments, then calls initView, which wires the header, the tabs
 * and the child fragments. Broadcasts then drive reDeviceList and reAreas, which push reloads into
 * the child fragments and refresh the static thSensorDevice shared by every instance. onDestroy
 * unregisters the receiver.
 */
package com.solrarix.iot.homepro.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.DevicePropertyValue;
import com.solrarix.appcore.entity.EventDeviceBean;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.BindHomeActivity;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.activity.DeviceMainActivity;
import com.solrarix.iot.homepro.activity.InfraredListActivity;
import com.solrarix.iot.homepro.activity.IntervalEventsActivity;
import com.solrarix.iot.homepro.activity.MyCaptureActivity;
import com.solrarix.iot.homepro.activity.ZigBeeListActivity;
import com.solrarix.iot.homepro.adapter.ComFragmentAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.AreaCardView;
import com.solrarix.iot.homepro.view.DeviceCardView;
import com.solrarix.iot.homepro.view.NoStatusBarDialog;
import com.solrarix.iot.homepro.view.SelectAddItemView;
import com.solrarix.zxinglibrary.bean.ZxingConfig;
import com.google.android.material.appbar.AppBarLayout;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 首页，包含设备列表和区域列表
 */
public class FragmentDeviceMain extends Fragment implements DeviceCardView.OnItemClickListener,
        AreaCardView.OnItemClickListener {

    private static final String TAG = "FragmentDeviceMain";
    private Toolbar toolbar;
    private TextView toolBarTitle, tvHomeName, tvHomeEnvInfo;
    private LinearLayout homeNameLayout, magicIndicatorLayout;
    private RelativeLayout homeInfoLayout;
    /**
     * Registered in onCreateView and unregistered, then set to null, in onDestroy; both steps
     * happen only while an activity is attached.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Decides whether the tab bar is shown; reset to true before each check, and only
     * checkIndicator can turn it off.
     */
    private boolean indicatorVisible;
    /**
     * Comes from the "parentGroupId" argument; null or empty means the top level, where
     * getFragments uses every area instead of one area's children.
     */
    private String mCurrentGroupId;
    /**
     * True while the app bar is expanded; the offset listener keeps it current, and initView
     * applies it once without animation, so setExpanded only moves the bar when called before the
     * view is built.
     */
    private boolean expanded = true;
    private SmartRefreshLayout mRefreshLayout;
    private ImageView ivBack, ivHeader, ivAddHome;
    private ClassicsHeader classicsHeader;
    private View toolBarShadow;
    /**
     * Becomes true only when the app bar is fully collapsed (ratio exactly 1) and is cleared on
     * the first offset below that.
     */
    private boolean indicatorTitleVisible;
    private ViewPager viewPager;
    private AppBarLayout appBarLayout;
    private QMUITabSegment tabSegment;
    /**
     * Index of the last selected tab: 0 is the device page and anything else is the area page.
     */
    private int tabIndex = 0;
    /**
     * Created lazily in getFragments and reused on later calls; reDeviceList assumes it exists.
     */
    private FragmentDeviceList fragmentDeviceList;
    /**
     * Stays null when getFragments decides there is no area page, so every use is null-checked.
     */
    private FragmentAreaList fragmentAreaList;
    private Dialog dialog;
    /**
     * Static, so every instance reads and overwrites the same sensor; reassigned on each
     * reDeviceList and read by the receiver and freshSensorView.
     */
    public static AppDevice thSensorDevice;
    /**
     * Compared only against ACTIVITY; null or any other value selects home-panel mode.
     */
    private String mPanelType;
    public static final String ACTIVITY = "activity";
    public static final String FRAGMENT = "fragment";
    /**
     * From the "parentOnly" argument, default false; when true the screen covers only this area,
     * which hides the tab bar and the area page and appends a suffix to the title.
     */
    private boolean mParentOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        // One receiver listens for data, area, device, product, control, user and clear-home
        // actions; the work for each action is in MyBroadcastReceiver.onReceive.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.jsonConfig.prepared.action");
        intentFilter.addAction("android.data.refresh.action");
        intentFilter.addAction("android.area.update.action");
        intentFilter.addAction("android.device.property.update.action");
        intentFilter.addAction("android.device.info.update.action");
        intentFilter.addAction("android.deviceList.update.action");
        intentFilter.addAction("android.product.update.action");
        intentFilter.addAction("android.control.update.action");
        intentFilter.addAction("android.userInfo.update.action");
        intentFilter.addAction("android.clearHomeData.action");
        intentFilter.addAction("android.data.refresh.action");
        if (getActivity() != null) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; registration is skipped
            // when the fragment has no activity.
            ContextCompat.registerReceiver(getActivity(), broadcastReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        ivBack = view.findViewById(R.id.iv_back);
        ivHeader = view.findViewById(R.id.iv_header);
        ivAddHome = view.findViewById(R.id.iv_add_home);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        classicsHeader = view.findViewById(R.id.classicsHeader);
        toolbar = view.findViewById(R.id.toolbar);
        homeInfoLayout = view.findViewById(R.id.toolbar_home_info);
        homeNameLayout = view.findViewById(R.id.home_name_layout);
        tvHomeName = view.findViewById(R.id.toolbar_title_homeInfo);
        tvHomeEnvInfo = view.findViewById(R.id.tv_home_env_info);
        toolBarTitle = view.findViewById(R.id.toolbar_title);
        toolBarShadow = view.findViewById(R.id.tool_bar_shadow);
        viewPager = view.findViewById(R.id.view_pager);
        appBarLayout = view.findViewById(R.id.scrollView);
        magicIndicatorLayout = view.findViewById(R.id.alphaIndicator_layout);
        tabSegment = view.findViewById(R.id.alphaIndicator);
        // Without arguments the defaults stay: home-panel mode, top-level group and parentOnly
        // false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mPanelType = arguments.getString("panelType");
            mCurrentGroupId = arguments.getString("parentGroupId");
            mParentOnly = arguments.getBoolean("parentOnly", false);
        }
        indicatorVisible = true;
        // initView needs both the bound views and the parsed arguments, so it must run after both
        // steps above.
        initView();
        return view;
    }

    private void initView() {
        // Activity mode pads the toolbar under the status bar and collapses the home info block;
        // home mode does the reverse, fills in the home name and opens BindHomeActivity on tap.
        if (ACTIVITY.equals(mPanelType)) {
            toolbar.setVisibility(View.VISIBLE);
            StatusBarUtil.setPaddingSmart(getContext(), toolbar);
            StatusBarUtil.clearHeightAndPadding(getContext(), homeInfoLayout);
        } else {
            StatusBarUtil.clearHeightAndPadding(getContext(), toolbar);
            homeInfoLayout.setVisibility(View.VISIBLE);
            StatusBarUtil.setPaddingSmart(getContext(), homeInfoLayout);
            refreshWithUserInfo();
            homeNameLayout.setOnClickListener(view -> {
                Intent intent = new Intent(getContext(), BindHomeActivity.class);
                startActivity(intent);
            });
        }

        // With no stored user the method ends here, so no refresh listener, tabs, pager adapter or
        // click handlers are set up.
        if (BaseApplication.sqHelper.getUserInfo() == null) {
            return;
        }
        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onHeaderPulling(RefreshHeader header, float percent, int offset, int headerHeight, int extendHeight) {
                // 下拉加载时防止顶部图片产生空白间隙
                ivHeader.setTranslationY(offset / 2f);
            }

            @Override
            public void onHeaderReleasing(RefreshHeader header, float percent, int offset, int headerHeight, int extendHeight) {
                ivHeader.setTranslationY(offset / 2f);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The callback result is passed to finishRefresh, which closes the header 2000 ms
                // later and marks it as success or failure.
                BaseApplication.getInstance().refreshData(result -> {
                    mRefreshLayout.finishRefresh(2000, result);
                });
            }
        });
        mRefreshLayout.setOnRefreshListener(refreshlayout -> {
            // 空实现
        });
        // The stored time is in seconds and Date needs milliseconds, so it is multiplied by 1000;
        // for example, "1700000000" becomes 1700000000000 ms. A non-numeric value makes parseLong
        // throw.
        String updateTime = SqliteHelper.helper.getDict("update_time", "data");
        if (updateTime != null) {
            Date date = new Date();
            date.setTime(Long.parseLong(updateTime) * 1000);
            classicsHeader.setLastUpdateTime(date);
        }

        // Color 0 has alpha 0, so the toolbar starts fully transparent and the header image shows
        // through.
        toolbar.setBackgroundColor(0);
        //　滚动标题栏设置透明度渐变
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            // 滚动部分设置透明度渐变
            float v = verticalOffset * 1.f;
            // verticalOffset runs from 0 (expanded) to minus the total scroll range (collapsed),
            // so f runs from 0 to 1; with a range of 300 and an offset of -150, f is 0.5 and the
            // backgrounds are drawn at half their alpha.
            float f = Math.abs(v) / appBarLayout.getTotalScrollRange();
            appBarLayout.setBackgroundColor(changeAlpha(ContextCompat.getColor(BaseApplication.getContext(),
                    R.color.white), f));
            int color = changeAlpha(ContextCompat.getColor(BaseApplication.getContext(),
                    R.color.main_background), f);
            viewPager.setBackgroundColor(color);
            // The area list's sticky bar gets the same faded color so it matches the pager
            // background.
            if (fragmentAreaList != null) {
                fragmentAreaList.setStickyBarBackgroundColor(color);
            }
            // 底部阴影渐变
            if (Math.abs(v) / appBarLayout.getTotalScrollRange() < 0.5) {
                toolBarShadow.setVisibility(View.GONE);
            } else {
                toolBarShadow.setVisibility(View.VISIBLE);
                toolBarShadow.setAlpha(Math.abs(v) / appBarLayout.getTotalScrollRange());
            }

            // On the first frame after leaving the fully collapsed state, both lists scroll to the
            // top and the bar counts as expanded; only an exact ratio of 1 counts as collapsed.
            if (indicatorTitleVisible && Math.abs(v) / appBarLayout.getTotalScrollRange() < 1) {
                if (fragmentDeviceList != null) {
                    fragmentDeviceList.scrollToPosition(0, 0);
                }
                if (fragmentAreaList != null) {
                    fragmentAreaList.scrollToPosition(0, 0);
                }
                indicatorTitleVisible = false;
                expanded = true;
            } else if (Math.abs(v) / appBarLayout.getTotalScrollRange() == 1) {
                indicatorTitleVisible = true;
                expanded = false;
            }
        });
        // Applies the stored expanded state without animation, such as a value passed in through
        // setExpanded.
        appBarLayout.setExpanded(expanded, false);
        int normalColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_normal);
        int selectColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_selected);
        // Clears any existing tabs, so a repeated initView still ends with exactly the two tabs
        // added below.
        tabSegment.reset();
        tabSegment.setDefaultNormalColor(normalColor);
        tabSegment.setDefaultSelectedColor(selectColor);
        tabSegment.setIndicatorWidthAdjustContent(false);
        QMUITabSegment.Tab tab1 = new QMUITabSegment.Tab(getString(R.string.device));
        QMUITabSegment.Tab tab2 = new QMUITabSegment.Tab(getString(R.string.area));
        tabSegment.addTab(tab1);
        tabSegment.addTab(tab2);
        tabSegment.setMode(1);
        FragmentManager fm = getChildFragmentManager();
        // The adapter may get one or two pages from getFragments, while the tab bar always has two
        // tabs; checkIndicator hides the bar in the cases where the area page is left out.
        viewPager.setAdapter(new ComFragmentAdapter(fm, getFragments()));
        // A limit of 2 keeps the neighboring page alive off screen, so with at most two pages
        // neither page is destroyed when swiping between them.
        viewPager.setOffscreenPageLimit(2);
        // Passing false keeps the two tabs added above instead of rebuilding tabs from adapter
        // titles.
        tabSegment.setupWithViewPager(viewPager, false);
        checkIndicator();
        tabSegment.addOnTabSelectedListener(new QMUITabSegment.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                // While the bar is not collapsed, switching tabs scrolls the chosen list to the
                // top; choosing the area tab also reloads the area list without a jump.
                tabIndex = index;
                if (tabIndex == 0) {
                    if (fragmentDeviceList != null) {
                        if (!indicatorTitleVisible) {
                            fragmentDeviceList.scrollToPosition(0, 0);
                        }
                    }
                } else {
                    if (fragmentAreaList != null) {
                        if (!indicatorTitleVisible) {
                            fragmentAreaList.scrollToPosition(0, 0);
                        }
                        fragmentAreaList.reArea(false);
                    }
                }
            }

            @Override
            public void onTabUnselected(int index) {

            }

            @Override
            public void onTabReselected(int index) {

            }

            @Override
            public void onDoubleTap(int index) {

            }
        });
        // The add menu exists only in home-panel mode, and it opens only while an activity is
        // attached.
        if (!ACTIVITY.equals(mPanelType)) {
            ivAddHome.setOnClickListener(view -> {
                if (getActivity() == null) {
                    return;
                }
                showDialog(view);
            });
        }
        // The back arrow reacts only in activity mode, where it walks up one area level.
        ivBack.setOnClickListener(view -> {
            if (ACTIVITY.equals(mPanelType)) {
                // 返回到上层区域
                back();
            }
        });
    }

    private void showDialog(View view) {
        // The dialog and its item listener are built once and reused, so the delayed action always
        // posts on the view passed on the first call.
        if (dialog == null) {
            SelectAddItemView selectView = new SelectAddItemView(getContext());
            Context ctx = getContext();
            if (ctx != null) {
                dialog = new NoStatusBarDialog(ctx, R.style.dialogutil_popwindow_style);
            }
            // Without a context no dialog is made, and nothing is shown on this call.
            if (dialog == null) {
                return;
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(selectView);
            // Position 0 opens the QR scanner, 1 the ZigBee list and 2 the infrared list; 1 and 2
            // need a user with a home id, otherwise a toast is shown. The action runs 100 ms after
            // the dismiss.
            selectView.setOnItemClickListener(position -> {
                dialog.dismiss();
                view.postDelayed(() -> {
                    switch (position) {
                        case 0: {
                            openQrCode();
                        }
                        break;
                        case 1: {
                            if (getActivity() == null) {
                                return;
                            }
                            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                            if (userInfo == null || StringUtil.isEmpty(userInfo.getHomeId())) {
                                ToastUtil.showShort(getResources().getString(R.string.no_home_tips));
                            } else {
                                Intent intent = new Intent(getActivity(), ZigBeeListActivity.class);
                                getActivity().startActivity(intent);
                            }
                        }
                        break;
                        case 2: {
                            if (getActivity() == null) {
                                return;
                            }
                            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                            if (userInfo == null || StringUtil.isEmpty(userInfo.getHomeId())) {
                                ToastUtil.showShort(getResources().getString(R.string.no_home_tips));
                            } else {
                                Intent intent = new Intent(getActivity(), InfraredListActivity.class);
                                getActivity().startActivity(intent);
                            }
                        }
                        break;
                    }
                }, 100);
            });
        }
        // Window setup is posted to the view's queue; the dialog spans the full width, wraps its
        // height, sits at the top with its padding removed, and is shown only if it has a window.
        view.post(() -> {
            Window window = dialog.getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                decor.setPadding(0, 0, 0, 0);
                window.setWindowAnimations(R.style.dialogStyle);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);
                window.setGravity(Gravity.TOP);
                dialog.show();
            }
        });
    }

    private void openQrCode() {
        if (getActivity() == null) {
            return;
        }
        // Camera permission is requested first; the scanner starts only in the granted callback,
        // and a denial is handled by CheckPermission.
        AndPermission.with(getActivity())
                .permission(Manifest.permission.CAMERA)
                .onGranted(permissions -> {
                    Intent intent = new Intent(getActivity(), MyCaptureActivity.class);
                    // The scanner beeps, does not vibrate, decodes QR codes but not barcodes, and
                    // uses a limited scan area; the accepted "types" list travels with the intent.
                    ZxingConfig config = new ZxingConfig();
                    config.setPlayBeep(true);
                    config.setShake(false);
                    config.setDecodeBarCode(false);
                    config.setDrawText(getResources().getString(R.string.join_draw_text));
                    config.setFullScreenScan(false);
                    intent.putExtra("zxingConfig", config);
                    ArrayList<String> types = new ArrayList<>();
                    types.add("addUser");
                    types.add("info");
                    intent.putExtra("types", types);
                    startActivity(intent);
                })
                .onDenied(permissions -> {
                    CheckPermission.onDenied(getActivity(), permissions);
                }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the device list on each resume, so states changed on another screen show here.
        if (fragmentDeviceList != null) {
            fragmentDeviceList.notifyDataSetChange();
        }
    }

    /**
     * The stored home name is used when present; with no user, no home or an empty name, the
     * my_home string is shown. The sensor line is reset to its placeholder until freshSensorView
     * fills it.
     */
    private void refreshWithUserInfo() {
        UserInfo userInfo = SqliteHelper.helper.getUserInfo();
        String homeName = "";
        if (userInfo != null) {
            if (userInfo.home() != null) {
                homeName = userInfo.home().getHomeName();
            }
        }
        tvHomeName.setText(StringUtil.isEmpty(homeName) ? getResources().getString(R.string.my_home) : homeName);
        tvHomeEnvInfo.setText(getResources().getString(R.string.no_home_env_info));
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * @return 用于判断下级区域是否折叠
     */
    public boolean getExtended() {
        // Returns the flag the offset listener keeps current, so callers such as an area screen
        // can start in the same expanded state.
        return expanded;
    }

    /**
     * 改变颜色中的透明色值
     *
     * @param percent 百分比的透明色
     * @return 改变之后的颜色的int值
     */
    private int changeAlpha(int color, float percent) {
        // Keeps the RGB channels and scales only the existing alpha, truncating the result; for
        // example, alpha 255 with percent 0.5 gives 127, and percent 0 gives a fully transparent
        // color.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // 在 RGB 中加入百分比
        /*
         * 方法 Color.argb():
         *     public static int argb (int alpha, int red,int green, int blue)
         *     Parameters
         *         alpha 透明 透明度，该值为 0～255 之间
         *         red 颜色
         *         green 颜色
         *         blue 颜色
         */
        int alpha = Color.alpha(color);
        return Color.argb((int) (alpha * percent), red, green, blue);
    }

    public void back() {
        // Does nothing when no group id is set, which is the case on the top-level home screen.
        if (!StringUtil.isEmpty(mCurrentGroupId)) {
            IotAreaDTO currentAreaDTO = BaseApplication.sqHelper.getAreaQuickly(mCurrentGroupId);
            if (currentAreaDTO != null) {
                IotAreaDTO parentArea;
                String parentAreaId = currentAreaDTO.getParentId();
                // In parent-only mode the lookup uses the current id again, so that area is always
                // found and back reopens it in full mode (parentOnly false); otherwise it moves to
                // the real parent.
                if (mParentOnly) {
                    parentArea = BaseApplication.sqHelper.getAreaQuickly(mCurrentGroupId);
                } else {
                    parentArea = BaseApplication.sqHelper.getAreaQuickly(parentAreaId);
                }
                if (parentArea != null) {
                    // The cast requires the host activity to be DeviceMainActivity.
                    if (getActivity() != null) {
                        ((DeviceMainActivity) getActivity()).changeTo(parentArea, false);
                    }
                } else {
                    // A top-level area has no parent, so activity mode scrolls the main screen's
                    // list to the top and closes this activity.
                    if (ACTIVITY.equals(mPanelType)) {
                        // 回到全部产品页
                        if (MainActivity.mainActivity != null) {
                            MainActivity.mainActivity.deviceMainScrollTo(0, 0);
                        }
                        if (getActivity() != null &&
                                !getActivity().isFinishing()) {
                            AppActivityManager.finishActivity(getActivity());
                        }
                    }
                }
            } else {
                // The current area is no longer in the database, and the same exit path is taken.
                if (ACTIVITY.equals(mPanelType)) {
                    // 说明删除了最底层的区域
                    if (MainActivity.mainActivity != null) {
                        MainActivity.mainActivity.deviceMainScrollTo(0, 0);
                    }
                    if (getActivity() != null &&
                            !getActivity().isFinishing()) {
                        AppActivityManager.finishActivity(getActivity());
                    }
                }
            }
        }
    }

    private void checkIndicator() {
        // 默认显示指示器
        indicatorVisible = true;
        // Also called with a null or empty id at the top level, where no area is found and the
        // indicator stays visible.
        IotAreaDTO ent = BaseApplication.sqHelper.getAreaQuickly(mCurrentGroupId);
        if (ent != null) {
            // 更新titleView
            refreshTitle(ent);
            // 根据子区域设置指示器是否显示
            if (ACTIVITY.equals(mPanelType)) {
                List<IotAreaDTO> children = ent.getChildren();
                // Only activity mode can hide the indicator, and only when the area has no
                // children or covers just itself.
                if (children == null || children.size() == 0 || mParentOnly) {
                    indicatorVisible = false;
                }
            }
        }
        if (indicatorVisible) {
            magicIndicatorLayout.setVisibility(View.VISIBLE);
        } else {
            magicIndicatorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新Activity标题
     */
    private void refreshTitle(IotAreaDTO entity) {
        // Builds "parent-area" when a parent exists and the mode is not parent-only, for example
        // "Floor 1-Kitchen"; parent-only mode drops the parent and appends the suffix. A null area
        // leaves the title unchanged.
        if (entity != null) {
            String suffix = "";
            if (mParentOnly) {
                suffix = "-本区域";
            }
            String tmpTitle = "";
            IotAreaDTO parent = SqliteHelper.helper.getAreaQuickly(entity.getParentId());
            if (parent != null && !mParentOnly) {
                tmpTitle = parent.getName() + "-";
            }
            tmpTitle = tmpTitle + entity.getName() + suffix;
            toolBarTitle.setText(tmpTitle);
        }
    }

    private List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        // The device page is always first and is reused across calls, with its group and mode
        // refreshed each time.
        if (fragmentDeviceList == null) {
            fragmentDeviceList = new FragmentDeviceList();
        }
        fragmentDeviceList.setCurrentGroupId(mCurrentGroupId);
        fragmentDeviceList.setParentOnly(mParentOnly);
        fragments.add(fragmentDeviceList);

        List<IotAreaDTO> areas;
        // Below the top level, the candidate areas are the current area's children; at the top
        // level they are all areas. A missing current area gives null, which counts as no areas.
        if (!StringUtil.isEmpty(mCurrentGroupId)) {
            IotAreaDTO currentArea = BaseApplication.sqHelper.getAreaQuickly(mCurrentGroupId);
            areas = currentArea != null ? currentArea.getChildren() : null;
        } else {
            areas = BaseApplication.sqHelper.getAreas();
        }
        boolean hasAreas = areas != null && areas.size() > 0 && !mParentOnly;
        // The area page is made when there are sub-areas or in home-panel mode; for example, an
        // activity-mode area without children gets only the device page. An area page that already
        // exists is not added again, so a second call returns only the device page.
        if (fragmentAreaList == null && (hasAreas || !ACTIVITY.equals(mPanelType))) {
            fragmentAreaList = new FragmentAreaList();
            fragmentAreaList.setParentAreaId(mCurrentGroupId);
            fragments.add(fragmentAreaList);
        }
        return fragments;
    }

    public void scrollTo(int x, int y) {
        // Scrolls the AppBarLayout view directly and does not change the expanded flag.
        appBarLayout.scrollTo(x, y);
    }

    /**
     * 刷新设备列表
     *
     * @param jump 是否需要跳转
     */
    public void reProducts(boolean jump) {
        // Only reloads the device list; jump is passed through unchanged.
        reDeviceList(jump);
    }

    /**
     * 刷新区域列表
     *
     * @param jump 是否需要跳转
     */
    public void reAreas(boolean jump) {
        IotAreaDTO currentAreaEnt = BaseApplication.sqHelper.getAreaQuickly(mCurrentGroupId);
        // In activity mode, a set group id that no longer resolves means the area was deleted, so
        // the screen shows a toast, closes itself and skips the reloads.
        if (!StringUtil.isEmpty(mCurrentGroupId) &&
                currentAreaEnt == null &&
                ACTIVITY.equals(mPanelType)) {
            ToastUtil.showShort(getString(R.string.group_delete));
            LogUtil.d(TAG, "当前区域已被删除");
            if (getActivity() != null &&
                    !getActivity().isFinishing()) {
                AppActivityManager.finishActivity(getActivity());
            }
            return;
        }
        if (fragmentAreaList != null) {
            fragmentAreaList.reArea(jump);
        }
        // The device list and the title are refreshed even when there is no area page;
        // refreshTitle ignores a null area.
        reDeviceList(jump);
        refreshTitle(currentAreaEnt);
    }

    public void reDeviceList(boolean jump) {
        // Reloads the list before the sensor lookup, then picks the first device of the
        // temperature-humidity sensor type into the shared static field.
        fragmentDeviceList.reDeviceList(jump);
        // 刷新温湿度传感器
        thSensorDevice = DeviceImpl.getFirstDeviceBy("FY_TYPE_temperatureHumiditySensor");
        freshSensorView();
    }

    private void freshSensorView() {
        // An offline or missing sensor shows the placeholder text instead of readings.
        if (thSensorDevice != null && thSensorDevice.online()) {
            AppProperty temperatureProperty = thSensorDevice.getProperty("0302");
            AppProperty humidityProperty = thSensorDevice.getProperty("0303");
            // Each reading stays "-" unless its property has value metadata and a non-empty raw
            // value; the shown text is parseTextWith of the raw value followed by the unit.
            String temperatureStr = "-", humidityStr = "-";
            if (temperatureProperty != null) {
                AppDevicePropertyValues values = temperatureProperty.getPropertyValues();
                String value = temperatureProperty.getDeviceProperty().getValue();
                if (values != null && !StringUtil.isEmpty(value)) {
                    temperatureStr = temperatureProperty.parseTextWith(value) + values.getUnit();
                }
            }
            if (humidityProperty != null) {
                AppDevicePropertyValues values = humidityProperty.getPropertyValues();
                String value = humidityProperty.getDeviceProperty().getValue();
                if (values != null && !StringUtil.isEmpty(value)) {
                    humidityStr = humidityProperty.parseTextWith(value) + values.getUnit();
                }
            }
            String setText = "温度：" + temperatureStr + " 湿度：" + humidityStr;
            tvHomeEnvInfo.setText(setText);
        } else {
            tvHomeEnvInfo.setText(getResources().getString(R.string.no_home_env_info));
        }
    }

    /**
     * 广播接收者
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored while no user is stored, and this also keeps the reloads
            // below away from a list that initView never built.
            if (SqliteHelper.getInstance().getUserInfo() == null) {
                return;
            }
            String action = intent.getAction();
            if ("android.device.property.update.action".equals(action)) {
                // 更新设备属性
                if (thSensorDevice == null) {
                    return;
                }
                // Only the first entry whose device id matches the cached sensor is used, and the
                // loop stops there even if that property id is not on the sensor; the matched
                // value is written into the cached device before redrawing.
                String jsonStr = intent.getStringExtra("propertyValues");
                if (!StringUtil.isEmpty(jsonStr)) {
                    List<DevicePropertyValue> values = JSONArray.parseArray(jsonStr, DevicePropertyValue.class);
                    for (int i = 0; i < values.size(); i++) {
                        DevicePropertyValue value = values.get(i);
                        if (StringUtil.isEqual(value.getDeviceId(), thSensorDevice.getId())) {
                            AppDeviceProperty property = thSensorDevice.getDevicePropertyById(value.getPropertyId());
                            if (property != null) {
                                property.setValue(value.getIdentifierValue());
                                freshSensorView();
                            }
                            break;
                        }
                    }
                }
            } else if ("android.device.info.update.action".equals(action)) {
                // 设备信息更新
                if (fragmentAreaList != null) {
                    fragmentAreaList.reArea(true);
                }
            } else if ("android.userInfo.update.action".equals(action)) {
                // 如果是用户信息更新，需要更新用户信息
                refreshWithUserInfo();
            } else if ("android.deviceList.update.action".equals(action)
                    || "android.control.update.action".equals(action)
                    || "android.jsonConfig.prepared.action".equals(action)
                    || "android.data.refresh.action".equals(action)) {
                // The device list reloads first, then reAreas, which can close a deleted area's
                // screen.
                reDeviceList(true);
                reAreas(true);
            } else if ("android.product.update.action".equals(action) ||
                    "android.area.update.action".equals(action) ||
                    "android.clearHomeData.action".equals(action)) {
                // 如果是产品数据更新，刷新区域列表、产品列表即可
                reProducts(true);
                // Product, area and clear-home changes reload the device list and areas in the
                // same way, with jump set to true.
                reDeviceList(true);
                reAreas(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only while attached, and nulls the field so the receiver is not unregistered
        // twice.
        if (broadcastReceiver != null) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        }
    }

    @Override
    public void onItemClick(View v, AppDevice item) {
        // Opens the detail screen only when none is open and the device is online; an unknown
        // product or an unsupported model gets a toast instead.
        if (DeviceDetailActivity.activity == null && item.online()) {
            if (BaseApplication.sqHelper.getIotProduct(item.getProductId()) == null) {
                ToastUtil.showShort(getResources().getString(R.string.no_support_product));
                return;
            }
            if (item.noModelSupported()) {
                ToastUtil.showShort(getResources().getString(R.string.no_support_model));
                return;
            }
            Intent intent = new Intent(getContext(), DeviceDetailActivity.class);
            intent.putExtra("deviceId", item.getId());
            // A null control id is sent as an empty string.
            intent.putExtra("controlId", item.getControlId() != null ? item.getControlId() : "");
            startActivity(intent);
        }
    }

    private void attemptJumpToInterval(AppDevice device) {
        // Offline devices get a toast; online ones must pass the same product and model checks as
        // a click, plus a network check.
        if (device.online()) {
            if (BaseApplication.sqHelper.getIotProduct(device.getProductId()) == null) {
                ToastUtil.showShort(getResources().getString(R.string.no_support_product));
                return;
            }
            if (device.noModelSupported()) {
                ToastUtil.showShort(getResources().getString(R.string.no_support_model));
                return;
            }
            SqliteHelper.NetworkStatus status = BaseApplication.sqHelper.getNetworkStatus();
            if (status.isOk()) {
                EventDeviceBean bean = device.createEventDeviceBean();
                // With no groups and no properties there is nothing to schedule, so only a toast
                // is shown.
                if (bean.getGroups().isEmpty() &&
                        bean.getProperties().isEmpty()) {
                    ToastUtil.showShort(getResources().getString(R.string.no_edit_property));
                } else {
                    Intent intent = new Intent(getContext(), IntervalEventsActivity.class);
                    intent.putExtra("sourceId", device.realId());
                    // The source is CONTROL when a control id is set, else ZIGBEE for ZigBee
                    // modules, else DEVICE.
                    if (!StringUtil.isEmpty(device.getControlId())) {
                        intent.putExtra("source", "CONTROL");
                    } else if ("ZIGBEE".equals(device.getModularTypeId())) {
                        intent.putExtra("source", "ZIGBEE");
                    } else {
                        intent.putExtra("source", "DEVICE");
                    }
                    intent.putExtra("snCode", device.getSnCode());
                    startActivity(intent);
                }
            } else {
                ToastUtil.showShort(status.getErrorMsg());
            }
        } else {
            ToastUtil.showShort(getResources().getString(R.string.no_edit_shedule));
        }
    }

    @Override
    public void onItemLongClick(View v, AppDevice item) {
        attemptJumpToInterval(item);
    }

    @Override
    public void onItemClick(View v, IotAreaDTO item) {
        // Activity mode switches the current screen to the tapped area with that area's
        // parent-only flag; home mode opens a new area screen in full mode that starts with this
        // screen's expanded state.
        if (ACTIVITY.equals(mPanelType)) {
            if (getActivity() != null) {
                ((DeviceMainActivity) getActivity()).changeTo(item, item.isParentOnly());
            }
        } else {
            Intent intent = new Intent(getContext(), DeviceMainActivity.class);
            intent.putExtra("parentAreaId", item.getId());
            intent.putExtra("parentOnly", false);
            intent.putExtra("expanded", expanded);
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View v, IotAreaDTO item) {
    }
}
