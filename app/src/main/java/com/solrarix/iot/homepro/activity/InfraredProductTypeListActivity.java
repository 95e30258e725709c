/*
 * Shows a grid of twelve infrared device categories, numbered 1 to 12, each with the same icon and
 * a label from getDeviceName, and opens InfraredBrandActivity for the tapped category. onCreate
 * binds the views, then initData fills three parallel lists, then initView builds the grid only if
 * user info exists. A tap maps the grid position back through mTypeList to a type number and sends
 * it with a fixed country code and fixed flow flags.
 */
package com.solrarix.iot.homepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.GridViewAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class InfraredProductTypeListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * mTypeList, images and labelTexts are parallel lists: index i holds type i + 1, its icon and
     * its label, so position 0 is type 1.
     */
    List<Integer> mTypeList;
    View toolbar;
    View btnBack;

    MyGridView gridView;
    List<Integer> images;
    List<String> labelTexts;
    GridViewAdapter gridViewAdapter;

    /**
     * This value goes unchanged into every bundle built in onItemClick.
     */
    String mCountryCode = "CN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infrared_product_type_list);
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        gridView = (MyGridView) findViewById(R.id.grid_view);
        // initData must run before initView, because initGridView hands the lists to the adapter.
        initData();
        initView();
        initListener();
        setShowNetStatusTip(false);
    }

    private void initData() {
        mTypeList = new ArrayList<>();
        images = new ArrayList<>();
        labelTexts = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            mTypeList.add(i);
            images.add(R.drawable.add_infrared);
            labelTexts.add(getDeviceName(i));
        }
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this,toolbar);
        // With no user info, a logout is sent with the no-token message and the method returns
        // early, so the grid never gets an adapter or a click listener.
        if(BaseApplication.sqHelper.getUserInfo() == null) {
            BaseApplication.sqHelper.sendLogout(HttpUtil.Result.ErrCodeNoToken.getMessage());
            return;
        }
        initGridView();
    }

    private void initGridView() {
        gridViewAdapter = new GridViewAdapter(this, images,
                labelTexts, R.layout.large_grid_item);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);
    }

    private void initListener() {
        btnBack.setOnClickListener(view -> back());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mTypeList directly; for example, position 4 gives type 5.
        int type = (int)mTypeList.get(position);
        Intent intent = new Intent(this,InfraredBrandActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("device_type",type);
        bundle.putString(IntentConstants.SELECT_COUNTRY_CODE,mCountryCode);
        // The global-flow flag is always false and the zip-code flag is always true for this
        // screen.
        bundle.putBoolean(IntentConstants.FLOW_IS_GLOBAL,false);
        bundle.putBoolean(IntentConstants.IR_IS_ZIPCODE,true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private String getDeviceName(int type) {
        // Any type outside 1 to 12 falls through the switch and returns this empty string;
        // initData only passes 1 to 12.
        String name = "";
        switch (type) {
            case 1:
                name = "机顶盒";
                break;
            case 2:
                name = "电视机";
                break;
            case 3:
                name = "盒子";
                break;
            case 4:
                name = "DVD";
                break;
            case 5:
                name = "空调";
                break;
            case 6:
                name = "投影仪";
                break;
            case 7:
                name = "功放";
                break;
            case 8:
                name = "风扇";
                break;
            case 9:
                name = "单反";
                break;
            case 10:
                name = "灯泡";
                break;
            case 11:
                name = "空气净化器";
                break;
            case 12:
                name = "热水器";
                break;
        }
        return name;
    }
}
