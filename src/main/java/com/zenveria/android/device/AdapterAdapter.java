/*
 * Wraps a BaseAdapter for a grid by prepending one row of numberOfCols header cells. Cell 0 holds
 * the banner at full screen width, and the rest are one-pixel placeholders as tall as the banner,
 * so items start on a new row. Every other position is shifted down by numberOfCols and delegated;
 * for example, position 5 with 3 columns is wrapped item 2. Change notifications and observers go
 * to both adapters.
 */
package com.zenveria.android.device;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class AdapterAdapter extends BaseAdapter {
	
	private BaseAdapter adapter;
	private View bannerHolder; 
	private Context c;
	private int scrW, numberOfCols;
	
	public AdapterAdapter(Context c, BaseAdapter adapter, int columnsInRow) {
		this.c = c;
		this.adapter = adapter;
		this.scrW = c.getResources().getDisplayMetrics().widthPixels;
		numberOfCols = columnsInRow;
		// Stays an empty ImageView until setBanner replaces it.
		bannerHolder = new ImageView(c);
	}
	
	public int getNumberOfCols() {
		return numberOfCols;
	}

	@Override
	public int getItemViewType(int position) {
		// Header cells use the header/footer view type, which the list does not recycle, so they
		// never come back as convertView for wrapped items.
		if (position < numberOfCols)
			return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		return adapter.getItemViewType(position - numberOfCols);
	}
	
	public void setBanner(View banner) {
		bannerHolder = banner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = null;
		if (position < numberOfCols) {
			// Header
			if (position == 0) {
				ViewGroup.LayoutParams lp = bannerHolder.getLayoutParams();
				// The width is forced to the screen width; an existing height is kept, otherwise
				// the banner wraps its content.
				if (lp == null)	bannerHolder.setLayoutParams(new AbsListView.LayoutParams(scrW, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				else bannerHolder.setLayoutParams(new AbsListView.LayoutParams(scrW, lp.height, ViewGroup.LayoutParams.WRAP_CONTENT));
				res = bannerHolder;
			}
			else {
				// Dummy view to keep structure
				ImageView dummy = new ImageView(c);
				// getHeight is 0 before the banner is laid out, so the placeholder is kept at
				// least one pixel tall.
				dummy.setLayoutParams(new AbsListView.LayoutParams(1, Math.max(1, bannerHolder.getHeight()),
						ViewGroup.LayoutParams.WRAP_CONTENT));
				res = dummy;
			}
		}
		else {
			res = adapter.getView(position - numberOfCols, convertView, parent);
		}
		return res; 
	}

	@Override
	public int getCount() {
		return adapter.getCount() + numberOfCols;
	}
	
    @Override
    public boolean isEnabled(int position) {
    	if (position < numberOfCols)
    		return false;
        return adapter.isEnabled(position - numberOfCols);
    }
	
    @Override
    public boolean areAllItemsEnabled() {
        // False because the header cells are always disabled.
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetInvalidated() {
        adapter.notifyDataSetInvalidated();
        super.notifyDataSetInvalidated();
    }

	@Override
	public Object getItem(int position) {
		// Header cells hold no item of the wrapped adapter.
		return position < numberOfCols ? null : adapter.getItem(position - numberOfCols);
	}

	@Override
	public long getItemId(int position) {
		return position < numberOfCols ? -1 : adapter.getItemId(position - numberOfCols);
	}
	
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The observer hears the wrapped adapter's own notifications as well as this adapter's.
        adapter.registerDataSetObserver(observer);
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
        super.unregisterDataSetObserver(observer);
    }

}
