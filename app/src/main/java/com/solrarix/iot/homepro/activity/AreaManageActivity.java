/*
 * Shows the user's areas grouped under their gateways in a list with a sticky header, and lets the
 * user add, rename or delete areas by publishing signed JSON messages through the MQTT service.
 * onCreate builds the views, then the listeners, then registers a broadcast receiver.
 * initSectionData turns the stored area tree into flat gateway and area rows, with two deeper
 * levels nested in each row's sectionList. onAddOrEdit and the delete handler only publish
 * requests. The list changes when a matching broadcast arrives, which the receiver applies to the
 * adapter and deduplicates by sign. curType and mCurItem carry the clicked row from onAddOrEdit to
 * the dialog's confirm callback.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.util.ScreenUtils;
import com.solrarix.appcore.util.SignUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.MultiSectionSwipeRvAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.StickyOnScrollListener;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.InputDialog;
import com.solrarix.iot.homepro.view.TextInputView;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>区域管理</p>
 *
 */
public class AreaManageActivity extends BaseActivity {

    /**
     * GATEWAY and AREA are the values stored under the "type" key of each row's data map, marking
     * gateway header rows apart from area rows.
     */
    public static final String TAG = "AreaManageActivity";
    private static final String GATEWAY = "gateway";
    private static final String AREA = "area";

    private ImageView ivBtn;
    Toolbar toolbar;
    List<MultiSectionSwipeRvAdapter.Section> areaSections;
    MultiSectionSwipeRvAdapter multiAreaRvAdapter;
    RecyclerView recyclerViewAreas;
    LinearLayoutManager linearLayoutManager;
    View suspensionBar;
    TextView titleTextView;
    JSONObject snCodeMap;
    InputDialog dialog;
    /**
     * ADD and EDIT are the two values curType takes. The dialog's confirm callback branches on
     * them to build an "ADD" or "UPDATE" request.
     */
    private static final int ADD = 1;
    private static final int EDIT = 2;
    /**
     * curType and mCurItem are set on every onAddOrEdit call before the dialog is shown. The
     * confirm listener is created only once and reads these fields, so it always acts on the most
     * recent click.
     */
    int curType;
    MultiSectionSwipeRvAdapter.Section mCurItem;
    TextInputView textInputView;
    /**
     * mFlagSign holds the sign of the last broadcast the receiver handled, so a repeated push with
     * the same sign is skipped.
     */
    String mFlagSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_area_manage);
        ivBtn = findViewById(R.id.iv_back);
        toolbar = findViewById(R.id.toolbar);

        // initView must run before initListener, because the listeners are attached to
        // recyclerViewAreas, suspensionBar and multiAreaRvAdapter, which initView creates.
        initView();

        initListener();


        // The receiver listens only for the area push update action. Registering it as not
        // exported keeps other apps from delivering that action to it, and onDestroy unregisters
        // it.
        broadcastReceiver = new MyBroadcastReceiver();

//        创建IntentFilter
        IntentFilter filter = new IntentFilter();
//        设置接收广播的类型
        filter.addAction("android.area.push.update.action");

//        动态向系统注册广播接收器
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        // snCodeMap maps each gateway snCode to a JSON object whose "name" gives the gateway
        // title. The receiver reads it when building rows for pushed additions.
        snCodeMap = BaseApplication.sqHelper.getUserInfo().snCodeMap();
        FrameLayout stickyRecycleView = findViewById(R.id.sticky_recycle_view);
        suspensionBar = stickyRecycleView.findViewById(R.id.title_bar);
        titleTextView = suspensionBar.findViewById(R.id.id_textView);

        recyclerViewAreas = stickyRecycleView.findViewById(R.id.recycler_view);

        areaSections = initSectionData(BaseApplication.sqHelper.getAreas());
        // With no rows there is no gateway to title, so the sticky bar is hidden until the scroll
        // listener shows it again.
        if (areaSections.isEmpty()) {
            suspensionBar.setVisibility(View.GONE);
        }
        multiAreaRvAdapter = new MultiSectionSwipeRvAdapter(getBaseContext(), areaSections);

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewAreas.setLayoutManager(linearLayoutManager);
        recyclerViewAreas.setAdapter(multiAreaRvAdapter);
    }

    /**
     * Builds the flat row list: a gateway header whenever snCode changes from the previous area,
     * then one row per top-level area. For example, areas A(s1), B(s1), C(s2) give [header s1, A,
     * B, header s2, C]. Areas of one gateway must be adjacent, or that gateway gets a second
     * header. Areas whose snCode is missing from snCodeMap produce no rows. paraValue records
     * depth: "1" for a header, "2" for a top area, "3" for a child, "4" for a grandchild.
     */
    private List<MultiSectionSwipeRvAdapter.Section> initSectionData(List<IotAreaDTO> areas) {
        List<MultiSectionSwipeRvAdapter.Section> sections = new ArrayList<>();
        snCodeMap = BaseApplication.sqHelper.getUserInfo().snCodeMap();
        String preSnCode = null;
        for (IotAreaDTO area : areas) {
            String snCode = area.getSnCode();
            JSONObject jsonObject = snCodeMap.getJSONObject(snCode);
            if (jsonObject == null) {
                continue;
            }
            String snName = jsonObject.getString("name");
            // An empty gateway name falls back to "我的网关", and every title gets the "网关 | " prefix.
            // initSectionData and the receiver build the same text, so header titles match.
            snName = "网关 | " + (StringUtil.isEmpty(snName) ? "我的网关" : snName);
            if (!StringUtil.isEqual(preSnCode, snCode)) {
                MultiSectionSwipeRvAdapter.Section sectionSN = new MultiSectionSwipeRvAdapter.Section();
                SpinnerBean sbSN = new SpinnerBean();
                sbSN.setId(snCode);
                sbSN.setParaName(snName);
                Map<String, Object> map = new HashMap<>();
                map.put("type", GATEWAY);
                map.put("snCode", snCode);
                map.put("snCodeName", snName);
                sbSN.setDataMap(map);
                // A header's id is its snCode. onAddOrEdit relies on this when it compares the id
                // with the snCode in the data map to tell a header from an area.
                sbSN.setParaValue("1");
                sectionSN.spinnerBean = sbSN;
                sections.add(sectionSN);
                preSnCode = snCode;
            }
            // Areas whose id contains "others" get no row and none of their children are shown.
            // The gateway header is still added for them.
            if (!area.getId().contains("others")) {
                MultiSectionSwipeRvAdapter.Section sectionSN1 = new MultiSectionSwipeRvAdapter.Section();
                SpinnerBean sbSN1 = new SpinnerBean();
                sbSN1.setId(area.getId());
                sbSN1.setParaName(area.getName());
                Map<String, Object> map1 = new HashMap<>();
                map1.put("type", AREA);
                map1.put("fold", false);
                map1.put("snCode", snCode);
                map1.put("snCodeName", snName);
                sbSN1.setDataMap(map1);
                sbSN1.setParaValue("2");
                sectionSN1.spinnerBean = sbSN1;
                sections.add(sectionSN1);

                // Child rows go into the parent row's sectionList rather than into the returned
                // flat list. The delete handler later checks that list for children.
                List<MultiSectionSwipeRvAdapter.Section> childSections1 = sectionSN1.sectionList;
                List<IotAreaDTO> childAreas1 = area.getChildren();

                // This continue moves on to the next top-level area, because this area has no
                // children to nest.
                if (childAreas1 == null || childAreas1.isEmpty()) {
                    continue;
                }
                for (IotAreaDTO childArea : childAreas1) {
                    MultiSectionSwipeRvAdapter.Section sCA1 = new MultiSectionSwipeRvAdapter.Section();
                    SpinnerBean sbCA1 = new SpinnerBean();
                    sbCA1.setId(childArea.getId());
                    sbCA1.setParaName(childArea.getName());
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("type", AREA);
                    map2.put("fold", false);
                    map2.put("snCode", snCode);
                    map2.put("snCodeName", snName);
                    sbCA1.setDataMap(map2);
                    sbCA1.setParaValue("3");
                    sCA1.spinnerBean = sbCA1;

                    childSections1.add(sCA1);

                    List<MultiSectionSwipeRvAdapter.Section> childSections2 = sCA1.sectionList;
                    List<IotAreaDTO> childAreas2 = childArea.getChildren();

                    // This continue only moves on to the next child. The grandchild rows that
                    // follow get no "fold" entry in their data map.
                    if (childAreas2 == null || childAreas2.isEmpty()) {
                        continue;
                    }

                    for (IotAreaDTO cArea : childAreas2) {
                        MultiSectionSwipeRvAdapter.Section sCA2 = new MultiSectionSwipeRvAdapter.Section();
                        SpinnerBean sbCA2 = new SpinnerBean();
                        sbCA2.setId(cArea.getId());
                        sbCA2.setParaName(cArea.getName());
                        Map<String, Object> map3 = new HashMap<>();
                        map3.put("type", AREA);
                        map3.put("snCode", snCode);
                        map3.put("snCodeName", snName);
                        sbCA2.setDataMap(map3);
                        sbCA2.setParaValue("4");
                        sCA2.spinnerBean = sbCA2;

                        childSections2.add(sCA2);
                    }
                }
            }
        }
        return sections;
    }

    /**
     * Refuses to act when the row's gateway is offline, showing a toast and leaving curType and
     * mCurItem unchanged. The dialog and its text view are built on the first call and reused
     * afterwards, so each call resets the title, limit and default text.
     */
    private void onAddOrEdit(MultiSectionSwipeRvAdapter.Section area, int type) {
        String snCode = (String) area.spinnerBean.getDataMap().get("snCode");
        if (!BaseApplication.sqHelper.getUserInfo().isGatewayOnline(snCode)) {
            ToastUtil.showShort("所属网关已离线，不可操作");
            return;
        }

        curType = type;
        mCurItem = area;

        if (dialog == null) {
            dialog = new InputDialog(this, R.style.dialogutil_popwindow_style);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            textInputView = new TextInputView(this);
            // The length limit of 8 is set when the dialog is first built and again for each add.
            // Edit mode sets -1 on the same shared view.
            textInputView.setEditTextLimit(8);
            dialog.setContentView(textInputView);
            textInputView.setOnOkCancelClickListener(new TextInputView.OnOkCancelClickListener() {
                @Override
                public void onConfirm(Map<String, String> textMap) {
                    // Nothing is published when textMap is null or the user has no home id. The
                    // dialog is dismissed in every case.
                    if (textMap != null) {
                        String text = textMap.get("text");

                        UserInfo user = BaseApplication.sqHelper.getUserInfo();
                        if (!StringUtil.isEmpty(user.getHomeId())) {
                            JSONObject root = new JSONObject();
                            root.put("name", text);
                            String snCode = (String) mCurItem.spinnerBean.getDataMap().get("snCode");
                            if (curType == ADD) {
                                String parentId;
                                // A matching id means the clicked row is a gateway header, so the
                                // new area is top level and is sent with an empty parentId. The
                                // receiver maps an empty parentId back to the snCode.
                                if (StringUtil.isEqual(mCurItem.spinnerBean.getId(), snCode)) {
                                    parentId = "";
                                } else {
                                    parentId = getRealId(mCurItem.spinnerBean.getId());
                                }
                                root.put("parentId", parentId);
                                root.put("type", "ADD");
                            } else {
                                // An edit sends the row's real id with "UPDATE". The new name was
                                // already put under "name" above.
                                root.put("id", getRealId(mCurItem.spinnerBean.getId()));
                                root.put("type", "UPDATE");
                            }
                            // The sign is computed from root and the snCode, so it must be added
                            // after every other field for them all to be covered.
                            root.put("sign", SignUtil.getSign(root, snCode));

                            // The placeholder is replaced with homeId/snCode. For example, home
                            // "h1" and gateway "s1" give "sys/fya/iot/to/h1/s1/area".
                            BaseMqService.service.publish("sys/fya/iot/to/{homeId/snCode}/area"
                                    .replace("{homeId/snCode}", user.getHomeId() + "/" + snCode), root.toJSONString());
                        }
                    }
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
        }
        // The title says "区域" when adding under a gateway header and "子区域" when adding under an
        // area row.
        if (curType == ADD) {
            String type1 = "区域";
            if (!StringUtil.isEqual(mCurItem.spinnerBean.getId(), (String) area.spinnerBean.getDataMap().get("snCode"))) {
                type1 = "子区域";
            }
            textInputView.setTitleText("添加" + type1 + "到「" + mCurItem.spinnerBean.getParaName() + "」");
            textInputView.setEditTextLimit(8);
            textInputView.setDefaultText("");
        } else {
            textInputView.setTitleText("修改区域名称");
            // Edit mode sets the limit to -1 on the shared view, which is why the add branch sets
            // 8 again each time.
            textInputView.setEditTextLimit(-1);
            textInputView.setDefaultText(mCurItem.spinnerBean.getParaName());
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog is as wide as the screen minus the dp_18 margin. For example, a 1080 px
        // screen with a 54 px margin gives 1026 px.
        params.width = ScreenUtils.getScreenWidth(getApplicationContext()) - getResources().getDimensionPixelSize(R.dimen.dp_18);
        window.setAttributes(params);

        window.setGravity(Gravity.CENTER);
        dialog.show();
    }

    private void initListener() {
        ivBtn.setOnClickListener((l) -> {
                    back();
                }
        );

        // The sticky bar is retitled from the row at the given position. It shows the gateway
        // name, adds "（离线）" when the gateway is offline, and dims the add button to 0.6 alpha.
        // When there is no row it is hidden.
        recyclerViewAreas.addOnScrollListener(new StickyOnScrollListener<MultiSectionSwipeRvAdapter.MyTvHolder>(suspensionBar, multiAreaRvAdapter, linearLayoutManager) {
            @Override
            protected void updateSuspensionBar(int position) {
                MultiSectionSwipeRvAdapter.Section item = multiAreaRvAdapter.getItem(position);
                if (item != null) {
                    String snCode = (String) item.spinnerBean.getDataMap().get("snCode");
                    boolean online = BaseApplication.sqHelper.getUserInfo().isGatewayOnline(snCode);
                    suspensionBar.setVisibility(View.VISIBLE);
                    String snName = (String) item.spinnerBean.getDataMap().get("snCodeName");
                    if (titleTextView != null) {
                        titleTextView.setText(snName + (online ? "" : "（离线）"));
                    }
                    suspensionBar.findViewById(R.id.btn_add).setAlpha(online ? 1.0f : 0.6f);

                } else {
                    //如果没有数据就隐藏掉
                    suspensionBar.setVisibility(View.GONE);
                }
            }
        });

        // Add and edit clicks share onAddOrEdit. Delete is handled here, with its own online check
        // and a confirmation dialog.
        multiAreaRvAdapter.setItemListener(new MultiSectionSwipeRvAdapter.ItemListener() {

            @Override
            public void onAddBtnClicked(MultiSectionSwipeRvAdapter.Section area, int position) {
                onAddOrEdit(area, ADD);
            }

            @Override
            public void onEditBtnClicked(MultiSectionSwipeRvAdapter.Section area, int position) {
                onAddOrEdit(area, EDIT);
            }

            @Override
            public void onDeleteBtnClicked(MultiSectionSwipeRvAdapter.Section area, int position) {
                String snCode = (String) area.spinnerBean.getDataMap().get("snCode");
                if (!BaseApplication.sqHelper.getUserInfo().isGatewayOnline(snCode)) {
                    ToastUtil.showShort("所属网关已离线，不可操作");
                    return;
                }

                SpinnerBean spinnerBean = area.spinnerBean;
                // Only a row with a null or empty sectionList can be deleted. A row that still has
                // children shows a toast asking the user to remove them first.
                if (area.sectionList == null || area.sectionList.isEmpty()) {
                    QMUIDialog.MessageDialogBuilder builder = createDialogBuilder()
                            .setTitle("删除区域")
                            .setMessage("是否删除「" + spinnerBean.getParaName() + "」？")
                            .setCanceledOnTouchOutside(true)
                            .addAction("取消", (dialog1, index) -> {
                                dialog1.dismiss();
                            })
                            .addAction("确定", (dialog12, index) -> {
                                // Confirming only publishes a signed "DELETE" request. The row
                                // stays in the list until the matching push reaches the receiver.
                                dialog12.dismiss();
                                UserInfo user = BaseApplication.sqHelper.getUserInfo();
                                if (!StringUtil.isEmpty(user.getHomeId())) {
                                    JSONObject root = new JSONObject();
                                    root.put("id", getRealId(area.spinnerBean.getId()));
                                    root.put("type", "DELETE");
                                    root.put("sign", SignUtil.getSign(root, snCode));

                                    BaseMqService.service.publish("sys/fya/iot/to/{homeId/snCode}/area"
                                            .replace("{homeId/snCode}", user.getHomeId() + "/" + snCode), root.toJSONString());
                                }
                            });
                    showDialog(builder);
                } else {
                    ToastUtil.showShort("请先删除该区域的所有子区域再试");
                }
            }
        });
    }

    /**
     * Returns the text before the first "|" in the id. For example, "a1|s1" gives "a1", an id
     * without "|" is returned unchanged, and null gives null.
     */
    private String getRealId(String combineId) {
        if (combineId == null) {
            return null;
        }
        String[] parts = combineId.split("\\|");
        return parts[0];
    }

    /**
     * broadcastReceiver is set in onCreate and cleared after unregistering, so onDestroy
     * unregisters it at most once.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        //动态注销广播
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again because onReceive is called with any intent that was
            // delivered, and only the area push action is handled.
            if ("android.area.push.update.action".equals(action)) {
                try {
                    String areaInfo = intent.getStringExtra("areaInfo");
                    if (areaInfo != null) {
                        JSONObject root = JSONObject.parseObject(areaInfo);
                        int code = root.getIntValue("code");
                        String sign = root.getString("sign");
                        // A push with the same non-null sign as the last handled one is ignored. A
                        // null sign is never skipped and clears mFlagSign.
                        if (sign != null && StringUtil.isEqual(mFlagSign, sign)) {
                            return;
                        }
                        mFlagSign = sign;
                        // Only code 200 changes the list. Any other code shows the push's
                        // "message" as a toast.
                        if (code == 200) {
                            String areaId = root.getString("id");
                            String snCode = root.getString("snCode");
                            JSONObject snInfo = snCodeMap.getJSONObject(snCode);
                            String type = root.getString("type");
                            switch (type) {
                                case "ADD":
                                    // The gateway title is built the same way as in
                                    // initSectionData, so the pushed row's data map matches rows
                                    // loaded at start.
                                    String snName = snInfo.getString("name");
                                    snName = "网关 | " + (StringUtil.isEmpty(snName) ? "我的网关" : snName);
                                    MultiSectionSwipeRvAdapter.Section sectionSN1 = new MultiSectionSwipeRvAdapter.Section();
                                    SpinnerBean sbSN1 = new SpinnerBean();
                                    sbSN1.setId(areaId);
                                    sbSN1.setParaName(root.getString("name"));
                                    Map<String, Object> map1 = new HashMap<>();
                                    map1.put("type", AREA);
                                    map1.put("snCode", snCode);
                                    map1.put("snCodeName", snName);
                                    sbSN1.setDataMap(map1);
                                    sectionSN1.spinnerBean = sbSN1;

                                    // An empty parentId means a top-level area, so the row is
                                    // added under its gateway header, whose id is the snCode.
                                    String parentId = root.getString("parentId");
                                    if (StringUtil.isEmpty(parentId)) {
                                        parentId = snCode;
                                    }
                                    multiAreaRvAdapter.addItem(parentId, snCode, sectionSN1);
                                    break;
                                case "UPDATE":
                                    // Renames and removals are looked up in the adapter by the
                                    // pushed area id.
                                    multiAreaRvAdapter.updateItemName(areaId, root.getString("name"));
                                    break;
                                case "DELETE":
                                    multiAreaRvAdapter.removeItem(areaId);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ToastUtil.showShort(root.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
