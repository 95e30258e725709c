/*
 * Lets the user take a scanned QR code and either attach it to one of the homes they manage or
 * create a new home, then sends one request carrying the home choice, the device serial and the
 * host address. The switch chooses the mode. Unchecked makes the name field read-only and turns a
 * tap into a bottom picker that lists the chosen home first. Checked clears the field for typing a
 * new name. selectId is shared by the picker callback, the list rebuild and confirm, and
 * isInRequest stops a second submission. When the task finishes, the activity closes and the main
 * screen refreshes.
 */
package com.solrarix.iot.homepro.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.pub.QrCodeInfo;
import com.solrarix.appcore.task.TaskCreateHome;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.util.BottomRadioDialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：添加家庭
 */
public class AddHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 标题栏返回按钮
     */
    private ImageView ivBack;
    /**
     * 确认按钮
     */
    Button btnConfirm;

    /**
     * 家庭名称
     */
    private EditText etHomeName;

    /**
     * 选择家庭图标
     */
    private ImageView ivArrow;

    /**
     * 错误提示语
     */
    TextView tvErrorTips;

    /**
     * 我已管理的家庭列表
     */
    List<IotHomeDTO> homeList;

    /**
     * 家庭选择列表数据
     */
    private ArrayList<SpinnerBean> mSpinnerList;
    /**
     * 家庭选择弹窗
     */
    private BottomRadioDialogUtil bottomRadioDialogUtil;

    /**
     * Checked means a new home will be created from the typed name; unchecked means an existing
     * managed home is chosen in the picker.
     */
    Switch switcher;

    Toolbar toolbar;

    /**
     * 二维码信息
     */
    QrCodeInfo qrCodeInfo;

    /**
     * 请求是否进行中
     */
    boolean isInRequest;

    /**
     * 二维码类型
     */
    String type;

    /**
     * 选择的家庭Id
     */
    String selectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_home);
        toolbar = findViewById(R.id.toolbar);
        ivBack = findViewById(R.id.iv_back);
        etHomeName = findViewById(R.id.et_home_name);
        ivArrow = findViewById(R.id.iv_arrow);
        tvErrorTips = findViewById(R.id.tv_error_tips);
        btnConfirm = findViewById(R.id.btn_confirm);
        switcher = findViewById(R.id.switcher);

        //获取二维码信息
        Bundle bundle =  getIntent().getExtras();
        if(bundle != null){
            // The scanned text is parsed into qrCodeInfo, which later supplies the "sn" parameter
            // and ip:port for the request.
            String codedContent = bundle.getString("codedContent");
            qrCodeInfo = new QrCodeInfo(codedContent);
            type = qrCodeInfo.getType();
        }

        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();

        TextView tvCreateHomeTip = findViewById(R.id.tv_create_home_tip);
        LinearLayout switcherLayout = findViewById(R.id.switcher_layout);

        //获取我已管理的家庭列表
        homeList = BaseApplication.sqHelper.getManageHomeList();
        // With no managed homes, the switch row and the picker arrow are hidden, so the name field
        // is the only input shown.
        if(homeList.isEmpty()){
            tvCreateHomeTip.setText(getResources().getString(R.string.create_new_home_tip));
            switcherLayout.setVisibility(View.GONE);
            ivArrow.setVisibility(View.GONE);

        }
        else if(userInfo != null) {
            // When the user has managed homes and user info exists, the screen starts in
            // pick-existing mode with the switch unchecked.
            tvCreateHomeTip.setText(getResources().getString(R.string.chose_new_home_tip));
            switcherLayout.setVisibility(View.VISIBLE);
            switcher.setChecked(false);
            ivArrow.setVisibility(View.VISIBLE);

            //选择的默认home如果不存在需要设置为第一个
            selectId = userInfo.getHomeId();
            // If the user has no current home id, the first managed home becomes the selection;
            // homeList is known to be non-empty in this branch.
            if(StringUtil.isEmpty(selectId) && !homeList.isEmpty()){
                selectId = homeList.get(0).getHomeId();
            }
            // Must run after selectId is set, because the rebuild moves the matching home to index
            // 0.
            initSpinnerList();

            if (mSpinnerList.size() > 0) {
                bottomRadioDialogUtil = new BottomRadioDialogUtil(this,
                        mSpinnerList, R.layout.spinnerview_pop_list_diy_layout);

                // If selectId matches no managed home, the field stays empty and nothing is
                // preselected. Otherwise index 0 is the selected home, because the list rebuild
                // put it first.
                SpinnerBean spinnerBean = getSpinnerBean(selectId);
                if(spinnerBean != null){
                    etHomeName.setText(spinnerBean.getParaName());
                    bottomRadioDialogUtil.setSelectedIndexAndText(0);
                }
                // The field becomes read-only, and a tap now opens the picker.
                setCanNotEditAndClick();
            }
        }

        // Runs after bottomRadioDialogUtil is created, because initListener hooks the picker
        // callback only when the picker exists.
        initListener();
        setShowNetStatusTip(false);
    }

    /**
     * 初始化SpinnerList
     */
    private void initSpinnerList() {
        if(mSpinnerList == null){
            mSpinnerList = new ArrayList<>();
        }
        // Clearing the list makes each rebuild after a pick replace the old entries instead of
        // appending duplicates.
        mSpinnerList.clear();
        SpinnerBean selectedBean = null;
        for (int i = 0; i != homeList.size(); i++) {
            IotHomeDTO home = homeList.get(i);
            SpinnerBean spinnerBean = new SpinnerBean();
            spinnerBean.setId(home.getHomeId());
            spinnerBean.setParaName(home.getHomeName());
            spinnerBean.setParaValue(home.getHomeId());
            // Example: homes A, B, C with selectId B. B is held aside while A and C are added,
            // then B is inserted at the front, giving B, A, C.
            if(StringUtil.isEqual(home.getHomeId(), selectId)){
                selectedBean = spinnerBean;
            }
            else {
                mSpinnerList.add(spinnerBean);
            }
        }
        if(selectedBean != null){
            mSpinnerList.add(0,selectedBean);
        }
    }

    /**
     * 获取选择的bean
     */
    private SpinnerBean getSpinnerBean(String  selectId) {
        // Returns the first entry whose id equals selectId. It returns null when the list was
        // never built or when no entry matches.
        if(mSpinnerList != null){
            for (SpinnerBean spinnerBean: mSpinnerList) {
                if(StringUtil.isEqual(spinnerBean.getId(), selectId)){
                    return spinnerBean;
                }
            }
        }
        return null;
    }

    private void initListener(){
        ivBack.setOnClickListener(this);

        switcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each toggle clears the field. Switching back to unchecked restores the selected
            // home's name and read-only picker mode; switching to checked leaves the field empty
            // and editable.
            etHomeName.setText("");
            if(!isChecked){
                SpinnerBean spinnerBean = getSpinnerBean(selectId);
                if(spinnerBean != null){
                    String paraName = spinnerBean.getParaName();
                    etHomeName.setText(paraName);
                }
                ivArrow.setVisibility(View.VISIBLE);
                setCanNotEditAndClick();
            }
            else {
                ivArrow.setVisibility(View.GONE);
                setEditAndCanNotClick();
            }
        });

        //输入框获取焦点事件
        View.OnFocusChangeListener focusChangeListener = (view, b) -> {
            if(b){
                hideErrorTip();
            }
        };

        etHomeName.setOnFocusChangeListener(focusChangeListener);

        etHomeName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // IME_NULL is the action reported for a hardware Enter key, so both Enter and the
            // keyboard's Done key submit; returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                closeKeyboard();
                confirm();
                return true;
            }
            return false;

        });

        if(bottomRadioDialogUtil != null && mSpinnerList != null){
            bottomRadioDialogUtil.setOnSpinnerItemClickListener(position -> {
                //获取spinnerBean
                selectId = mSpinnerList.get(position).getId();
                SpinnerBean spinnerBean = getSpinnerBean(selectId);
                if(spinnerBean != null){
                    etHomeName.setText(spinnerBean.getParaName());
                }
                initSpinnerList();
            });
        }


        // Adds press-scale feedback only; the submit action itself still goes through onClick.
        btnConfirm.setOnTouchListener(TouchUtil.getTouchScaleListener());

        btnConfirm.setOnClickListener(this);
    }

    /**
     * 设置不可编辑，可点击状态
     */
    private void setCanNotEditAndClick(){
        // Making the field non-focusable means a tap fires the click listener below instead of
        // opening the keyboard.
        etHomeName.setFocusable(false);
        etHomeName.setFocusableInTouchMode(false);
        etHomeName.setOnClickListener(v -> {
            // The switch state is checked again at tap time as a guard, since this listener stays
            // attached until setEditAndCanNotClick replaces it.
            if(!switcher.isChecked() && bottomRadioDialogUtil != null){
                closeKeyboard();
                bottomRadioDialogUtil.popupListDialog(mSpinnerList);
                SpinnerBean spinnerBean = getSpinnerBean(selectId);
                if(spinnerBean != null){
                    bottomRadioDialogUtil.setSelectedIndexAndText(0);
                }
            }
        });
    }

    /**
     * 设置可编辑，不可点击状态
     */
    private void setEditAndCanNotClick(){
        etHomeName.setFocusable(true);
        etHomeName.setFocusableInTouchMode(true);
        // Removing the click listener stops taps from opening the picker while the user types a
        // new name.
        etHomeName.setOnClickListener(null);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 显示错误信息
     *
     * @param errorTip 错误提示
     */
    private void showErrorTip(String errorTip) {
        tvErrorTips.setText(errorTip);
        tvErrorTips.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏错误提示
     */
    private void hideErrorTip() {
        tvErrorTips.setVisibility(View.GONE);
    }

    /**
     * 执行创建或选择家庭请求
     */
    private void confirm() {
        // Once a request has been sent, further Enter presses or button taps do nothing; the flag
        // is set just before the task runs.
        if(isInRequest){
            return;
        }
        etHomeName.clearFocus();
        etHomeName.setError(null);
        // An empty name shows the tip and sends no request.
        if (StringUtil.isEmpty(etHomeName.getText().toString())) {
            showErrorTip(getResources().getString(R.string.hint_inputhome_tip));
            return;
        }
        JSONObject paramJson = new JSONObject();
        // homeId is sent only in pick mode and only when selectId resolves to an entry; in create
        // mode the typed name goes with newHome set to true.
        if (!switcher.isChecked()) {
            SpinnerBean spinnerBean = getSpinnerBean(selectId);
            if (spinnerBean != null) {
                paramJson.put("homeId", spinnerBean.getId());
            }
        }
        paramJson.put("homeName", etHomeName.getText().toString());
        paramJson.put("snCode", qrCodeInfo.getParams().get("sn"));
        paramJson.put("hostPort", qrCodeInfo.getIpPort());
        paramJson.put("newHome", switcher.isChecked());
        // On finish the loading view is hidden, this screen closes, and the main screen reloads
        // its data if its static instance exists; cancel does nothing.
        TaskCreateHome task_creat_home = new TaskCreateHome(paramJson, new TaskCreateHome.Callback() {
            @Override
            public void onFinish(boolean bindResult) {
                //隐藏请求中图标
                hideLoading();
                AppActivityManager.finishActivity(AddHomeActivity.this);
                if(MainActivity.mainActivity != null){
                    MainActivity.mainActivity.refreshData();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        // The flag is set before execute, so a second trigger during the request returns early in
        // confirm.
        isInRequest = true;
        task_creat_home.execute();
        //显示请求中图标
        showLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                closeKeyboard();
                confirm();
                break;
            case R.id.iv_back:
                //隐藏请求中图标
                hideLoading();
                // Checking isFinishing avoids finishing the activity a second time if it is
                // already closing.
                if (!isFinishing()) {
                    AppActivityManager.finishActivity(this);
                }
                break;
        }

    }
}
