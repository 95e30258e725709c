/*
 * Shows the infrared-remote brands for one device type, fetched through KookongSDK, as a grouped
 * list. The list has a starred hot section followed by one section per initial letter, with a
 * letter side bar, a sticky section header and a text search over the same data. onCreate reads
 * the intent extras and requests the brands. On success the callback builds the sections, keeps
 * them in sectionList, refreshes the section adapter and installs the selection handler. Picking a
 * brand fetches its remote ids, joins them into a comma string and opens either the
 * air-conditioner screen or the matching screen. show() uses the adapter created in initView, so
 * the brand callback must arrive after initView has run.
 */
package com.solrarix.iot.homepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.RadioBrandRvAdapter;
import com.solrarix.iot.homepro.adapter.RadioBrandSectionRvAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.StickyOnScrollListener;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.SideBar;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.hzy.tvmao.KookongSDK;
import com.hzy.tvmao.interf.IRequestResult;
import com.kookong.app.data.BrandList;
import com.kookong.app.data.RemoteList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 红外设备品牌页面
 */
public class InfraredBrandActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = InfraredBrandActivity.class.getSimpleName();

    View toolbar;
    View btnBack;
    EditText etBrand;
    TextView tvCancel;
    FrameLayout selectFrameLayout;
    RecyclerView recyclerView;
    SideBar sideBar;
    View suspensionBar;
    TextView stickyTitleTextView;

    /**
     * Layout manager of the sectioned list, shared by the sticky-header listener, the side-bar
     * jump and the scroll listener that highlights the side-bar letter.
     */
    LinearLayoutManager manager;

    RecyclerView searChRecyclerView;
    RadioBrandRvAdapter radioBrandRvAdapter;

    RadioBrandSectionRvAdapter radioBrandSectionRvAdapter;
    int mDeviceType;
    String mCountryCode;

    /**
     * Chooses which SDK overload is used for both the brand and the remote-id requests; when true,
     * mCountryCode is passed along.
     */
    boolean mIsGlobal;
 /**
  * Not used on this page; it is only forwarded in the bundle to the next screen.
  */
 boolean mIsZip;
    /**
     * Grouped brand data built by getSectionList; it stays null until the brand request succeeds,
     * and getSearchBeanList checks for that.
     */
    List<RadioBrandSectionRvAdapter.Section> sectionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infrared_brand);
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        etBrand = findViewById(R.id.et_brand);
        tvCancel = findViewById(R.id.tv_cancel);
        selectFrameLayout = findViewById(R.id.select_brand_layout);
        recyclerView = findViewById(R.id.recycler_view);
        sideBar = findViewById(R.id.side_bar);
        suspensionBar = findViewById(R.id.title_bar);
        stickyTitleTextView = suspensionBar.findViewById(R.id.tv_title);

        searChRecyclerView = findViewById(R.id.search_recycler_view);
        // Without extras no brand request is made and the list stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mDeviceType = bundle.getInt("device_type");
            mCountryCode = bundle.getString(IntentConstants.SELECT_COUNTRY_CODE);
            mIsGlobal = bundle.getBoolean(IntentConstants.FLOW_IS_GLOBAL);
                      mIsZip = bundle.getBoolean(IntentConstants.IR_IS_ZIPCODE);
            // 获取品牌数据
            httpGetBrand(mDeviceType, mCountryCode);
        }

        initView();
        initListener();

        // Disables the network-status tip for this page; the setting lives in BaseActivity.
        setShowNetStatusTip(false);
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);

        // With no stored user info this requests a logout and returns before the side bar,
        // adapters and scroll listener are set up.
        if (BaseApplication.sqHelper.getUserInfo() == null) {
            BaseApplication.sqHelper.sendLogout(HttpUtil.Result.ErrCodeNoToken.getMessage());
            return;
        }

        // 设置侧边栏索引字母
        sideBar.setStrings(getSectionNames());

        // sectionList is normally still null here; the real data is supplied later through
        // refresh() in show().
        radioBrandSectionRvAdapter = new RadioBrandSectionRvAdapter(this, sectionList);
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(radioBrandSectionRvAdapter);

        // Keeps the floating header in step with scrolling. It is hidden when the first visible
        // bean carries the hot header's id "*". Otherwise it shows that bean's sectionKey, so a
        // letter header or brand under "B" shows "B".
        recyclerView.addOnScrollListener(new StickyOnScrollListener<RadioBrandSectionRvAdapter.MyTvHolder>(suspensionBar, radioBrandSectionRvAdapter, manager) {
            @Override
            protected void updateSuspensionBar(int firstVisiblePosition) {
                SpinnerBean spinnerBean = radioBrandSectionRvAdapter.getItem(firstVisiblePosition);
                suspensionBar.setVisibility(View.GONE);
                if (spinnerBean != null && !StringUtil.isEqual(spinnerBean.getId(), "*")) {
                    suspensionBar.setVisibility(View.VISIBLE);
                    String sectionKey = (String) spinnerBean.getDataMap().get("sectionKey");
                    if (stickyTitleTextView != null) {
                        stickyTitleTextView.setText(sectionKey);
                    }
                }
            }
        });

        // Separate adapter for search results; it starts without data and is filled by the text
        // watcher.
        radioBrandRvAdapter = new RadioBrandRvAdapter(this, null);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        searChRecyclerView.setLayoutManager(manager1);
        searChRecyclerView.setAdapter(radioBrandRvAdapter);
    }

    private void httpGetBrand(int deviceType, String countryCode) {
        // On success the whole brand list is handed to show() with hotCount. A failure is only
        // logged, so the list stays empty.
        doGetBrand(deviceType, countryCode, new IRequestResult<BrandList>() {
            @Override
            public void onSuccess(String msg, BrandList data) {
                List<BrandList.Brand> brandList = data.brandList;

                LogUtil.d(TAG, "brandList 长度=" +brandList.size());

                show(brandList, deviceType, data.hotCount);
            }

            @Override
            public void onFail(Integer code, String msg) {
                LogUtil.d(TAG, "httpGetBrand faild" + " code=" + code + ",msg=" + msg);
            }
        });
    }

    /**
     * Any exception thrown while issuing the request is printed and swallowed, and then neither
     * callback method is called.
     */
    private void doGetBrand(int deviceType, String countryCode,IRequestResult<BrandList> iRequestResult) {
        try {
            if (mIsGlobal) {
                KookongSDK.getBrandListFromNet(deviceType,countryCode,iRequestResult);
            } else {
                KookongSDK.getBrandListFromNet(deviceType, iRequestResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void httpGetRemoteIds(int deviceType, int brandId, String deviceName, String countryCode) {
        doGetAllRemoteIds(deviceType, brandId,countryCode, new IRequestResult<RemoteList>() {
            @Override
            public void onSuccess(String msg, RemoteList data) {
                // The ids are joined into one string because the next screen receives them as a
                // single "all_remote_id" extra. An empty or missing list stops here with a toast.
                List<Integer> rids = data.rids;
                if (rids != null && rids.size() > 0) {
                    String allRemoteId= listToStr(rids);
                    Bundle bundle = new Bundle();
                    bundle.putInt("device_type", deviceType);
                    bundle.putString("all_remote_id", allRemoteId);
                    bundle.putString("device_name", deviceName);
                   bundle.putBoolean(IntentConstants.IR_IS_ZIPCODE, mIsZip);
                    // 5:空调
                    if (deviceType == 5) {
                        Intent intent = new Intent(InfraredBrandActivity.this,InfraredAirConditionActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(InfraredBrandActivity.this,InfraredMatchActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    ToastUtil.showShort("该品牌下没有remoteId，无法进行匹配");
                }
            }

            @Override
            public void onFail(Integer code, String msg) {
                ToastUtil.showShort(msg);
                LogUtil.d(TAG, "httpGetRemoteIds faild" + " code=" + code + ",msg=" + msg);
            }
        });
    }

    /**
     * Joins ids with commas and no trailing separator. For example, [12, 7, 30] becomes "12,7,30",
     * and an empty list gives "".
     */
    private String listToStr(List<Integer> rids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rids.size(); i++) {
            sb.append(rids.get(i));
            if (i < rids.size() - 1) sb.append(",");
        }
        return sb.toString();
    }

    private void doGetAllRemoteIds(int deviceType, int brandId, String countryCode, IRequestResult<RemoteList> iRequestResult) {
        if (mIsGlobal) {
            KookongSDK.getAllRemoteIds(deviceType, brandId,countryCode, iRequestResult);
        } else {
            // The non-global overload takes two extra int arguments, passed here as 0 and 0.
            KookongSDK.getAllRemoteIds(deviceType,brandId,0,0,iRequestResult);
        }
    }

    private void show(List<BrandList.Brand> brandList, int deviceType, int hotCount) {
       // Replaces the stored sections so later searches see the new data.
       sectionList = getSectionList(brandList, hotCount);
       radioBrandSectionRvAdapter.refresh(sectionList);
       // The handler parses the bean id as an int, which only works for brand beans; section
       // headers carry "*" or a letter as their id. The device type captured here is the one the
       // brands were loaded for.
       radioBrandSectionRvAdapter.setOnItemSelected(spinnerBean -> {
            httpGetRemoteIds(deviceType, Integer.parseInt(spinnerBean.getId()), spinnerBean.getParaName(), mCountryCode);
          });
      }

    /**
     * Returns 27 entries: "★" first, then "A" through "Z", because 65 is the character code of 'A'
     * (i = 0 gives 'A', i = 25 gives 'Z').
     */
    private List<String> getSectionNames() {
        ArrayList<String> sectionNameList = new ArrayList<>();

        sectionNameList.add("★");
        for (int i = 0; i < 26; i++) {
            sectionNameList.add("" + (char) (i + 65));
        }

        return sectionNameList;
    }

    /**
     * Builds the hot section first and then one section per distinct initial. Each bean's dataMap
     * holds its "sectionKey", which the sticky header reads. Hot brands also appear again under
     * their letter, so they are listed twice.
     */
    private List<RadioBrandSectionRvAdapter.Section> getSectionList(List<BrandList.Brand> brandList, int hotCount) {
        List<RadioBrandSectionRvAdapter.Section> sectionList = new ArrayList<>();

        RadioBrandSectionRvAdapter.Section hotSection = new RadioBrandSectionRvAdapter.Section();
        SpinnerBean hotSpinnerBean = new SpinnerBean();
        hotSpinnerBean.setId("*");
        hotSpinnerBean.setParaName("★");
        // 2:分区标题
        hotSpinnerBean.setParaValue("2");
        JSONObject hotSectionData = new JSONObject();
        hotSectionData.put("sectionKey", "★");
        hotSpinnerBean.setDataMap(hotSectionData);
        hotSection.spinnerBean = hotSpinnerBean;

        List<SpinnerBean> beanList = new ArrayList<>();
        // Takes the first hotCount entries as the hot brands. This has to happen before the sort
        // below reorders the list. hotCount must not exceed brandList.size(), or get(i) throws.
        for (int i = 0; i < hotCount; i++) {
            BrandList.Brand brand = brandList.get(i);
            SpinnerBean spinnerBean = new SpinnerBean();
            spinnerBean.setId(brand.brandId + "");
            spinnerBean.setParaName(brand.cname);
            spinnerBean.setDetailText(brand.ename);
            spinnerBean.setParentId("*");
            // 4:热点
            spinnerBean.setParaValue("4");
            JSONObject data = new JSONObject();
            data.put("sectionKey", "★");
            spinnerBean.setDataMap(data);
            beanList.add(spinnerBean);
        }
        hotSection.beanList = beanList;
        sectionList.add(hotSection);

        // Sorts the SDK's list in place, so a section only opens when the initial changes. Each
        // initial then forms one contiguous section, for example A, A, B gives header A with two
        // brands and header B with one.
        Collections.sort(brandList, (o1, o2) -> o1.initial.compareTo(o2.initial)); // 按首字母排序
        // Starting from "" makes the first brand with a non-empty initial open a new section.
        String lastSection = "";
        for (int i = 0; i < brandList.size(); i++) {
            BrandList.Brand brand = brandList.get(i);
            if (StringUtil.isEqual(brand.initial, lastSection) == false) {
                lastSection = brand.initial;
                RadioBrandSectionRvAdapter.Section section = new RadioBrandSectionRvAdapter.Section();
                SpinnerBean spinnerBean = new SpinnerBean();
                spinnerBean.setId(lastSection); // id也字母
                spinnerBean.setParaName(lastSection);
                // 1:分区标题
                spinnerBean.setParaValue("1");
                JSONObject data = new JSONObject();
                data.put("sectionKey", lastSection);
                spinnerBean.setDataMap(data);
                section.spinnerBean = spinnerBean;

                // beanList is swapped to the new section's list, so the brands that follow go into
                // the current letter section.
                beanList = new ArrayList<>();
                section.beanList = beanList;
                sectionList.add(section);
            }

            SpinnerBean spinnerBean = new SpinnerBean();
            spinnerBean.setId(brand.brandId + "");
            spinnerBean.setParaName(brand.cname);
            spinnerBean.setParentId(lastSection);
            // 3:普通
            spinnerBean.setParaValue("3");
            spinnerBean.setDetailText(brand.ename);
            JSONObject data = new JSONObject();
            data.put("sectionKey", lastSection);
            spinnerBean.setDataMap(data);
            beanList.add(spinnerBean);
        }

        return sectionList;
    }

    /**
     * Returns an empty list before the brands have loaded. The hot section is skipped because its
     * brands already appear in their letter sections, so no result is listed twice.
     */
    private List<SpinnerBean> getSearchBeanList(String searchKey) {
        List<SpinnerBean> beanList = new ArrayList<>();
        // 品牌数据尚未加载
        if (this.sectionList == null) {
            return beanList;
        }
        for (RadioBrandSectionRvAdapter.Section section : this.sectionList) {
            if ("*".equals(section.spinnerBean.getId())) {
                continue;
            }

            for (int i = 0; i < section.beanList.size(); i++) {
                SpinnerBean spinnerBean = section.beanList.get(i);
                if (searchBrand(searchKey, spinnerBean)) {
                    beanList.add(spinnerBean);
                }
            }
        }

        return beanList;
    }

    /**
     * Matches the key against the Chinese name or English name. It first tries an exact-case
     * substring, then an upper-cased comparison, so "son" matches "SONY".
     */
    private boolean searchBrand(String searchKey, SpinnerBean spinnerBean) {
        return spinnerBean.getParaName().contains(searchKey)
                || spinnerBean.getDetailText().contains(searchKey)
                || spinnerBean.getParaName().toUpperCase().contains(searchKey.toUpperCase())
                || spinnerBean.getDetailText().toUpperCase().contains(searchKey.toUpperCase());
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> back());

        etBrand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String etBrandText = s.toString();
                // Any non-empty text hides the sectioned list and re-runs the search on each
                // change. Clearing the text brings the sectioned list back.
                if (StringUtil.isEmpty(etBrandText) == false) {
                    selectFrameLayout.setVisibility(View.GONE);
                    searChRecyclerView.setVisibility(View.VISIBLE);

                    List<SpinnerBean> spinnerBeanList = getSearchBeanList(etBrandText);
                    radioBrandRvAdapter.refresh(spinnerBeanList);
                } else {
                    selectFrameLayout.setVisibility(View.VISIBLE);
                    searChRecyclerView.setVisibility(View.GONE);
                }
            }
        });

        tvCancel.setOnClickListener(v -> {
            // Setting the text to null fires afterTextChanged with empty text, which restores the
            // sectioned list.
            etBrand.setText(null);
            closeKeyboard();
        });

        sideBar.setOnTouchingLetterChangedListener(s -> {
            // -1 means the adapter has no section for that letter, so the list stays where it is.
            int index = radioBrandSectionRvAdapter.getPositionForSection(s);
            if (index != -1) {
                manager.scrollToPositionWithOffset(index, 0);
            }
        });

        // Reverse of the side-bar jump: it highlights the letter of the section that owns the
        // first visible row.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
                String sectionForPosition = radioBrandSectionRvAdapter.getSectionForPosition(firstVisibleItemPosition);
                sideBar.updateSelectedIndex(sectionForPosition);
            }

        });
    }

    /**
     * Required by AdapterView.OnItemClickListener; brand picks go through the section adapter's
     * selection handler set in show().
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
