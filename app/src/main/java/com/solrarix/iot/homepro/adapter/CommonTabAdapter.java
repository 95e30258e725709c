/*
 * Tracks which of a group of RenderView tabs is selected, backed by either a list or an array of
 * ValueTextPair entries. Each view added through addRenderView is tagged with its insertion index
 * and given one shared click listener. A click stores the new index and reports onItemClick. When
 * the index changed, it also redraws the selection and reports onItemChange. setEnabled(false)
 * makes the listener ignore clicks.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.View;

import com.solrarix.iot.homepro.view.RenderView;

import java.util.ArrayList;
import java.util.List;

public class CommonTabAdapter implements IMenuAdapter {
    private Context mContext;
    private ValueTextPair[] mArrayData;//数组
	private int selectedPos = -1;
	private boolean enabled = true;
	private List<ValueTextPair> mListData;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * A view's index in this list equals its tag, which the click listener reads back as the
	 * position.
	 */
	private ArrayList<RenderView> mRenderViews = new ArrayList<>();

    public CommonTabAdapter(Context context, List<ValueTextPair> list) {
        mContext = context;
        mListData = list;
        init();
    }

	public CommonTabAdapter(Context context, ValueTextPair[] array) {
		mContext = context;
		mArrayData = array;
		init();
	}

	/**
	 * Set by init from the constructors, so it already exists when addRenderView hands it to
	 * views.
	 */
	private View.OnClickListener onClickListener;

	private void init(){
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!enabled){
					return;
				}
				// The old index is kept so onItemChange fires only when the selection moves;
				// clicking the current tab reports onItemClick alone.
				int oldPos = selectedPos;
				selectedPos = (Integer) v.getTag();
				if(mOnItemClickListener != null){
					mOnItemClickListener.onItemClick(v, (Integer) v.getTag());
				}
				if(oldPos != (Integer) v.getTag()){
					setSelectedPositionNoNotify(selectedPos);
					if(mOnItemClickListener != null){
						mOnItemClickListener.onItemChange(v, selectedPos);
					}
				}
			}
		};

		// mRenderViews is still empty when the constructors call init, so this loop has nothing to
		// visit then.
		for(int i=0; i< mRenderViews.size(); i++){
			RenderView temp = mRenderViews.get(i);
			temp.initEvent(onClickListener);
		}
	}

	public void addRenderView(RenderView view){
		view.initEvent(onClickListener);
		// Example: the third view added gets tag 2.
		view.setTag(mRenderViews.size());
		mRenderViews.add(view);
	}

	private void resetBtn(){
		for(int i=0; i< mRenderViews.size(); i++){
			RenderView temp = mRenderViews.get(i);
			temp.reset();
		}
	}

	@Override
	public void setSelectedPosition(int position) {
		// Every tab is reset before one is marked, so at most one appears selected.
		resetBtn();
		// The stored index changes only for positions inside the backing data, while the view
		// below is taken from mRenderViews by position directly.
		if(mListData != null && position < mListData.size()){
			selectedPos = position;
		} else if(mArrayData != null && position < mArrayData.length){
			selectedPos = position;
		}
		RenderView item = mRenderViews.get(position);
		item.onSelect();
	}

	@Override
	public void setSelectedPositionNoNotify(int position) {
		// Behaves exactly like setSelectedPosition; neither calls the item listener.
		setSelectedPosition(position);
	}

	@Override
	public int getSelectedPosition() {
		// The initial -1 passes these bounds checks and is returned as is when nothing has been
		// selected.
		if(mArrayData != null && selectedPos < mArrayData.length){
			return selectedPos;
		}else if(mListData != null && selectedPos < mListData.size()){
			return selectedPos;
		}else {
			return -1;
		}
	}

	/**
	 * The list takes precedence over the array; an out-of-range position or no data gives an empty
	 * string.
	 */
	private String getText(int position){
		if(mListData != null){
			if(position < mListData.size()){
				ValueTextPair valueTextPair = mListData.get(position);
				return valueTextPair.text;
			}
		} else if(mArrayData != null){
			if(position < mArrayData.length){
				ValueTextPair valueTextPair = mArrayData[position];
				return valueTextPair.text;
			}
		}
		return "";
	}

	private String getValue(int position){
		if(mListData != null){
			if(position < mListData.size()){
				ValueTextPair valueTextPair = mListData.get(position);
				return valueTextPair.value;
			}
		} else if(mArrayData != null){
			if(position < mArrayData.length){
				ValueTextPair valueTextPair = mArrayData[position];
				return valueTextPair.value;
			}
		}
		return "";
	}
	
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
