/*
 * Contract for filling a row's ViewHolder from a ChannelListViewDataProvider.
 */
package com.zenveria.android.device;

import android.widget.BaseAdapter;

public interface ChannelListViewBinder {

	public void bindView(final BaseAdapter listAdapter, final ChannelListViewDataProvider provider, ViewHolder viewHolder);
}
