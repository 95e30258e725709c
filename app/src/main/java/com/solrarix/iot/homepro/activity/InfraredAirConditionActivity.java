package com.solrarix.iot.homepro.activity;

import com.solrarix.iot.homepro.R;

/**
 * 空调遥控器匹配页面
 * Matches an air conditioner's remote the same way as InfraredMatchActivity, with the air
 * conditioner's test keys, and shows its keys two to a row.
 */
public class InfraredAirConditionActivity extends InfraredMatchActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_infrared_air_condition;
    }

    @Override
    protected int getTitleRes() {
        return R.string.infrared_air_condition_title;
    }
}
