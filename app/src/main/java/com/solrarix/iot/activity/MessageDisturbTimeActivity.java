/*
 * Lets the user choose a do-not-disturb start and end time as "HH:mm" strings and hands them to
 * TaskSetUserPush. onCreate reads the stored values from the local user record, falling back to
 * 10:00 and 07:00, and then initView builds two list rows, each followed by an inline wheel
 * picker. Tapping a row toggles its wheel and hides the other one. Every wheel movement writes
 * straight into startTimeStr or endTimeStr and refreshes the row texts. The finish button sends
 * both strings and closes the screen with RESULT_OK only when the task reports success.
 */
package com.solrarix.iot.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerRelativeView;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSetUserPush;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageDisturbTimeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    View toolbar;
    View btnBack, btnFinish;
    QMUIGroupListView mGroupListView;
    QMUICommonListItemView startTime, endTime;
    /**
     * Current selections, shared by the picker callbacks and the finish button, so whatever the
     * wheels last showed is what gets sent.
     */
    String startTimeStr, endTimeStr;
    TimePickerRelativeView pvCustomEndTime, pvCustomStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_disturb);
        setTag("MESSAGE_ACTIVITY");

        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        btnFinish = findViewById(R.id.btn_finish);
        mGroupListView = findViewById(R.id.groupListView);

        // The stored values are read once here; when StringUtil.isEmpty reports one as empty, the
        // matching default below is used instead.
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        startTimeStr = userInfo.getDisturbStart();
        endTimeStr = userInfo.getDisturbEnd();
        if (StringUtil.isEmpty(startTimeStr)) {
            startTimeStr = "10:00";
        }
        if (StringUtil.isEmpty(endTimeStr)) {
            endTimeStr = "07:00";
        }
        // This must run after both strings are set, because the picker builders split them to
        // place the wheels.
        initView();
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);
        btnBack.setOnClickListener(view -> {
            if (!isFinishing()) {
                AppActivityManager.finishActivity(this);
            }
        });

        startTime = mGroupListView.createItemView(null, "开始", startTimeStr, 1, 3);
        // The tag is how the shared click listener tells the start row from the end row.
        startTime.setTag("startTime");
        String endTimeTips = endTimeStr;
        //如果开始时间晚于结束时间，说明结束时间是第二天
        if (startTimeStr != null && startTimeStr.compareTo(endTimeStr) > 0) {
            endTimeTips = "(第二天)" + endTimeStr;
        }
        endTime = mGroupListView.createItemView(null, "结束", endTimeTips, 1, 3);
        endTime.setTag("endTime");
        // The wheels are looked up by tag when a click happens. Their tags are set further down in
        // this method, before any click can arrive.
        View.OnClickListener onClickListener = view -> {
            View startTimeWheelView = mGroupListView.findViewWithTag("startTimeWheel");
            View endTimeWheelView = mGroupListView.findViewWithTag("endTimeWheel");

            if ("startTime".equals(view.getTag())) {
                if (startTimeWheelView.getVisibility() == View.VISIBLE) {
                    startTimeWheelView.setVisibility(View.GONE);
                } else {
                    // Opening one wheel closes the other, so at most one wheel is visible at a
                    // time.
                    startTimeWheelView.setVisibility(View.VISIBLE);
                    endTimeWheelView.setVisibility(View.GONE);
                }
            } else if ("endTime".equals(view.getTag())) {
                if (endTimeWheelView.getVisibility() == View.VISIBLE) {
                    endTimeWheelView.setVisibility(View.GONE);
                } else {
                    endTimeWheelView.setVisibility(View.VISIBLE);
                    startTimeWheelView.setVisibility(View.GONE);
                }
            }
        };
        // Sections and wheel containers are added in order (start row, start wheel, end row, end
        // wheel), so each wheel sits directly under its row.
        QMUIGroupListView.newSection(this)
                .addItemView(startTime, onClickListener)
                .addTo(mGroupListView);
        ViewGroup startTimeContainer = initStartTimePicker();
        startTimeContainer.setTag("startTimeWheel");
        // Both wheels start hidden and appear only when their row is tapped.
        startTimeContainer.setVisibility(View.GONE);
        mGroupListView.addView(startTimeContainer);
        QMUIGroupListView.newSection(this)
                .setUseTitleViewForSectionSpace(false)
                .addItemView(endTime, onClickListener)
                .addTo(mGroupListView);
        ViewGroup endTimeContainer = initEndTimePicker();
        endTimeContainer.setTag("endTimeWheel");
        endTimeContainer.setVisibility(View.GONE);
        mGroupListView.addView(endTimeContainer);

        // The current strings are sent unchanged; start and end may be equal.
        btnFinish.setOnClickListener(view -> {
            JSONObject param = new JSONObject();
            // The "source" value lets the callback in setUserPush recognise which request
            // completed.
            param.put("source", "disturbTime");
            param.put("disturbStart", startTimeStr);
            param.put("disturbEnd", endTimeStr);
            setUserPush(param);
        });
    }

    private ViewGroup initStartTimePicker() {
        // The six flags map to the year, month, day, hour, minute and second columns; only hour
        // and minute are shown.
        boolean[] type = new boolean[]{false, false, false, true, true, false};
        Calendar selectedDate = Calendar.getInstance();
        // For "22:30" the wheel opens at hour 22, minute 30. A string without ':' leaves the
        // current time selected, and a non-numeric part makes Integer.parseInt throw
        // NumberFormatException.
        String[] time = startTimeStr.split(":");
        if (time.length > 1) {
            selectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            selectedDate.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        }

        pvCustomStartTime = null;
        int itemSize = getResources().getDimensionPixelSize(R.dimen.dp_10);
        int containerHeight = getResources().getDimensionPixelSize(R.dimen.dp_260);
        // The picker is built into this RelativeLayout rather than a dialog, and the layout is
        // returned so initView can insert it into the list.
        ViewGroup decorView = new RelativeLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
        decorView.setLayoutParams(params);

        // The select callback and the change listener apply the same update, so the field and both
        // row texts follow the wheel while it scrolls.
        pvCustomStartTime = new TimePickerBuilder(this, (date, v) -> {
            startTimeStr = getTime(date, "HH:mm");
            // The end row is recomputed as well, because its next-day prefix depends on both
            // times.
            startTime.setDetailText(startTimeStr);
            String endTimeTips = endTimeStr;
            //如果开始时间晚于结束时间，说明结束时间是第二天
            if (startTimeStr != null && startTimeStr.compareTo(endTimeStr) > 0) {
                endTimeTips = "(第二天)" + endTimeStr;
            }
            endTime.setDetailText(endTimeTips);
        }).setTimeSelectChangeListener(date -> {
            startTimeStr = getTime(date, "HH:mm");
            startTime.setDetailText(startTimeStr);
            String endTimeTips = endTimeStr;
            //如果开始时间晚于结束时间，说明结束时间是第二天
            if (startTimeStr != null && startTimeStr.compareTo(endTimeStr) > 0) {
                endTimeTips = "(第二天)" + endTimeStr;
            }
            endTime.setDetailText(endTimeTips);
        })
                .setDecorView(decorView)
                .setDate(selectedDate)
                .setContentTextSize(itemSize)
                .setDividerColor(ContextCompat.getColor(this, R.color.alpha_background))
                .setTextColorCenter(ContextCompat.getColor(this, R.color.color_primary))
                .setType(type)
                .setCyclic(true)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(2.8f)
                .setBgColor(ContextCompat.getColor(this, R.color.alpha_background))
                .setTextXOffset(0, 0, 0, 0, 0, 0) //设置居中显示时的偏移
                .isCenterLabel(false)
                .buildRelativeView();
        // The picker is shown now. Whether it is visible from then on depends on its container,
        // which initView keeps hidden until the row is tapped.
        pvCustomStartTime.show();
        return decorView;
    }

    /**
     * This mirrors initStartTimePicker for the end time. Its callbacks only touch the end row,
     * since changing the end time never changes the start row text.
     */
    private ViewGroup initEndTimePicker() {
        boolean[] type = new boolean[]{false, false, false, true, true, false};
        Calendar selectedDate = Calendar.getInstance();
        String[] time = endTimeStr.split(":");
        if (time.length > 1) {
            selectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            selectedDate.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        }

        pvCustomEndTime = null;
        int containerHeight = getResources().getDimensionPixelSize(R.dimen.dp_260);
        int itemSize = getResources().getDimensionPixelSize(R.dimen.dp_10);
        ViewGroup decorView = new RelativeLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
        decorView.setLayoutParams(params);

        pvCustomEndTime = new TimePickerBuilder(this, (date, v) -> {
            endTimeStr = getTime(date, "HH:mm");
            String endTimeTips = endTimeStr;
            //如果开始时间晚于结束时间，说明结束时间是第二天
            if (startTimeStr != null && startTimeStr.compareTo(endTimeStr) > 0) {
                endTimeTips = "(第二天)" + endTimeStr;
            }
            endTime.setDetailText(endTimeTips);
        }).setTimeSelectChangeListener(date -> {
            endTimeStr = getTime(date, "HH:mm");
            String endTimeTips = endTimeStr;
            //如果开始时间晚于结束时间，说明结束时间是第二天
            if (startTimeStr != null && startTimeStr.compareTo(endTimeStr) > 0) {
                endTimeTips = "(第二天)" + endTimeStr;
            }
            endTime.setDetailText(endTimeTips);
        })
                .setDecorView(decorView)
                .setDate(selectedDate)
                .setContentTextSize(itemSize)
                .setDividerColor(ContextCompat.getColor(this, R.color.alpha_background))
                .setTextColorCenter(ContextCompat.getColor(this, R.color.color_primary))
                .setType(type)
                .setCyclic(true)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(2.8f)
                .setBgColor(ContextCompat.getColor(this, R.color.alpha_background))
                .setTextXOffset(0, 0, 0, 0, 0, 0) //设置居中显示时的偏移
                .isCenterLabel(false)
                .buildRelativeView();
        pvCustomEndTime.show();
        // A one-pixel line in the divide_line colour is pinned to the container's bottom edge;
        // only the end wheel gets it.
        View divide = new View(this);
        RelativeLayout.LayoutParams divideParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divideParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divide.setBackgroundColor(ContextCompat.getColor(this, R.color.divide_line));
        decorView.addView(divide, divideParams);
        return decorView;
    }

    /**
     * 按规则转换时间内容
     */
    private String getTime(Date date, String pattern) {
        // A new formatter is created on each call and uses the default locale. With "HH:mm", 9:05
        // PM becomes "21:05".
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }

    private void setUserPush(JSONObject param) {
        // The callback acts only when the request came from this screen and succeeded. On failure
        // the screen stays open with the selections kept.
        new TaskSetUserPush(param, success -> {
            if ("disturbTime".equals(param.getString("source")) && success) {
                // RESULT_OK tells the launching screen that the times were saved before back()
                // leaves.
                setResult(RESULT_OK);
                back();
            }
        }).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
