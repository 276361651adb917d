package com.zenveria.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenveria.android.R;

import java.util.ArrayList;

/**
 * A list of titled sections: each section is a header row (R.layout.list_header, a TextView,
 * not clickable) followed by the rows of its adapter.
 * Sections must be added before the adapter is given to a list, which reads the number of view
 * types only once.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final LayoutInflater inflater;
	private final ArrayList<String> headers = new ArrayList<String>();
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	/** A change in a section is a change of the whole list. */
	private final DataSetObserver sectionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public SeparatedListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addSection(String header, Adapter section) {
		headers.add(header);
		sections.add(section);
		section.registerDataSetObserver(sectionObserver);
		notifyDataSetChanged();
	}

	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			count += 1 + section.getCount();
		}
		return count;
	}

	/**
	 * The header's title for a header row, else the section's item.
	 */
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			int size = 1 + section.getCount();
			if (position == 0) {
				return headers.get(i);
			}
			if (position < size) {
				return section.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * One type for the headers plus the types of every section.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter section : sections) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 1;
		for (Adapter section : sections) {
			int size = 1 + section.getCount();
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				int type = section.getItemViewType(position - 1);
				return (type == IGNORE_ITEM_VIEW_TYPE) ? type : offset + type;
			}
			position -= size;
			offset += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Adapter section : sections) {
			int size = 1 + section.getCount();
			if (position == 0) {
				return false;
			}
			if (position < size) {
				return !(section instanceof ListAdapter) || ((ListAdapter)section).isEnabled(position - 1);
			}
			position -= size;
		}
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			int size = 1 + section.getCount();
			if (position == 0) {
				TextView header = (convertView instanceof TextView) ? (TextView)convertView
						: (TextView)inflater.inflate(R.layout.list_header, parent, false);
				header.setText(headers.get(i));
				return header;
			}
			if (position < size) {
				return section.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
