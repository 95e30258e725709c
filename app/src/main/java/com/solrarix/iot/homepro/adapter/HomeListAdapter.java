/*
 * Swipe-menu list adapter showing the user's homes, each row with its name, role and gateway
 * count, plus a check mark on the home whose id matches selectedId. The constructor and setDataSet
 * both append one blank IotHomeDTO to the given list. Because that entry has an empty home id,
 * getView draws it as an invisible spacer with extra bottom padding. setDataSet does not notify
 * the list itself.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.swipemenulistview.BaseSwipeListAdapter;

import java.util.List;

public class HomeListAdapter extends BaseSwipeListAdapter {

	private final Context context;
	private final LayoutInflater layoutinflater;
	private List<IotHomeDTO> listItems;
	private String selectedId;

	public HomeListAdapter(Context context, List<IotHomeDTO> listItems) {
		this.context = context;
		this.listItems = listItems;
		if(this.listItems != null){
			// This changes the caller's list; passing the same list again adds another blank
			// entry.
			this.listItems.add(new IotHomeDTO());
		}
		layoutinflater = LayoutInflater.from(context);
	}

	public void setDataSet(List<IotHomeDTO> listItems) {
		this.listItems = listItems;
		if(this.listItems != null){
			this.listItems.add(new IotHomeDTO());
		}
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}

	@Override
	public int getCount() {
		return listItems != null?listItems.size():0;
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IotHomeDTO item = listItems.get(position);
		ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			view = layoutinflater.inflate(R.layout.home_list_item, null);
			holder.view = view;
			holder.contentView = view.findViewById(R.id.content_view);
			holder.tvTitle = view.findViewById(R.id.tv_title);
			holder.tvSubTitle = view.findViewById(R.id.tv_sub_title);
			holder.ivChecked = view.findViewById(R.id.iv_checked);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// The blank trailing entry is hidden but, unlike GONE, still takes space, with 50dp of
		// bottom padding added.
		if(StringUtil.isEmpty(item.getHomeId())){
			holder.view.setVisibility(View.INVISIBLE);
			holder.view.setPadding(0,0,0,context.getResources().getDimensionPixelSize(R.dimen.dp_50));
		}else{
			holder.view.setVisibility(View.VISIBLE);
			// Padding is reset because a recycled view may previously have been the spacer.
			holder.view.setPadding(0,0,0,0);
		}

		holder.contentView.setVisibility(View.VISIBLE);
		holder.tvTitle.setText(item.getHomeName());
		// User type 1 is labelled administrator; any other value is labelled ordinary user.
		String ownerType = item.getUserType() == 1?"管理员":"普通用户";
		// Example: a map with 2 entries gives a label of 2 gateways; a null or empty map gives the
		// no-gateway label.
		int gatewayCnt = item.getSnCodeMap() != null?item.getSnCodeMap().size():0;
		String subTitle = ownerType + " | " + (gatewayCnt>0?gatewayCnt+"个网关":"无网关");
		holder.tvSubTitle.setText(subTitle);
		// INVISIBLE rather than GONE keeps the row layout the same whether or not it is checked.
		if(StringUtil.isEqual(selectedId, item.getHomeId())){
			holder.ivChecked.setVisibility(View.VISIBLE);
		}else{
			holder.ivChecked.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	public boolean getSwipeEnableByPosition(int position) {
		// Swiping is allowed on every row, the spacer included.
		return true;
	}

	static class ViewHolder {
		private View view;
		private View contentView;
		private TextView tvTitle;
		private TextView tvSubTitle;
		private ImageView ivChecked;
	}
}
