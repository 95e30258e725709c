/*
 * Shows a screen of infrared remote devices: a read-only field for picking one of three fixed
 * modules, a grid of six placeholder device cells, and a button that opens the product type list.
 * onCreate binds the views, runs initView and then initListener, and last registers a receiver for
 * two broadcast actions that onDestroy unregisters. initView needs a logged-in user. Without one
 * it asks the application helper to log out and builds neither the module list nor the grid. The
 * module field reads mCurrentModelId through getSpinnerBean when it is first filled and again each
 * time the picker opens.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.GridViewAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.MyGridView;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.util.BottomRadioDialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 红外列表
 */
public class InfraredListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    View toolbar;
    View btnBack;
    View btnEdit;
    TextView tvDiscover;
    MyGridView gridView;
    EditText etModel;
    Button btnAdd;
    GridViewAdapter gridViewAdapter;
    /**
     * images and labelTexts are parallel lists, so index i of each describes the same grid cell.
     */
    List<Integer> images;
    List<String> labelTexts;

    /**
     * Must equal one of the module ids ("1" to "3") for etModel to show a name.
     */
    String mCurrentModelId = "1";
    /**
     * Filled only by initInfraredListView, so it stays null when no user is logged in;
     * getSpinnerBean checks for that.
     */
    ArrayList<SpinnerBean> mSpinnerModelList;
    /**
     * Built from the same list object that popupListDialog is later given again.
     */
    BottomRadioDialogUtil bottomRadioDialogUtil;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These views must all be bound before initView and initListener use them.
        setContentView(R.layout.activity_infrared_list);
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        btnEdit = findViewById(R.id.btn_search);
        tvDiscover = findViewById(R.id.tv_discover);
        gridView = findViewById(R.id.grid_view);
        etModel = findViewById(R.id.et_model);
        btnAdd = findViewById(R.id.btn_add);

        initView();
        initListener();

        setShowNetStatusTip(false);

        broadcastReceiver = new MyBroadcastReceiver();
        // Both actions go to one receiver, which is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("android.mqtt.discover.zigbee.update.action");
        filter.addAction("android.device.info.update.action");

        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);

        // A null user is treated as a missing login token. The early return leaves
        // mSpinnerModelList, bottomRadioDialogUtil and the grid unset, while initListener still
        // runs afterwards.
        if (BaseApplication.sqHelper.getUserInfo() == null) {
            BaseApplication.sqHelper.sendLogout(HttpUtil.Result.ErrCodeNoToken.getMessage());
            return;
        }

        initInfraredListView();

        initGridView();
    }

    /**
     * Builds three fixed modules with ids "1" to "3". etModel shows the module whose id matches
     * mCurrentModelId.
     */
    private void initInfraredListView() {
        mSpinnerModelList = new ArrayList<>();
        SpinnerBean spinnerBean = new SpinnerBean();
        spinnerBean.setId("1");
        spinnerBean.setParaName("模块1");
        mSpinnerModelList.add(spinnerBean);

        spinnerBean = new SpinnerBean();
        spinnerBean.setId("2");
        spinnerBean.setParaName("模块2");
        mSpinnerModelList.add(spinnerBean);

        spinnerBean = new SpinnerBean();
        spinnerBean.setId("3");
        spinnerBean.setParaName("模块3");
        mSpinnerModelList.add(spinnerBean);


        // With the default "1", the lookup stops at the first entry, so etModel starts out showing
        // 模块1.
        SpinnerBean spinnerBeanSelected = getSpinnerBean(mCurrentModelId);
        if (spinnerBeanSelected != null) {
            etModel.setText(spinnerBeanSelected.getParaName());
        }

        if(mSpinnerModelList != null && mSpinnerModelList.size() > 0) {
            bottomRadioDialogUtil = new BottomRadioDialogUtil(
                    this, mSpinnerModelList, R.layout.spinnerview_pop_model_list_diy_layout);
        }
    }

    /**
     * With focus turned off, the field never opens the keyboard and acts like a button. Taps go to
     * the click listener instead.
     */
    private void setCanNotEditAndClick(EditText editText, View.OnClickListener onClickListener) {
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(onClickListener);
    }

    private void initGridView() {
        images = new ArrayList<>();
        labelTexts = new ArrayList<>();
        // Six placeholder cells, labelled "遥控设备1" to "遥控设备6".
        for (int i = 0; i < 6; i++) {
            images.add(R.drawable.add_infrared);
            labelTexts.add("遥控设备" + (i + 1));
        }
        // The adapter is created only after both lists hold all six entries, so the grid shows
        // every cell on its first layout.
        gridViewAdapter = new GridViewAdapter(this, images, labelTexts, R.layout.grid_item);
        gridView.setAdapter(gridViewAdapter);
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> back());

        // Tapping the model field opens the module picker. Nothing happens if the dialog was never
        // created, e.g. after the logout branch in initView.
        setCanNotEditAndClick(etModel, v -> {
            closeKeyboard();

            if (bottomRadioDialogUtil != null) {
                bottomRadioDialogUtil.popupListDialog(mSpinnerModelList);
                SpinnerBean spinnerBeanSelected = getSpinnerBean(mCurrentModelId);
                if (spinnerBeanSelected != null) {
                    bottomRadioDialogUtil.setSelectedIndexAndText(0);
                }
            }
        });

        btnAdd.setOnClickListener(v -> {
            // Only starts the product type screen, passing no extras, and this activity is not
            // finished.
            Intent intent = new Intent(InfraredListActivity.this, InfraredProductTypeListActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Returns the first module whose id equals modelId. Returns null when none matches or the list
     * has not been built.
     */
    private SpinnerBean getSpinnerBean(String modelId) {
        // For example, "2" stops the loop at the second entry, while "4" passes all three entries
        // and leaves null.
        SpinnerBean spinnerBeanSelected = null;
        if (mSpinnerModelList != null) {
            for (SpinnerBean spinnerBean : mSpinnerModelList) {
                if (StringUtil.isEqual(spinnerBean.getId(), modelId)) {
                    spinnerBeanSelected = spinnerBean;
                    break;
                }
            }
        }
        return spinnerBeanSelected;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with registerReceiver in onCreate. The field is cleared after unregistering.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Being static, the receiver holds no implicit reference to the activity, so its lifetime is
     * tied only to the registration.
     */
    private static class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
