/*
 * Shows notification switches for scenes: a "sceneAll" switch at the top, then, for each gateway,
 * a header row followed by switch rows for that gateway's scenes. initSection builds these
 * sections once from the local database. initView hands the sections to an anonymous
 * SectionSwitchRvAdapter subclass, which supplies each row's icon and the request parameters built
 * from a row and its selected state. A sticky scroll listener keeps a floating bar titled with the
 * gateway of the row at the position it is given. Rows pass data to both hooks through the snCode,
 * snCodeName and realId keys of each SpinnerBean's dataMap.
 */
package com.solrarix.iot.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotSceneDTO;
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
import java.util.List;
import java.util.Map;

public class SceneMessageSettingActivity extends BaseActivity {

    /**
     * Stored under "type" in the dataMap of gateway header rows only.
     */
    private static final String GATEWAY = "gateway";
    /**
     * Key for a row's gateway code in its dataMap, and also the parameter name under which
     * getRequestParam sends that code.
     */
    public static final String SN_CODE = "snCode";
    /**
     * Key for sceneDTO.realId(), which is sent as "id" for scene rows; the bean's own id is used
     * for the icon lookup instead.
     */
    private static final String REAL_ID = "realId";
    /**
     * Key for a row's display title; updateSuspensionBar hides the bar when this key is absent.
     */
    public static final String SN_CODE_NAME = "snCodeName";

    View toolbar;
    View btnBack;
    RecyclerView recyclerView;
    LinearLayoutManager manager;
    /**
     * Index 0 holds only the sceneAll bean; each later section holds a gateway header bean plus
     * that gateway's scene beans in beanList.
     */
    List<SectionSwitchRvAdapter.Section> sceneSections;
    SectionSwitchRvAdapter sectionSwitchRvAdapter;

    View suspensionBar;

    TextView stickyTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_setting);
        setTag("MESSAGE_ACTIVITY");

        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.recycler_view);

        suspensionBar = findViewById(R.id.title_bar);
        stickyTitleTextView = suspensionBar.findViewById(R.id.tv_title);

        initView();
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);

        btnBack.setOnClickListener(v -> back());
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(R.string.scene));

        // initSection must run before the adapter is built, since the list is passed to its
        // constructor.
        sceneSections = initSection();
        sectionSwitchRvAdapter = new SectionSwitchRvAdapter(getBaseContext(), sceneSections) {
            @Override
            protected void initIcon(ImageView ivIcon, SpinnerBean spinnerBean) {
                String id = spinnerBean.getId();
                // The tag records which scene this ImageView currently shows, so the asynchronous
                // bitmap callback can tell whether the view has been rebound to another row.
                ivIcon.setTag(id);
                if ("sceneAll".equals(id)) {
                    ivIcon.setVisibility(View.GONE);
                } else {
                    ivIcon.setVisibility(View.VISIBLE);
                    IotSceneDTO sceneDTO = BaseApplication.sqHelper.getSceneQuickly(id);
                    if (sceneDTO != null) {
                        // getBitmap returns a bitmap for immediate use, and its callback may
                        // deliver one later; that one is applied only while the view's tag still
                        // equals this id.
                        Bitmap bitmap = sceneDTO.getBitmap("icon",
                                newBitmap -> {
                                    if (newBitmap != null && id.equals(ivIcon.getTag())) {
                                        ivIcon.setImageBitmap(newBitmap);
                                    }
                                });
                        ivIcon.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            protected JSONObject getRequestParam(SpinnerBean spinnerBean, boolean selectedState) {
                JSONObject paraDict = new JSONObject();
                String id = spinnerBean.getId();
                String source;
                if ("sceneAll".equals(id)) {
                    source = "sceneAll";
                } else {
                    source = "scene";
                    paraDict.put("id", spinnerBean.getDataMap().get(REAL_ID));
                }
                paraDict.put("source", source);
                paraDict.put(SN_CODE, spinnerBean.getDataMap().get(SN_CODE));
                paraDict.put("status", !selectedState);
                return paraDict;
            }
        };
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(sectionSwitchRvAdapter);
        recyclerView.addOnScrollListener(new StickyOnScrollListener<SectionSwitchRvAdapter.MyTvHolder>(suspensionBar, sectionSwitchRvAdapter, manager) {
            @Override
            protected void updateSuspensionBar(int position) {
                SpinnerBean spinnerBean = sectionSwitchRvAdapter.getItem(position);
                if (spinnerBean != null) {
                    // The sceneAll row's empty dataMap gives null here, which hides the bar. Beans
                    // from initSection store showTitle, which is never empty because it starts
                    // with the prefix.
                    String snCodeName = (String) spinnerBean.getDataMap().get(SN_CODE_NAME);
                    if (snCodeName == null) {
                        suspensionBar.setVisibility(View.GONE);
                    } else {
                        if (stickyTitleTextView != null) {
                            suspensionBar.setVisibility(View.VISIBLE);
                            stickyTitleTextView.setText(StringUtil.isEmpty(snCodeName) ? "我的网关" : snCodeName);
                        }
                    }
                } else {
                    suspensionBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private List<SectionSwitchRvAdapter.Section> initSection() {
        List<SectionSwitchRvAdapter.Section> sectionList = new ArrayList<>();
        SectionSwitchRvAdapter.Section deviceSection;
        // A true sceneStatus turns the master switch off, because selectedState is set to its
        // negation.
        boolean sceneStatus = SqliteHelper.getInstance().getUserInfo().isSceneStatus();
        deviceSection = new SectionSwitchRvAdapter.Section();
        SpinnerBean spinnerBean = new SpinnerBean();
        spinnerBean.setId("sceneAll");
        spinnerBean.setParaName("允许通知");
        spinnerBean.setSelectedState(!sceneStatus);
        // Each row kind gets its own paraValue: 2 here, 1 for gateway headers and 3 for scene
        // rows.
        spinnerBean.setParaValue("2");
        spinnerBean.setDataMap(new HashMap<>());
        deviceSection.spinnerBean = spinnerBean;
        sectionList.add(deviceSection);

        List<IotSceneDTO> sceneDTOList = BaseApplication.sqHelper.getSortableScenes();
        // With no scenes, the list holds only the master section.
        if (sceneDTOList == null || sceneDTOList.isEmpty()) {
            return sectionList;
        }
        // Sorting by snCode keeps each gateway's scenes contiguous, which the loop relies on: it
        // opens a new section only when the code differs from the previous one. Example: sorted
        // codes A, A, B give a section for A with two scenes and a section for B with one.
        Collections.sort(sceneDTOList, (o1, o2) -> o1.getSnCode().compareTo(o2.getSnCode()));
        JSONObject snCodeMap = BaseApplication.sqHelper.getUserInfo().snCodeMap();
        String snCodePrefix = "网关 | ";
        String notSet = "我的网关";

        String lastSnCode = "";
        for (IotSceneDTO sceneDTO : sceneDTOList) {
            String snCode = sceneDTO.getSnCode();
            // Every scene's snCode is expected to have an entry in snCodeMap; the name is read
            // from that entry.
            String snCodeName = snCodeMap.getJSONObject(snCode).getString("name");
            // Example: the name "Hall" gives "网关 | Hall", and an empty name gives "网关 | 我的网关".
            String showTitle = snCodePrefix + (StringUtil.isEmpty(snCodeName) ? notSet : snCodeName);
            if (StringUtil.isEqual(snCode, lastSnCode)) {
                //no change
            } else {
                //网关创建tag
                deviceSection = new SectionSwitchRvAdapter.Section();
                deviceSection.beanList = new ArrayList<>();
                SpinnerBean gatewaySpinnerBean = new SpinnerBean();
                gatewaySpinnerBean.setId(snCode);
                gatewaySpinnerBean.setParaName(showTitle);
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("type", GATEWAY);
                dataMap.put(SN_CODE, snCode);
                dataMap.put(SN_CODE_NAME, showTitle);
                gatewaySpinnerBean.setDataMap(dataMap);
                gatewaySpinnerBean.setParaValue("1");
                deviceSection.spinnerBean = gatewaySpinnerBean;

                sectionList.add(deviceSection);
                lastSnCode = snCode;
            }
            spinnerBean = new SpinnerBean();

            boolean disablePush = sceneDTO.isDisablePush();
            spinnerBean.setId(sceneDTO.getId());
            // Every scene row's parent id is the master switch's id.
            spinnerBean.setParentId("sceneAll");
            spinnerBean.setParaName(sceneDTO.getName());
            spinnerBean.setSelectedState(!disablePush);
            spinnerBean.setParaValue("3");

            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put(SN_CODE, snCode);
            dataMap.put(SN_CODE_NAME, showTitle);
            dataMap.put(REAL_ID, sceneDTO.realId());
            spinnerBean.setDataMap(dataMap);

            // deviceSection is still the section opened for this snCode, because same-code scenes
            // are adjacent after the sort.
            deviceSection.beanList.add(spinnerBean);
        }
        return sectionList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
