/*
 * Header row with a text label and an arrow icon whose rotation can be set, for example turned
 * down by rotateDown. The text and angle are kept in fields so that refreshView can reapply them
 * to the views. An arbitrary data object, set by setData, is handed back to the listener on click
 * and long click; it is null until set.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrarix.iot.homepro.R;

/**
 * 定制视图：分组标题
 */
public class CardHeaderView extends RelativeLayout {

    Context mContext;

    private CardHeaderView.OnItemClickListener mOnItemClickListener;

    private Object mData; //数据

    //文本视图
    private TextView mContentTextView;
    //图标视图
    private ImageView mArrowImageView;

    //默认属性
    private float mRotate;
    /**
     * Defaults are set in init (empty text, 0° angle) and applied there through refreshView.
     */
    private String mContentText;

    public CardHeaderView(Context context) {

        super(context);

        init(context);
    }

    public CardHeaderView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(context);
    }

    private void init(Context context) {

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_header, this, true);

        //default
        mRotate = 0;
        mContentText = "";

        //获取文本view
        mContentTextView = findViewById(R.id.tv_content);
        //获取图标view
        mArrowImageView = findViewById(R.id.arrow_right);

        //展示视图
        refreshView();

        initListener();
    }

    public void setData(Object data) {
        mData = data;
    }

    /**
     * The field is updated along with the view, so a later refreshView keeps this text.
     */
    public void setContentText(String text) {
        mContentText = text;
        mContentTextView.setText(text);
    }

    public void setRotate(float rotate) {
        mRotate = rotate;
        // The angle is stored as well, so refreshView does not reset it.
        mArrowImageView.setRotation(rotate);
    }

    public void rotateDown() {
        // 90° points the arrow down; setRotate(0) restores the initial angle.
        setRotate(90f);
    }

    public Object getData() {
        return mData;
    }

    //刷新视图
    public void refreshView() {
        //文本内容
        mContentTextView.setText(mContentText);
        //图标旋转角度
        mArrowImageView.setRotation(mRotate);
    }

    private void initListener() {
        //整体布局
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // mData may still be null if setData was never called.
                    mOnItemClickListener.onItemClick(view,mData);
                }
            }

        });
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(view,mData);
                }
                // Returning true consumes the long press, so onItemClick does not also fire.
                return true;
            }
        });
    }

    /**
     * 设置事件集合（点击、长按）
     */
    public interface OnItemClickListener {

        void onItemClick(View view, Object data);
        void onItemLongClick(View view, Object data);
    }

    /**
     * 设置点击事件
     */
    public void setOnItemClickListener(CardHeaderView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

}
