/*
 * Runs an interactive remote-matching session for one device. onCreate reads the device type,
 * remote list id and device name from the intent extras, then startMatch builds an InfraredMatcher
 * over the remote database. Each Yes/No tap passes the answer to the matcher, and showNext asks it
 * for another test key: it shows the test panel with the remaining candidate count, or switches to
 * showResult when no key comes back. showResult lists the matched remote's key names in the grid.
 * Retry builds a fresh matcher, and subclasses change only the layout and title through
 * getLayoutId and getTitleRes.
 */
package com.solrarix.iot.homepro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.kookong.app.data.IrData;
import com.kookong.app.data.RcTestRemoteKey;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.util.InfraredMatcher;
import com.solrarix.iot.homepro.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import peace.org.tools.RcDb;

/**
 * 红外遥控器匹配页面
 * Finds which of the brand's remotes (extra all_remote_id) the device obeys: shows a test key, the
 * user tells whether the device reacted, and the candidates narrow until one remote is left. Then
 * the matched remote's keys are shown.
 */
public class InfraredMatchActivity extends BaseActivity {
    /** Key names are shown in the app's language. */
    private static final String LANG = "zh_CN";

    View toolbar;
    View btnBack;
    TextView tvTitle;
    View testPanel;
    TextView tvRemaining;
    TextView tvTestKey;
    View btnYes;
    View btnNo;
    View resultPanel;
    TextView tvResult;
    GridView keyGrid;
    View btnRetry;

    /**
     * These are read once in onCreate, and every retry in startMatch reuses them.
     */
    int mDeviceType;
    String mAllRemoteId;
    String mDeviceName;

    /**
     * Replaced by each successful startMatch; it holds the candidates as narrowed by the answers
     * given so far.
     */
    InfraredMatcher matcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the subclass, so any layout returned there must contain every id
        // looked up below.
        setContentView(getLayoutId());
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        testPanel = findViewById(R.id.infrared_match_test_panel);
        tvRemaining = findViewById(R.id.infrared_match_tv_remaining);
        tvTestKey = findViewById(R.id.infrared_match_tv_key);
        btnYes = findViewById(R.id.infrared_match_btn_yes);
        btnNo = findViewById(R.id.infrared_match_btn_no);
        resultPanel = findViewById(R.id.infrared_match_result_panel);
        tvResult = findViewById(R.id.infrared_match_tv_result);
        keyGrid = findViewById(R.id.infrared_match_key_grid);
        btnRetry = findViewById(R.id.infrared_match_btn_retry);

        // The caller must supply these extras; Bundle.getInt gives 0 when device_type is absent.
        Bundle bundle = getIntent().getExtras();
        mDeviceType = bundle.getInt("device_type");
        mAllRemoteId = bundle.getString("all_remote_id");
        mDeviceName = bundle.getString("device_name");

        StatusBarUtil.setPaddingSmart(this, toolbar);
        // The title string takes the device name as its format argument.
        tvTitle.setText(getString(getTitleRes(), mDeviceName));
        initListener();
        setShowNetStatusTip(false);

        startMatch();
    }

    protected int getLayoutId() {
        return R.layout.activity_infrared_match;
    }

    protected int getTitleRes() {
        return R.string.infrared_match_title;
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> back());
        btnYes.setOnClickListener(v -> answer(true));
        btnNo.setOnClickListener(v -> answer(false));
        btnRetry.setOnClickListener(v -> startMatch());
    }

    /** Starts over with every remote of the brand. */
    private void startMatch() {
        try {
            // On failure a toast is shown and the screen keeps whatever it showed before.
            matcher = new InfraredMatcher(RcDb.get(this), mDeviceType, mAllRemoteId, LANG);
        } catch (Exception e) {
            ToastUtil.showShort(getString(R.string.infrared_match_failed));
            return;
        }
        showNext();
    }

    private void answer(boolean reacted) {
        // The answer is recorded first so that the nextTestKey call in showNext sees it.
        matcher.answer(reacted);
        showNext();
    }

    /** Shows the next test key, or the result once matching has ended. */
    private void showNext() {
        RcTestRemoteKey key;
        try {
            key = matcher.nextTestKey();
        } catch (Exception e) {
            ToastUtil.showShort(getString(R.string.infrared_match_failed));
            return;
        }
        // A null key means testing has ended, whether one remote or none is left.
        if (key == null) {
            showResult();
            return;
        }
        testPanel.setVisibility(View.VISIBLE);
        resultPanel.setVisibility(View.GONE);
        tvRemaining.setText(getString(R.string.infrared_match_remaining, matcher.getCandidateCount()));
        tvTestKey.setText(key.getDisplayName());
    }

    private void showResult() {
        testPanel.setVisibility(View.GONE);
        resultPanel.setVisibility(View.VISIBLE);
        IrData data = null;
        // A remote id of 0 is treated as no match, so no IR data is loaded.
        if (matcher.getMatchedRemoteId() != 0) {
            try {
                data = matcher.getMatchedIrData();
            } catch (Exception e) {
                ToastUtil.showShort(getString(R.string.infrared_match_failed));
            }
        }
        List<String> keyNames = new ArrayList<>();
        // Null data covers both no match and a failed load. The grid then gets an empty list,
        // which clears keys from an earlier run.
        if (data == null) {
            tvResult.setText(R.string.infrared_match_none);
        } else {
            tvResult.setText(getString(R.string.infrared_match_done, data.rid));
            for (IrData.IrKey irKey : data.keys) {
                keyNames.add(irKey.fname);
            }
        }
        // Each key's fname fills one cell built from the item layout.
        keyGrid.setAdapter(new ArrayAdapter<>(this, R.layout.activity_infrared_match_key_item, keyNames));
    }
}
