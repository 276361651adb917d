/*
 * Shows the auto-download entries stored for the active user of the default content source, and
 * lets the user remove one through a long-press context menu. fillAutoDownloads reloads everything
 * from the database on each resume and after each removal. It keeps three lists of slugs, users
 * and source slugs aligned by index with the adapter's show names, so a menu position maps back to
 * that row's database keys. The work goes through handler messages on the main thread.
 */
package com.zenveria.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.ui.ZenveriaActivity;

import java.util.ArrayList;

public class AutoDownloadsActivity extends ZenveriaActivity {
	private final static int MSG_NOTIFYDATASETCHANGED	= 0;
	private final static int MSG_REFILL_LIST	        = 1;
	private final static int MSG_NO_RESULTS_FOUND	    = 2;
	
	/**
	 * Menu item id matched in onContextItemSelected.
	 */
	private final static int REMOVE_AUTO_ID = 8;
	
	private ListView list;
	private AutoDownloadsAdapter adapter = null;
	
	/**
	 * Parallel lists: index i in each list and adapter item i describe the same entry.
	 */
	private ArrayList<String> slugs = new ArrayList<String>(10);
	private ArrayList<String> users = new ArrayList<String>(10);
	private ArrayList<String> sources = new ArrayList<String>(10);
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFYDATASETCHANGED:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;				

			case MSG_REFILL_LIST:
				fillAutoDownloads();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case MSG_NO_RESULTS_FOUND:
				Toast.makeText(AutoDownloadsActivity.this, R.string.noresultsfound,
							   Toast.LENGTH_LONG).show();				
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.generic_listview);
		
		list = (ListView)this.findViewById(R.id.list);
		adapter = new AutoDownloadsAdapter(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		
		registerForContextMenu(list);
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted rather than called directly, so the list refills after onResume returns.
		this.handler.sendEmptyMessage(MSG_REFILL_LIST);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Clearing drops any items added by the superclass, so only the remove option is shown.
		menu.clear();

		// create context menu options		
		if (menuInfo != null) {
			menu.add(Menu.NONE, REMOVE_AUTO_ID, Menu.NONE,
					R.string.menu_remove);			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
		case AutoDownloadsActivity.REMOVE_AUTO_ID:
			AdapterView.AdapterContextMenuInfo menuInfo =
				(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			if (menuInfo != null) {			
				
				// The menu position indexes the parallel lists; for example, a long press on the
				// third row gives position 2 and slugs.get(2).
				String slug = slugs.get(menuInfo.position);
				String user = users.get(menuInfo.position);
				String source = sources.get(menuInfo.position);
				// An entry with a null slug is not deleted, but the list is still refreshed.
				if (slug != null) {
					Zenveria.databaseManager.deletePreloaderEntry(slug, user, source);
				}				
				// The list is read again from the database, not edited in place.
				this.handler.sendEmptyMessage(MSG_REFILL_LIST);
				result = true;
			} else {
				// Without menu info the selection is still treated as handled.
				result = true;
			}			
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}

	private void fillAutoDownloads() {
		// All four collections are cleared together so their indices stay aligned.
		adapter.clear();
		slugs.clear();
		users.clear();
		sources.clear();
		
		ContentSource cs = Zenveria.contentSourceManager.getDefaultContentSource();
		Cursor cursor = Zenveria.databaseManager.getPreloaderEntries(cs.slug, cs.getActiveUserName());
		// Column indices are looked up once by name before the loop; getColumnIndex returns -1 for
		// a column the cursor lacks.
		int idxSlug = cursor.getColumnIndex("slug");
		int idxName = cursor.getColumnIndex("showname");
		int idxUser = cursor.getColumnIndex("user");
		int idxContentSourceSlug = cursor.getColumnIndex("contentsource");
		while (cursor.moveToNext()) {
			String slug = cursor.getString(idxSlug);
			String name = cursor.getString(idxName);
			String user = cursor.getString(idxUser);
			String contentSourceSlug = cursor.getString(idxContentSourceSlug);
			
			slugs.add(slug);
			adapter.add(name);
			users.add(user);
			sources.add(contentSourceSlug);
		}
		cursor.close();
		
		// An empty result posts the no-results toast, including after the last entry is removed.
		if (adapter.getCount() == 0) {
			this.handler.sendEmptyMessage(MSG_NO_RESULTS_FOUND);
		}
	}
	
	/**
	 * Each row is inflated from autodownload_row instead of the layout passed to the constructor,
	 * and only its text1 view is filled.
	 */
	class AutoDownloadsAdapter extends ArrayAdapter<String> {

		public AutoDownloadsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater mInflater = getLayoutInflater();
				v = mInflater.inflate(R.layout.autodownload_row, null);
			}
			
			String title = this.getItem(position);
			TextView tv = (TextView)v.findViewById(R.id.text1);
			tv.setText(title);
			
			return v;
		}
		
	}
}
