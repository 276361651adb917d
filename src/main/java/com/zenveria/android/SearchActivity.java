/*
 * Runs a search screen: the user types terms and picks a search type and a media type, and the
 * matching shows and episodes come from the network manager into a list. Before any search, the
 * list shows saved recent searches under a header. A typed search or a tap on a recent search
 * saves a RecentSearchItem, swaps the list over to an endless adapter wrapping SearchAdapter, and
 * fetches the first page on a background thread. Later pages load through EndlessSearchAdapter as
 * the list runs out. All list refreshes and toasts reach the main thread through a Handler, and
 * the searching state decides which messages, status texts and page loads apply.
 */
package com.zenveria.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.database.RecentSearchItem;
import com.zenveria.android.device.EndlessAdapter;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.IntentHelper;
import com.zenveria.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own listener for the search button, the Enter key in the terms editor, taps on list
 * rows and changes in list scroll state.
 */
public class SearchActivity extends ZenveriaActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
	View.OnKeyListener, AbsListView.OnScrollListener {

	/**
	 * Handler message codes. Whatever the code, every message ends with the adapter taking the
	 * current searchResults and refreshing.
	 */
	private static final int MSG_NORESULTSFOUND = 1;
	private static final int MSG_EXCEPTION = 2;
	private static final int MSG_NOTIFYDATASETCHANGED = 0;
	/**
	 * Bundle keys for the spinner positions. They are stored as strings and parsed back with
	 * Integer.parseInt in onCreate.
	 */
	private static final String SEARCH_TYPE_POS = "search_type_pos";
	private static final String MEDIA_TYPE_POS = "media_type_pos";

	/**
	 * Search states. OFF means no search, or the last one ended in an error or no results. START
	 * means the first page is being fetched. GO_ON means the first page arrived and paging may
	 * run. getPendingView tests searching > 0, so both START and GO_ON show the wait text.
	 */
	private final static int SEARCH_OFF = 0;
	private final static int SEARCH_START = 1;
	private final static int SEARCH_GO_ON = 2;

	private ListView listView = null;

	private EditText termsEditor = null;
	private Button btnSearch = null;
	private Spinner searchType = null;
	private Spinner mediaType = null;

	private SearchAdapter adapter = null;
	private EndlessSearchAdapter endlessAdapter = null;

	private TextView rsHeader;

	/**
	 * The list being shown. It stays null until a first search returns, is replaced by the search
	 * thread, is appended to by mergeResults and is retained across configuration changes.
	 */
	private LinkedList<AbstractConsumableElement> searchResults = null;

	/**
	 * A page loaded by cacheInBackground that waits for appendCachedData to merge it; null when no
	 * page is pending.
	 */
	private LinkedList<AbstractConsumableElement> cachedResults = null;

	/**
	 * Search and media values for each spinner position, taken from locale resources.
	 */
	private String[] searchTypeIndexArray = null;
	private String[] mediaTypeIndexArray = null;

	/**
	 * The same spinner positions mapped to RecentSearchItem constants. Index i here matches index
	 * i of the index arrays and spinner position i.
	 */
	private int[] searchTypeIndexProjection;
	private int[] mediaTypeIndexProjection;

	private String activeUserString;
	private String contentSourceSlug;
	/**
	 * Non-null only while the list shows recent searches. onItemClick uses it to tell which kind
	 * of row was tapped, and activateSearch sets it to null on the first search.
	 */
	private RecentSearchAdapter recentSearchAdapter;

	private int searching = SEARCH_OFF;

	/**
	 * Counts the searches started; a search thread whose number is no longer the latest drops its
	 * results. Changed and compared under the activity's lock.
	 */
	private int searchCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// A saved state wins over the intent extras. If neither exists, the user and source stay
		// null.
		Bundle bundleToUse;
		if (savedInstanceState != null) {
			bundleToUse = savedInstanceState;
		} else {
			bundleToUse = getIntent().getExtras();
		}

		if (bundleToUse != null) {
			activeUserString = bundleToUse.getString("activeusername");
			contentSourceSlug = bundleToUse.getString("contentsource");
		}

		// Load up the locale specific resources
		searchTypeIndexArray = getResources().getStringArray(R.array.searchtypeindex);
		mediaTypeIndexArray = getResources().getStringArray(R.array.mediatypeindex);

		// Map spinner positions to the stored search and media type values
		searchTypeIndexProjection = new int[] { RecentSearchItem.TYPE_SHOW_EPISODE, RecentSearchItem.TYPE_SHOW,
				RecentSearchItem.TYPE_EPISODE };
		mediaTypeIndexProjection = new int[] { RecentSearchItem.EPISODE_TYPE_AUDIO_VIDEO, RecentSearchItem.EPISODE_TYPE_VIDEO,
				RecentSearchItem.EPISODE_TYPE_AUDIO };

		// Setup the buttons
		btnSearch = (Button) findViewById(R.id.searchbutton);
		btnSearch.setOnClickListener(this);

		// Setup the spinners
		searchType = (Spinner) findViewById(R.id.searchtype);
		ArrayAdapter<CharSequence> searchTypeAdapter = ArrayAdapter.createFromResource(this, R.array.searchtype,
				android.R.layout.simple_spinner_item);
		searchTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchType.setAdapter(searchTypeAdapter);
		// Default search type is position 1, which the projection maps to TYPE_SHOW.
		searchType.setSelection(1);

		mediaType = (Spinner) findViewById(R.id.mediatype);
		ArrayAdapter<CharSequence> mediaTypeAdapter = ArrayAdapter.createFromResource(this, R.array.mediatype,
				android.R.layout.simple_spinner_item);
		mediaTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mediaType.setAdapter(mediaTypeAdapter);

		mediaType.setSelection(0);
		mediaType.setVisibility(View.VISIBLE);

		// Fetch the old selections, if there are any
		if (savedInstanceState != null) {
			searchType.setSelection(Integer.parseInt(savedInstanceState.getString(SEARCH_TYPE_POS)));
			mediaType.setSelection(Integer.parseInt(savedInstanceState.getString(MEDIA_TYPE_POS)));
		}

		// Set up the result list
		listView = (ListView) findViewById(R.id.list);
		adapter = new SearchAdapter();
		endlessAdapter = new EndlessSearchAdapter(adapter);
		// Paging stays off until a search starts. activateSearch turns it on, and the handler
		// turns it off on an error or no results.
		endlessAdapter.keepOnAppending.set(false);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		termsEditor = (EditText) findViewById(R.id.searchtext);
		termsEditor.setOnKeyListener(this);

		// Initialize the stuff
		setTitle("Search");
		searching = SEARCH_OFF;

		// Results retained by the previous instance on a configuration change. With searching OFF,
		// updateResults sends a refresh only if the list is non-empty and never shows a toast. For
		// example, 12 retained results are listed again at once, while an empty list shows
		// nothing.
		searchResults = (LinkedList<AbstractConsumableElement>) getLastNonConfigurationInstance();

		if (searchResults != null) {
			listView.setAdapter(endlessAdapter);
			updateResults();
		} else {
			// With no retained results, the recent searches for this source and user are shown
			// under a header.
			Collection<RecentSearchItem> rs = RecentSearchItem.getRecentSearches(contentSourceSlug, activeUserString);
			ArrayList<RecentSearchItem> list = new ArrayList<RecentSearchItem>(rs);
			rsHeader = (TextView) getLayoutInflater().inflate(R.layout.list_header, null);
			rsHeader.setText("Recent searches");
			recentSearchAdapter = new RecentSearchAdapter(list);
			listView.addHeaderView(rsHeader);
			listView.setAdapter(recentSearchAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks "search" as the visible screen for the drawable manager while resumed; onPause
		// clears it.
		Zenveria.getDrawableManager().setCurrentlyVisible("search");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Zenveria.getDrawableManager().setCurrentlyVisible(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop.
		FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("activeusername", activeUserString);
		outState.putString("contentsource", contentSourceSlug);
		outState.putString(SEARCH_TYPE_POS, String.valueOf(searchType.getSelectedItemPosition()));
		outState.putString(MEDIA_TYPE_POS, String.valueOf(mediaType.getSelectedItemPosition()));
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the result list itself to the next instance, which reads it in onCreate.
		return searchResults;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (recentSearchAdapter != null) {
			// The list wraps the adapter to hold the header, so the item comes through the list;
			// the header row has none.
			RecentSearchItem item = (RecentSearchItem) parent.getItemAtPosition(position);
			if (item != null) {
				onRecentSearchItemClick(item);
			}
		} else {
			try {
				// The position indexes searchResults directly. A position past the end, such as a
				// trailing row the endless adapter adds, throws IndexOutOfBoundsException, which
				// is ignored.
				AbstractConsumableElement ase = searchResults.get(position);
				if (ase != null) {
					// The element is saved before the detail screen opens with the source slug,
					// element slug and user.
					ase.saveToDatabase();
					Intent intent = IntentHelper.createIntent(this, EpisodeShowActivity.class, contentSourceSlug,
							ase.slug, activeUserString);
					startActivity(intent);
				}
			} catch (IndexOutOfBoundsException e) {
				// Do nothing.
			}
		}
	}

	/**
	 * Maps the item's stored constants back to spinner positions and index strings by linear
	 * search. If no constant matches, that string stays null and the spinner keeps its position.
	 * Unlike the no-argument activateSearch, it re-saves the existing item with a fresh timestamp
	 * instead of creating one.
	 */
	private void onRecentSearchItemClick(RecentSearchItem item) {

		// These locals shadow the spinner fields, hence the explicit this. below.
		String searchType = null;
		String mediaType = null;
		for (int i = 0; i < searchTypeIndexProjection.length; i++) {
			if (item.type == searchTypeIndexProjection[i]) {
				searchType = searchTypeIndexArray[i];
				this.searchType.setSelection(i);
				break;
			}
		}
		for (int i = 0; i < mediaTypeIndexProjection.length; i++) {
			if (item.episodeType == mediaTypeIndexProjection[i]) {
				mediaType = mediaTypeIndexArray[i];
				this.mediaType.setSelection(i);
				break;
			}
		}
		// The next pages read the terms and types from the form, so it shows this search.
		termsEditor.setText(item.keyword);

		item.updateTimestamp();
		item.save(contentSourceSlug, activeUserString);

		activateSearch(item.keyword, searchType, mediaType);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * While touch scrolling or flinging, the adapter uses only cached thumbnails. Going idle
	 * refreshes the list so visible rows fetch theirs.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (adapter != null) {
				adapter.setIsScrolling(false);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			if (adapter != null) {
				adapter.setIsScrolling(true);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchbutton:
			// Hides the soft keyboard before searching.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(termsEditor.getWindowToken(), 0);
			activateSearch();
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning true for Enter consumes the key; other keys pass through to the editor.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(termsEditor.getWindowToken(), 0);
			activateSearch();
			return true;
		}
		return false;
	}

	/**
	 * Trims the terms, so "  cats " becomes "cats". Only non-empty terms are saved as a recent
	 * search, using the projection values for the chosen positions. Empty terms save nothing, and
	 * the inner activateSearch then does nothing.
	 */
	private void activateSearch() {
		final String newTerms = termsEditor.getText().toString().trim();
		final int stIndex = this.searchType.getSelectedItemPosition();
		final String searchType = searchTypeIndexArray[stIndex];
		final int mtIndex = this.mediaType.getSelectedItemPosition();
		final String mediaType = mediaTypeIndexArray[mtIndex];

		if (newTerms.length() > 0) {
			RecentSearchItem searchItem = new RecentSearchItem(newTerms, searchTypeIndexProjection[stIndex],
					mediaTypeIndexProjection[mtIndex]);
			searchItem.save(contentSourceSlug, activeUserString);
		}

		activateSearch(newTerms, searchType, mediaType);
	}

	private void activateSearch(final String newTerms, final String searchType, final String mediaType) {
		if (!"".equals(newTerms)) {
			final int thisSearch;
			synchronized (this) {
				// Each search gets a new number. For example, search A gets 1 and search B gets 2,
				// so A finishing after B sees 1 != 2 and leaves B's results alone.
				thisSearch = ++searchCount;
			}

			// Remove the recent search list header
			if (recentSearchAdapter != null) {
				listView.removeHeaderView(rsHeader);
				listView.setAdapter(endlessAdapter);
				recentSearchAdapter = null;
			}

			// Clears in place. Because the adapter holds this same list, the old rows disappear on
			// the refresh below. On the first search the list is null and the adapter shows zero
			// rows.
			if (searchResults != null) {
				searchResults.clear();
			}

			adapter.setList(searchResults);
			// START makes the pending row read "Wait please...". keepOnAppending lets the endless
			// adapter show that row.
			searching = SEARCH_START;
			endlessAdapter.keepOnAppending.set(true);
			handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
			Thread search = new Thread(new Runnable() {
				@Override
				public void run() {
					// If search throws, searchResults keeps its earlier value. That is the cleared
					// list on a repeat search (shown as "No results found."), or null on the first
					// search (shown as the network problem toast). Once a newer search has started,
					// this one ends without touching the results.
					try {
						// start at the first result
						LinkedList<AbstractConsumableElement> results = Zenveria.getNetworkManager().search(newTerms,
								searchType, mediaType, activeUserString, contentSourceSlug, 0);
						synchronized (SearchActivity.this) {
							if (thisSearch == searchCount) {
								searchResults = results;
							}
						}
					} catch (UnsupportedEncodingException e) {
						Zenveria.error("SearchActivity.activateSearch: " + e.toString());
					}
					synchronized (SearchActivity.this) {
						if (thisSearch != searchCount) {
							return;
						}
					}
					// GO_ON is set before updateResults so that a null or empty result leads to a
					// toast and a non-empty one allows paging.
					searching = SEARCH_GO_ON;

					updateResults();
				}
			}, "search");
			// The thread is named "search".
			search.start();
		}
	}

	/**
	 * Runs on the search thread, not only from onCreate and appendCachedData. The list swap and all
	 * UI changes therefore go through the handler, whose default constructor binds it to the main
	 * thread's looper because the activity field is built there.
	 */
	private void updateResults() {
		Zenveria.log("STARTING SEARCH");
		// With searching GO_ON, a null list sends the network toast and an empty list sends "No
		// results found.". In other states those cases send nothing. A non-empty list always sends
		// a refresh.
		if (searchResults == null) {
			if (searching == SEARCH_GO_ON) {
				handler.sendEmptyMessage(MSG_EXCEPTION);
			}
		} else {
			if (searchResults.size() == 0) {
				if (searching == SEARCH_GO_ON) {
					handler.sendEmptyMessage(MSG_NORESULTSFOUND);
				}
			} else {
				handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
			}
		}
	}

	/**
	 * Appends into the same list the adapter already holds, so the new rows appear on the next
	 * notifyDataSetChanged without calling setList again. Runs on the UI thread, from
	 * appendCachedData.
	 */
	private void mergeResults(LinkedList<AbstractConsumableElement> curSearch) {
		if (searchResults == null) {
			searchResults = curSearch;
		} else {
			// Adds the page element by element to the end of the shown list.
			for (AbstractConsumableElement curValue : curSearch) {
				searchResults.add(curValue);
			}
		}
	}

	/**
	 * The error and no-results cases end the search state and stop paging before their toast.
	 * Every message then hands the adapter the current searchResults on the main thread, so a list
	 * replaced by the search thread is picked up here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_EXCEPTION:
				searching = SEARCH_OFF;
				endlessAdapter.keepOnAppending.set(false);
				Toast
						.makeText(
								SearchActivity.this,
								"A problem occurred.  Please ensure you are connected to the network and try again.",
								Toast.LENGTH_LONG).show();
				break;
			case MSG_NORESULTSFOUND:
				searching = SEARCH_OFF;
				endlessAdapter.keepOnAppending.set(false);
				Toast.makeText(SearchActivity.this, "No results found.", Toast.LENGTH_LONG).show();
				break;
			case MSG_NOTIFYDATASETCHANGED:
				break;
			}
			if (adapter != null) {
				adapter.setList(searchResults);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Wraps SearchAdapter. cacheInBackground fetches the next page into cachedResults, and
	 * appendCachedData merges it into searchResults and requests a refresh.
	 */
	class EndlessSearchAdapter extends EndlessAdapter {
		public EndlessSearchAdapter(ListAdapter adapter) {
			super(adapter);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			TextView view = new TextView(SearchActivity.this);
			// While searching, the row reads "Wait please...". Otherwise, a count of 1 or less
			// means only this row exists, so it is blank. For example, 20 results with searching
			// OFF give a count of 21, so the row reads "No more data.".
			if (searching > 0) {
				view.setText("Wait please...");
			} else {
				if (getCount() <= 1) {
					view.setText("");
				} else {
					view.setText("No more data.");
				}
			}
			return view;
		}

		@Override
		protected boolean cacheInBackground() {
			final String newTerms = termsEditor.getText().toString().trim();
			// Terms and types are read again from the editor and spinners at load time. Paging
			// only runs once the first page has arrived, the UI thread shows all the results
			// loaded so far and the terms are non-empty; otherwise true is returned without loading.
			if (searching == SEARCH_GO_ON && !"".equals(newTerms) && searchResults != null
					&& getCount() - 1 == searchResults.size()) {

				try {
					// The offset is the number of rows already shown. With 20 results shown, the
					// count is 21 and the offset is 20.
					LinkedList<AbstractConsumableElement> curSearch;
					// continue after the results already shown
					curSearch = Zenveria.getNetworkManager().search(newTerms,
							searchTypeIndexArray[searchType.getSelectedItemPosition()],
							mediaTypeIndexArray[mediaType.getSelectedItemPosition()],
							activeUserString, contentSourceSlug, getCount() - 1);
					// An empty page returns false and leaves cachedResults untouched. A non-empty
					// page waits in cachedResults for appendCachedData.
					if (curSearch.size() == 0) {
						return false;
					}
					cachedResults = curSearch;
				} catch (UnsupportedEncodingException e) {
					return true;
				}
			}
			return true;
		}

		@Override
		protected boolean appendCachedData() {
			// Clearing after the merge keeps the same page from being appended twice.
			if (cachedResults != null) {
				mergeResults(cachedResults);
				cachedResults = null;
			}
			// Only while GO_ON does this refresh and report that more may follow; in any other
			// state it returns false.
			if (searching == SEARCH_GO_ON) {
				updateResults();
			}
			return searching == SEARCH_GO_ON;
		}
	}

	/**
	 * Holds a reference to the activity's result list rather than a copy, so changes made to that
	 * list show on the next notifyDataSetChanged. When set, showTitle replaces each episode's own
	 * show title in the medium text.
	 */
	class SearchAdapter extends BaseAdapter {
		private LinkedList<AbstractConsumableElement> list;

		private String showTitle;

		boolean isScrolling = false;

		public SearchAdapter() {
		}

		public void setShowTitle(String title) {
			showTitle = title;
		}

		public void setList(LinkedList<AbstractConsumableElement> list) {
			this.list = list;
		}

		public void setIsScrolling(boolean isScrolling) {
			this.isScrolling = isScrolling;
			if (!isScrolling) {
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(final int position) {
			// Positions outside the list give null.
			return position < list.size() && position >= 0 ? list.get(position) : null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Get the view to use
			View row = convertView;
			// A holder is attached once per inflated row and reused with convertView. Its getters
			// find child views on first use and keep them.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.cse_row, parent, false);
				row.setTag(new SearchViewHolder(row));
			}

			// Hide the experienced view in SearchActivity
			final SearchViewHolder holder = (SearchViewHolder) row.getTag();
			// The experienced marker is hidden on every row of this screen.
			holder.getExperienced().setVisibility(View.GONE);

			try {
				// Fetch the data in each row
				final AbstractElement channelShowOrEpisode = list.get(position);

				// Channels and shows or episodes use separate containers in one row layout, and
				// only one container is visible at a time.
				if (channelShowOrEpisode.isChannel()) {
					Channel channel = (Channel) channelShowOrEpisode;
					// Update the title
					holder.getChannelContainer().setVisibility(View.VISIBLE);
					holder.getShowEpContainer().setVisibility(View.GONE);

					final TextView channelBigText = holder.getChannelBigText();
					channelBigText.setText(channel.title);

					// Update the description, if available
					final TextView channelSmallText = holder.getChannelSmallText();
					if (channel.description != null) {
						channelSmallText.setText(channel.description);
						channelSmallText.setVisibility(View.VISIBLE);
					} else {
						channelSmallText.setVisibility(View.GONE);
					}

					// Update the count, if appropriate
					final TextView countText = holder.getCount();
					// A count below zero hides the count text.
					if (channel.count > -1) {
						countText.setText(Integer.toString(channel.count));
						countText.setVisibility(View.VISIBLE);
					} else {
						countText.setVisibility(View.GONE);
					}

					// Update the thumbnail
					final ImageView image = holder.getImage();
					if (image != null) {
						int maxWidthHeight = Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();
						// Channel thumbnails are fetched whether or not the list is scrolling.
						// When the fetch returns false, the default thumbnail is set.
						if (!Zenveria.getDrawableManager().fetchDrawableOnThread(channel.imageUrl, maxWidthHeight,
								image, this, false)) {
							image.setImageDrawable(DrawableManager.getDefautThumb());
						}
					}
				} else {
					AbstractConsumableElement showOrEpisode = (AbstractConsumableElement) channelShowOrEpisode;
					// Update the title
					holder.getChannelContainer().setVisibility(View.GONE);
					holder.getShowEpContainer().setVisibility(View.VISIBLE);
					String smallTitle;
					final boolean episodeDownloaded;

					if (showOrEpisode.isEpisode()) {
						Episode ep = ((Episode) showOrEpisode);
						// A set showTitle replaces the episode's own show title. Shows always read
						// "SHOW".
						if (showTitle == null) {
							smallTitle = ep.getShowTitle();
						} else {
							smallTitle = showTitle;
						}
						MediaEntry entry = MediaManager.getEpisodeMediaEntry(ep, false);
						// Marked downloaded only if a media entry exists, is downloaded, and
						// external storage is ready.
						episodeDownloaded = entry != null && entry.isDownloaded() && Zenveria.isExternalStorageReady;
					} else {
						smallTitle = "SHOW";
						episodeDownloaded = false;
					}

					final ImageView audioOrVideo = holder.getStatusAudioOrVideo();
					if (audioOrVideo != null) {
						audioOrVideo.setVisibility(View.VISIBLE);
						if (showOrEpisode.isAudio) {
							audioOrVideo.setImageResource(R.drawable.audiosmbw);
						} else {
							audioOrVideo.setImageResource(R.drawable.videosmbw);
						}
					}

					final View downloaded = holder.getDownloaded();
					if (downloaded != null) {
						if (episodeDownloaded) {
							downloaded.setVisibility(View.VISIBLE);
						} else {
							// INVISIBLE keeps the marker's space so rows stay aligned.
							downloaded.setVisibility(View.INVISIBLE);
						}
					}

					// Update the thumbnail
					final ImageView image = holder.getImage();
					if (image != null) {
						int maxWidthHeight = Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();
						if (!isScrolling) {
							if (!Zenveria.getDrawableManager().fetchDrawableOnThread(showOrEpisode.imageUrl,
									maxWidthHeight, image, this, false)) {
								image.setImageDrawable(DrawableManager.getDefautThumb());
							}
						} else {
							// While scrolling, only use cached thumbnails
							if (!Zenveria.getDrawableManager().getDrawableFromCache(showOrEpisode.imageUrl,
									maxWidthHeight, image)) {
								image.setImageDrawable(DrawableManager.getDefautThumb());
							}
						}
					}

					// Update the date
					final TextView date = holder.getDate();
					if (date != null) {
						if (showOrEpisode.isEpisode()) {
							Episode ep = ((Episode) showOrEpisode);
							Long epDate = ep.getPublished();
							if (epDate != null) {
								date.setVisibility(View.VISIBLE);
								date.setText(Utils.getFormattedDate(epDate));
							}
						} else {
							date.setVisibility(View.INVISIBLE);
						}
					}

					// Update the subHeader (Medium)
					final TextView medium = holder.getSEMediumText();
					medium.setText(smallTitle);

					// Update the title (BigText)
					final TextView big = holder.getSEBigText();
					big.setText(showOrEpisode.title);

					// A global setting decides whether both titles wrap or stay on one line.
					if (Zenveria.wrapLongTitles) {
						medium.setSingleLine(false);
						big.setSingleLine(false);
					} else {
						medium.setSingleLine(true);
						big.setSingleLine(true);
					}
				}
			} catch (IndexOutOfBoundsException e) {
				// If the list shrank under the view, a refresh is requested and the row is
				// returned as it was.
				notifyDataSetChanged();
			} catch (ClassCastException e) {
				Zenveria.error("ClassCastException: " + e);
			}

			return row;
		}
	}

	/**
	 * Finds the two containers at once and the other views lazily. Channel-only views are searched
	 * in the channel container and show or episode views in the other container, so bigtext,
	 * present in both, resolves to the right one. The image, downloaded and experienced views are
	 * searched in the whole row.
	 */
	private class SearchViewHolder {
		private View row;

		private View channelContainer;
		private View showEpContainer;
		TextView channelBigText = null;
		TextView channelSmallText = null;
		TextView seBigText = null;
		TextView seMediumText = null;
		TextView countText = null;
		ImageView imageView = null;
		ImageView experienced = null;
		View downloaded = null;
		ImageView audioOrVideo = null;
		TextView dateText = null;

		public SearchViewHolder(View row) {
			this.row = row;
			channelContainer = row.findViewById(R.id.cse_channel);
			showEpContainer = row.findViewById(R.id.cse_showepisode);
		}

		@Override
		public String toString() {
			return "Row(row=" + row + ")";
		}

		public View getChannelContainer() {
			return channelContainer;
		}

		public View getShowEpContainer() {
			return showEpContainer;
		}

		public TextView getChannelBigText() {
			if (channelBigText == null) {
				channelBigText = (TextView) channelContainer.findViewById(R.id.bigtext);
			}
			return channelBigText;
		}

		public TextView getChannelSmallText() {
			if (channelSmallText == null) {
				channelSmallText = (TextView) channelContainer.findViewById(R.id.smalltext);
			}
			return channelSmallText;
		}

		public TextView getCount() {
			if (countText == null) {
				countText = (TextView) channelContainer.findViewById(R.id.counttext);
			}
			return countText;
		}

		public ImageView getImage() {
			if (imageView == null) {
				imageView = (ImageView) row.findViewById(R.id.image);
			}
			return imageView;
		}

		public ImageView getStatusAudioOrVideo() {
			if (audioOrVideo == null) {
				audioOrVideo = (ImageView) showEpContainer.findViewById(R.id.status_audiovideo);
			}
			return audioOrVideo;
		}

		public View getDownloaded() {
			if (downloaded == null) {
				downloaded = row.findViewById(R.id.status_downloaded);
			}
			return downloaded;
		}

		public View getExperienced() {
			if (experienced == null) {
				experienced = (ImageView) row.findViewById(R.id.status_experienced);
			}
			return experienced;
		}

		public TextView getDate() {
			if (dateText == null) {
				dateText = (TextView) showEpContainer.findViewById(R.id.date);
			}
			return dateText;
		}

		public TextView getSEMediumText() {
			if (seMediumText == null) {
				seMediumText = (TextView) showEpContainer.findViewById(R.id.mediumtext);
			}
			return seMediumText;
		}

		public TextView getSEBigText() {
			if (seBigText == null) {
				seBigText = (TextView) showEpContainer.findViewById(R.id.bigtext);
			}
			return seBigText;
		}
	}

	/**
	 * Resource 0 is passed because getView inflates its own layout. Each row's button carries its
	 * item as a tag and routes taps to onRecentSearchItemClick.
	 */
	class RecentSearchAdapter extends ArrayAdapter<RecentSearchItem> implements View.OnClickListener {

		public RecentSearchAdapter(List<RecentSearchItem> list) {
			super(SearchActivity.this, 0, list);
		}

		/**
		 * Generate a view based on the data provided
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get the view to use
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.recent_searches_item, null);
			}

			RecentSearchItem item = getItem(position);

			Button queryButton = ((Button) convertView.findViewById(R.id.query));
			queryButton.setOnClickListener(this);
			queryButton.setTag(item);
			queryButton.setText(item.keyword);

			TextView type = ((TextView) convertView.findViewById(R.id.type));
			String typeStr = null;
			// Shows a short letter code for the search type; an unknown type leaves the text null.
			switch (item.type) {
			case RecentSearchItem.TYPE_EPISODE:
				typeStr = "E";
				break;
			case RecentSearchItem.TYPE_SHOW:
				typeStr = "S";
				break;
			case RecentSearchItem.TYPE_SHOW_EPISODE:
				typeStr = "SE";
				break;
			}
			type.setText(typeStr);

			ImageView etAudio = (ImageView) convertView.findViewById(R.id.episodeTypeAudio);
			ImageView etVideo = (ImageView) convertView.findViewById(R.id.episodeTypeVideo);
			// Audio and video shows both icons, audio and video each only their own.
			if (item.episodeType == RecentSearchItem.EPISODE_TYPE_AUDIO_VIDEO) {
				etAudio.setVisibility(View.VISIBLE);
				etVideo.setVisibility(View.VISIBLE);
			} else {
				etAudio.setVisibility(item.episodeType == RecentSearchItem.EPISODE_TYPE_AUDIO ? View.VISIBLE
						: View.GONE);
				etVideo.setVisibility(item.episodeType == RecentSearchItem.EPISODE_TYPE_VIDEO ? View.VISIBLE
						: View.GONE);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag was set to the row's item in getView.
			onRecentSearchItemClick((RecentSearchItem) v.getTag());
		}
	}
}
