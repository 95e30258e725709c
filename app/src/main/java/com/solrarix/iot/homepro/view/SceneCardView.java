/*
 * Builds a card for one scene by inflating scene_card into itself, then refreshView fills in the
 * name, the background image and the status from an IotSceneDTO. The stored user info says whether
 * the scene's gateway, looked up by snCode, is online, and that sets whether the card is enabled.
 * When the card is enabled, the indicator is yellow for a changed scene, green for an active one
 * and grey otherwise. Clicks and long clicks pass the current scene to the OnItemClickListener
 * only when the card is enabled and the network status is ok, and a touch listener adds a
 * press-scale effect.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;

/**
 *场景卡片
 */
public class SceneCardView extends RelativeLayout {


    Context mContext;
    private ImageView mCardBgImageView;
    private TextView mNameTextView;
    private TextView mOfflineTextView;
    private ImageView mIndicatorImageView;
    /**
     * This is the last non-null scene given to refreshView; both click handlers pass this object
     * on, so refreshing with a new DTO changes what later clicks report.
     */
    private IotSceneDTO mSceneDTO;

    public SceneCardView(Context context,IotSceneDTO sceneDTO) {
        super(context);

        init(context,sceneDTO);

    }



    /**
     * 初始化
     */
    private void init(Context context, IotSceneDTO sceneDTO) {
        this.mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this card, which is why
        // findViewById on this finds them below.
        inflater.inflate(R.layout.scene_card, this, true);

        mCardBgImageView = findViewById(R.id.scene_bg_iv);
        mNameTextView = findViewById(R.id.scene_name_tv);
        mOfflineTextView = findViewById(R.id.tv_offline);
        mIndicatorImageView = findViewById(R.id.indicator_iv);                  //场景的状态，绿色激活状态

        // This must run after the view lookups above; a null sceneDTO leaves mSceneDTO null and
        // the views at their layout defaults.
        refreshView(sceneDTO);
        initListener();                     //监听器
    }

    /**
     * 刷新视图
     */
    public void refreshView(IotSceneDTO sceneDTO){
        // Null input returns before any state changes, so the previous scene and display stay as
        // they were.
        if(sceneDTO == null)
            return;
        mSceneDTO = sceneDTO;

        mNameTextView.setText(mSceneDTO.getName());
        // The returned bitmap is shown at once, and the callback sets the image view again
        // whenever getBitmap calls it.
        Bitmap imgBitmap = mSceneDTO.getBitmap("image", bitmap -> mCardBgImageView.setImageBitmap(bitmap));
        mCardBgImageView.setImageBitmap(imgBitmap);

        if(SqliteHelper.getInstance().getUserInfo().isGatewayOnline(mSceneDTO.getSnCode())){
            //场景网关在线
            mOfflineTextView.setVisibility(GONE);
            SceneCardView.this.setEnabled(true);
            // isChange is checked before the active state, so a changed scene shows yellow even
            // when it is active.
            if (mSceneDTO.isChange()) {
                //场景已更新但尚未激活
                mIndicatorImageView.setImageResource(R.drawable.indicator_yellow);
            } else if ( isActive()) {
                mIndicatorImageView.setImageResource(R.drawable.indicator_green);
            } else {
                mIndicatorImageView.setImageResource(R.drawable.indicator_grey);
            }

        }else{
            //场景网关离线
            mOfflineTextView.setVisibility(VISIBLE);
            // The indicator image is not touched in this branch, so it keeps whatever color it
            // last had; only the offline label and the enabled state change.
            SceneCardView.this.setEnabled(false);
        }



    }


    /**
     * 判断场景是否被激活
     */
    private boolean isActive(){
        return mSceneDTO.statusActive();
    }

    /**
     * 监听器
     */
    private void initListener() {
        setOnClickListener(v -> {
            // A disabled card (offline gateway) or a network status that is not ok drops the click
            // without calling the listener.
            if(!v.isEnabled()||!BaseApplication.sqHelper.getNetworkStatus().isOk()){
                return;
            }


            if(mOnItemClickListener != null){
                mOnItemClickListener.onItemClick(v,mSceneDTO);
            }
        });

        setOnLongClickListener(v -> {
            if(!v.isEnabled()||!BaseApplication.sqHelper.getNetworkStatus().isOk()){
                // This returns true even when blocked, so the long press counts as handled and no
                // ordinary click follows it.
                return true;
            }


            if(mOnItemClickListener != null){
                mOnItemClickListener.onItemLongClick(v,mSceneDTO);

            }
            return true;
        });

        // Returning false leaves click and long-click handling to run as usual; this only adds a
        // press-scale effect. A press that starts disabled or offline is not scaled.
        setOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN && (!view.isEnabled()||!BaseApplication.sqHelper.getNetworkStatus().isOk())){
                return false;
            }

            // Only ACTION_DOWN is screened above, so a press that started normally still scales
            // back on UP or CANCEL even if the state changes during it.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setScaleX(0.96f);
                    view.setScaleY(0.96f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_HOVER_EXIT:
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    break;
            }
            return false;
        });
    }


    //item点击事件
    public interface OnItemClickListener{
        /**
         * 点击事件监听
         */
        void onItemClick(View view,IotSceneDTO iotSceneDTO);

        /**
         * 长按事件监听
         */
        void onItemLongClick(View view,IotSceneDTO iotSceneDTO);
    }

    /**
     * This stays null until setOnItemClickListener is called; both handlers check for it, so
     * earlier clicks do nothing.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * 设置监听事件
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

}
