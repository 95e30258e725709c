/*
 * Shows one smart entry as a card with its name, remarks, an on/off switch, an optional icon and a
 * play button, all filled from the IotSmartDTO given to refreshView. Turning the switch sends a
 * task_update request through TaskSmart and flips the switch back if that request fails or is
 * cancelled. Long presses go to the OnItemClickListener. Status changes from elsewhere should go
 * through updateStatus, which moves the switch without sending a request.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.IotSmartDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSmart;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;

public class SmartCardView extends RelativeLayout {

    private TextView mSubTitleTextView;
    private TextView mTitleTextView;
    private IotSmartDTO mSmartDTO;
    private ImageView ivIcon;
    private ImageView ivPlay;
    Switch switcher;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Set only while updateStatus moves the switch, so the change listener, which runs inside
     * setChecked, sends nothing.
     */
    private boolean noSend;

    public SmartCardView(Context context, IotSmartDTO mSmartDTO) {
        super(context);
        init(context, mSmartDTO);
    }

    private void init(Context context, IotSmartDTO mSmartDTO) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.smart_card, this, true);
        mTitleTextView = (TextView) findViewById(R.id.tv_title);
        mSubTitleTextView = (TextView) findViewById(R.id.tv_sub_title);
        ivIcon = findViewById(R.id.iv_icon);
        ivPlay = findViewById(R.id.iv_play);
        switcher = findViewById(R.id.switcher);
        // refreshView runs before initListener, so the first setChecked in initView finds no
        // listener and sends nothing.
        refreshView(mSmartDTO);
        initListener();
    }

    public void refreshView(IotSmartDTO mSmartDTO) {
        this.mSmartDTO = mSmartDTO;
        initView();
    }

    private void initView() {
        mTitleTextView.setText(mSmartDTO.getName());
        mSubTitleTextView.setText(mSmartDTO.getRemarks());
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        // Without a logged-in home, only the two texts are filled; the switch, icon and play
        // button keep their earlier state.
        if (userInfo == null || userInfo.home() == null) {
            return;
        }
        switcher.setChecked(mSmartDTO.isStatus());
        // Users whose type is not 1 cannot toggle the switch; nothing in this class makes it
        // clickable again.
        if (userInfo.home().getUserType() != 1) {
            switcher.setClickable(false);
        }
        if (!StringUtil.isEmpty(mSmartDTO.getIcon())) {
            ivIcon.setImageBitmap(mSmartDTO.getIconBitmap());
        }
        // Play shows only for an active entry whose mapping is not 1: status true with mapping 0
        // gives VISIBLE, and status true with mapping 1 gives GONE.
        ivPlay.setVisibility(mSmartDTO.isStatus() && mSmartDTO.getMapping() != 1 ? VISIBLE : GONE);
    }

    private void initListener() {
        setOnLongClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLongClick(v, mSmartDTO);
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
        OnTouchListener touchScaleListener = TouchUtil.getTouchScaleListener();
        setOnTouchListener(touchScaleListener);
        ivPlay.setOnTouchListener(touchScaleListener);
        // The request is "task_execute" with id and snCode. No callback is passed, so the card does
        // not react to its result.
        ivPlay.setOnClickListener(v -> {
            JSONObject param = new JSONObject();
            param.put("id", mSmartDTO.realId());
            param.put("snCode", mSmartDTO.getSnCode());
            TaskSmart task = new TaskSmart(TaskSmart.TASK_EXECUTE, param, null);
            task.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
        });
        switcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The stored status is not changed here, so a revert comes back with the old value and
            // is ignored. For example, with status false the user turns the switch on and the
            // request fails; setChecked(false) then arrives with isChecked false and sends no
            // second request.
            if (mSmartDTO.isStatus() != isChecked && !noSend) {
                JSONObject param = new JSONObject();
                param.put("id", mSmartDTO.realId());
                param.put("status", isChecked);
                TaskSmart task = new TaskSmart("task_update", param, new TaskSmart.Callback() {
                    @Override
                    public void onFinish(boolean result) {
                        if (!result){
                            buttonView.setChecked(!isChecked);
                        }
                    }

                    @Override
                    public void onCancel() {
                        buttonView.setChecked(!isChecked);
                    }
                });
                task.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
            }
        });
    }

    public void updateStatus(boolean status) {
        // Storing the status first already makes the listener's comparison equal; noSend is a
        // second guard around the same setChecked.
        mSmartDTO.setStatus(status);
        noSend = true;
        switcher.setChecked(status);
        noSend = false;
        // Play visibility is set 100 ms later through ivIcon's message queue and reads the status
        // at that time, using the same rule as initView.
        ivIcon.postDelayed(() -> ivPlay.setVisibility(mSmartDTO.isStatus() && mSmartDTO.getMapping() != 1 ? VISIBLE : GONE), 100);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, IotSmartDTO mSmartDTO);

        void onItemLongClick(View v, IotSmartDTO mSmartDTO);
    }
}
