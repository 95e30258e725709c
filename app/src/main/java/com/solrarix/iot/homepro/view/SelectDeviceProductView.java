/*
 * Shows the product types found in a device list as selectable tabs under a title.
 * refreshByDevices groups the devices by the productTypeId of their product record, counts the
 * devices per type in mCountMap and makes one SpinnerBean per type. It then adds an "all" entry
 * for the whole list, sorts the entries by order weight and hands them to the adapter. Tapping a
 * tab reports the adapter's selected id through onConfirm, and tapping the arrow calls onCancel.
 * The title shows the selected id's display name followed by its count.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.AutoLineFeedLayoutManager;
import com.solrarix.iot.homepro.adapter.IMenuAdapter;
import com.solrarix.iot.homepro.adapter.RadioTextRecycleViewAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 选择设备产品
 */
public class SelectDeviceProductView extends LinearLayout {

    /**
     * This list is passed to the adapter at construction and again through refresh;
     * refreshByDevices clears and refills this same list.
     */
    private final List<SpinnerBean> mParentArrayList = new ArrayList<>();

    private RadioTextRecycleViewAdapter parentAdapter;
    private OnOkCancelClickListener mOnOkCancelClickListener;
    private TextView mTvTitle;
    /**
     * Device counts keyed by product type id, plus the key "all" for the whole list; refreshTitle
     * reads these counts by the selected id.
     */
    private final Map<String, Integer> mCountMap = new HashMap<>();

    public SelectDeviceProductView(Context context) {
        super(context);
        init(context);
    }

    public SelectDeviceProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.select_product_popupwindow, this, true);
        initView();
        initListener();
    }

    private void initView() {
        mTvTitle = findViewById(R.id.tv_title);
        RecyclerView recyclerView = findViewById(R.id.product_recycler_view);
        parentAdapter = new RadioTextRecycleViewAdapter(getContext(), R.layout.select_item, mParentArrayList);
        parentAdapter.setTab(true);

        AutoLineFeedLayoutManager auto = new AutoLineFeedLayoutManager();
        // The same dp_10 pixel size is used for both margin values.
        int dp_10 = getContext().getResources().getDimensionPixelSize(R.dimen.dp_10);
        auto.setMargin(dp_10, dp_10);
        auto.setFirstItemFitRow(true);
        recyclerView.setLayoutManager(auto);
        recyclerView.setAdapter(parentAdapter);
    }

    private void initListener() {
        parentAdapter.setOnItemClickListener(new IMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // This reports the adapter's selected id, not the tapped position; the title is
                // not refreshed here and changes only on the next refreshByDevices.
                if (mOnOkCancelClickListener != null && parentAdapter != null) {
                    mOnOkCancelClickListener.onConfirm(parentAdapter.getSelectedId());
                }
            }

            @Override
            public void onItemChange(View view, int position) {

            }
        });
        RelativeLayout mRlArrow = findViewById(R.id.arrow);
        mRlArrow.setOnClickListener(v -> {
            if (mOnOkCancelClickListener != null) {
                mOnOkCancelClickListener.onCancel();
            }
        });
    }

    public String getResValue() {
        // The adapter's selected id is also the key refreshTitle uses to look up the count in
        // mCountMap.
        if (parentAdapter != null) {
            return parentAdapter.getSelectedId();
        }
        return null;
    }

    /**
     * 根据设备列表刷新可用的产品
     */
    public void refreshByDevices(List<AppDevice> items, String selectProductId) {
        mParentArrayList.clear();
        mCountMap.clear();
        Map<String, SpinnerBean> map = new HashMap<>();
        // A null items list skips the loop, which leaves only the "all" entry, with a count of 0.
        for (int i = 0; items != null && i < items.size(); i++) {
            String productId = items.get(i).getProductId();
            IotProductDTO productDTO = BaseApplication.sqHelper.getIotProduct(productId);
            // A device whose product id has no product record is left out of every type and
            // counted only under "all".
            if (productDTO != null) {
                String productTypeId = productDTO.getProductTypeId();
                if (!StringUtil.isEmpty(productTypeId)) {
                    // Example: devices A and B of type t1 and device C of type t2 give the counts
                    // t1=2, t2=1 and, further below, all=3.
                    Integer count = mCountMap.get(productTypeId);
                    if (count == null) {
                        count = 0;
                    }
                    mCountMap.put(productTypeId, count + 1);
                }

                // An empty or null type id is not counted but still reaches this lookup; a tab is
                // made only if getIotProduct finds a record for that id.
                SpinnerBean spinnerBean = map.get(productTypeId);
                if (spinnerBean == null) {
                    // The type itself is stored as a product record, and its orderWeight and
                    // showText become the tab's sort weight and label; if no record is found,
                    // nothing is cached, so the lookup repeats for each later device of that type.
                    IotProductDTO typeDto = BaseApplication.sqHelper.getIotProduct(productTypeId);
                    if (typeDto != null) {
                        spinnerBean = new SpinnerBean();
                        spinnerBean.setId(productTypeId);
                        spinnerBean.setParaValue("" + typeDto.getOrderWeight());
                        spinnerBean.setParaName(typeDto.getShowText());
                        // Selection matches by type id; a selectProductId that matches no type and
                        // is not "all" leaves every tab unselected.
                        if (!StringUtil.isEmpty(selectProductId) && StringUtil.isEqual(productTypeId, selectProductId)) {
                            spinnerBean.setSelectedState(true);
                        }
                        map.put(productTypeId, spinnerBean);
                        mParentArrayList.add(spinnerBean);
                    }
                }
            }
        }

        SpinnerBean allProduct = new SpinnerBean();
        // "all" is preselected when the id is empty or is "all" itself.
        if (StringUtil.isEmpty(selectProductId) || "all".equals(selectProductId))
            allProduct.setSelectedState(true);
        allProduct.setId("all");
        allProduct.setParaName("我的设备");
        // "0" is the sort weight of the "all" entry, compared with each type's orderWeight.
        allProduct.setParaValue("0");
        mParentArrayList.add(0, allProduct);
        mCountMap.put("all", items != null ? items.size() : 0);

        //按照显示权重排序
        Collections.sort(mParentArrayList, (o1, o2) -> Integer.parseInt(o1.getParaValue()) - Integer.parseInt(o2.getParaValue()));

        if (parentAdapter != null) {
            parentAdapter.refresh(mParentArrayList);
        }
        refreshTitle();
    }

    private void refreshTitle() {
        String resValue = getResValue();
        Integer count = mCountMap.get(resValue);
        // A missing count shows as 0, for example "(0)" after an empty refresh when the selected
        // id has no entry.
        mTvTitle.setText(BaseApplication.sqHelper.getShowProductName(resValue) + "(" + (count != null ? count : 0) + ")");
    }

    public void setOnOkCancelClickListener(OnOkCancelClickListener onOkCancelClickListener) {
        this.mOnOkCancelClickListener = onOkCancelClickListener;
    }

    /**
     * 选择监听事件
     */
    public interface OnOkCancelClickListener {
        /**
         * 点击确定事件触发
         *
         * @param selectedId 选中的ID值
         */
        void onConfirm(String selectedId);

        /**
         * 点击取消事件触发
         */
        void onCancel();
    }
}
