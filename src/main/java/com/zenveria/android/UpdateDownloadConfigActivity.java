/*
 * Lets the user pick which update-download options are on: display labels fill a list whose row
 * checkboxes mirror the checked array, indexed by row position. The array is seeded from
 * Zenveria.getUpdateDownloadConfig, edited through onCheckedChanged, cleared by the manual button,
 * and written back with values in onPause.
 */
package com.zenveria.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.ui.ZenveriaActivity;

import java.util.ArrayList;

public class UpdateDownloadConfigActivity extends ZenveriaActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private ListView list;
	private Button manualOnly;
	private UpdateDownloadConfigAdapter adapter = null;
	private String[] display;
	private String[] values;
	private boolean[] checked;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatedownload);
		list = (ListView) findViewById(R.id.list);
		adapter = new UpdateDownloadConfigAdapter(this, android.R.layout.simple_list_item_1);
		display = getResources().getStringArray(R.array.pref_updateautodownloadconfig_display);
		values = getResources().getStringArray(R.array.pref_updateautodownloadconfig_values);
		// The length comes from display alone, so values must be at least as long; the two arrays
		// are paired by index.
		int len = display.length;
		checked = new boolean[len];
		ArrayList<String> shouldBeChecked = Zenveria.getUpdateDownloadConfig();

		for (int i = 0; i < len; i++) {
			adapter.add(display[i]);
			if (shouldBeChecked.contains(values[i])) {
				checked[i] = true;
			}
		}

		list.setAdapter(adapter);

		manualOnly = (Button) findViewById(R.id.manual);
		manualOnly.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps every change made before the activity leaves the foreground, including
		// the clear done by the button.
		Zenveria.saveUpdateDownloadConfig(values, checked);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the row position set in getView, so this still points at the right entry for
		// recycled rows.
		int position = ((Integer) buttonView.getTag()).intValue();
		checked[position] = isChecked;
	}

	class UpdateDownloadConfigAdapter extends ArrayAdapter<String> {
		public UpdateDownloadConfigAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.updatedownloadconfig_row, null);
			}
			String text = getItem(position);
			TextView tv = (TextView) v.findViewById(R.id.text);
			tv.setText(text);
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			// The tag must be set before setChecked: a recycled row still carries this listener,
			// and setChecked can fire it, which must then write to the new position, not the old
			// one.
			cb.setTag(new Integer(position));
			cb.setChecked(checked[position]);
			cb.setOnCheckedChangeListener(UpdateDownloadConfigActivity.this);
			return v;
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < checked.length; i++) {
			checked[i] = false;
		}
		// Posting the refresh makes every visible row rebind and show the cleared boxes.
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
}
