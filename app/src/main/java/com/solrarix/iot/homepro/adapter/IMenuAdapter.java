/*
 * Contract for a selectable menu: set and read the selected position, enable or disable it, and
 * receive click and selection-change callbacks.
 */
package com.solrarix.iot.homepro.adapter;

import android.view.View;

public interface IMenuAdapter {
	void setSelectedPosition(int pos);
	int getSelectedPosition();
	
	void setSelectedPositionNoNotify(int pos);
	
	void setOnItemClickListener(OnItemClickListener listener);

	void setEnabled(boolean enabled);

	interface OnItemClickListener{
		void onItemClick(View view, int position);
		void onItemChange(View view, int position);
	}
}
