package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.zenveria.android.device.EndlessAdapter;
import server.StubServer;

/** Search (J17) against the stand-in server, opened from Home's Search row. */
@RunWith(AppTestRunner.class)
public class SearchActivityTest {
	private static final String SEARCH = "Zenveria.Search.Query";
	private static final int SHOWS_AND_EPISODES = 0, SHOWS = 1, EPISODES = 2, AUDIO_AND_VIDEO = 0, VIDEO = 1, AUDIO = 2;

	private Activity search;
	private int seen;

	/** A new user's app has no default source; the app's statics outlive a test (a launch URL sets one). */
	@After
	public void serverBack() throws Exception {
		StubServer.shared().setReachable(true);
	}

	@Test
	public void episodesFoundListWithTitleAndDateAndOpenTheirPage() throws Exception {
		openSearch();
		assertTrue(texts().contains("Recent searches"));
		search("storms", EPISODES, AUDIO_AND_VIDEO, false);
		waitFor("Acme Talk: Weather");
		pagingDone();
		assertTrue(texts().containsAll(Arrays.asList("Daily News: Thursday", "Mar 4, 2011", "Acme Talk", "Feb 19, 2011")));
		Map<String, String> q = searches().get(0);
		assertEquals("episode", q.get("searchType"));
		assertEquals("audio,video", q.get("mediaType"));
		assertEquals("__zenveria__", q.get("source"));
		assertEquals("app_context_system", q.get("user_context"));
		assertEquals("0", q.get("offset"));

		clickRow(search, "Daily News: Thursday");
		Activity page = AppHost.next(search, 30000);
		assertTrue(page instanceof EpisodeShowActivity);
		assertTrue(AppHost.idleUntil(visible(page, "Daily News: Thursday"), 30000));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilTheServerHasNoMore() throws Exception {
		openSearch();
		// a pending row laid out before the first page is taken checks the list at once, as it is then
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		search("minute", EPISODES, AUDIO_AND_VIDEO, true);
		final ListView list = (ListView) search.findViewById(R.id.list);
		waitFor("Science Minute 32");
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals(31, list.getAdapter().getCount()); // 30 and the pending row
		// the pending row shows and its background task loads the next page; the screen above the list
		// changes then, which lays the list out again before the UI thread has taken that page
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		list.setSelection(30);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : background) {
			Thread t = new Thread(task);
			t.start();
			t.join();
		}
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom());
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				scrollToEnd(list);
				return !((EndlessAdapter) list.getAdapter()).keepOnAppending.get();
			}
		}, 60000));
		assertEquals(32, list.getAdapter().getCount());
		assertTrue(texts().contains("Science Minute 1"));
		List<String> offsets = new ArrayList<String>();
		for (Map<String, String> q : searches())
			offsets.add(q.get("offset"));
		assertEquals(Arrays.asList("0", "30", "32"), offsets);
	}

	@Test
	public void typeAndMediaSpinnersNarrowTheResults() throws Exception {
		openSearch();
		search("storms", EPISODES, VIDEO, true);
		waitFor("Daily News: Thursday");
		pagingDone();
		assertFalse(texts().contains("Acme Talk: Weather"));
		assertEquals("video", searches().get(0).get("mediaType"));

		search("news", SHOWS, AUDIO, false);
		waitFor("Acme Talk");
		pagingDone();
		assertTrue(texts().contains("SHOW"));
		assertFalse(texts().contains("Daily News"));
		Map<String, String> q = searches().get(searches().size() - 1);
		assertEquals("show", q.get("searchType"));
		assertEquals("audio", q.get("mediaType"));
	}

	@Test
	public void nothingFoundAndServerUnreachableSayWhy() throws Exception {
		openSearch();
		search("zzzz", SHOWS_AND_EPISODES, AUDIO_AND_VIDEO, false);
		assertTrue(AppHost.idleUntil(toast("No results found."), 30000));
		// no result row: at most the blank pending row, if it asked before the first page was back
		EndlessAdapter results = (EndlessAdapter) ((ListView) search.findViewById(R.id.list)).getAdapter();
		assertEquals(results.keepOnAppending.get() ? 1 : 0, results.getCount());

		StubServer.shared().setReachable(false);
		search("storms", EPISODES, AUDIO_AND_VIDEO, false);
		assertTrue(AppHost.idleUntil(toast("A problem occurred.  Please ensure you are connected to the network and try again."), 30000));
	}

	@Test
	public void recentSearchIsListedAndSearchesAgain() throws Exception {
		Activity home = openSearch();
		search("storms", EPISODES, VIDEO, true);
		waitFor("Daily News: Thursday");
		pagingDone();

		clickRow(home, "Search");
		search = AppHost.next(home, 30000);
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Recent searches", "storms", "E")));
		ListView list = (ListView) search.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0); // the header: nothing happens
		seen = StubServer.shared().getRequests().size();
		clickRow(search, "storms");
		searchThreadDone();
		waitFor("Daily News: Thursday");
		pagingDone();
		assertFalse(texts().contains("Recent searches"));
		assertFalse(texts().contains("Acme Talk: Weather"));
		// the first page and the (empty) next one ask for the stored search
		for (Map<String, String> q : searches()) {
			assertEquals("storms", q.get("term"));
			assertEquals("episode", q.get("searchType"));
			assertEquals("video", q.get("mediaType"));
		}
		assertEquals("1", searches().get(1).get("offset"));
	}

	/** Home's Search row, as the user taps it; returns Home. */
	private Activity openSearch() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(home instanceof HomeActivity);
		clickRow(home, "Search");
		search = AppHost.next(home, 30000);
		assertTrue(search instanceof SearchActivity);
		return home;
	}

	/** Types the terms, picks the spinners, and presses Enter in the field or the Search button. */
	private void search(String terms, int type, int media, boolean button) throws Exception {
		seen = StubServer.shared().getRequests().size();
		((Spinner) search.findViewById(R.id.searchtype)).setSelection(type);
		((Spinner) search.findViewById(R.id.mediatype)).setSelection(media);
		EditText field = (EditText) search.findViewById(R.id.searchtext);
		field.setText(terms);
		if (button)
			search.findViewById(R.id.searchbutton).performClick();
		else
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		searchThreadDone();
	}

	/** The app fills the list from its search thread; the looper runs again once that is done. */
	private static void searchThreadDone() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("search"))
				t.join(30000);
	}

	/** The search requests made since the last search began. */
	private List<Map<String, String>> searches() throws Exception {
		List<Map<String, String>> all = StubServer.shared().getRequests(), list = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : all.subList(seen, all.size()))
			if (SEARCH.equals(r.get("_action")))
				list.add(r);
		return list;
	}

	private List<String> texts() {
		return AppHost.visibleTexts(search);
	}

	private void waitFor(String text) throws Exception {
		assertTrue(text + " never showed: " + texts(), AppHost.idleUntil(visible(search, text), 30000));
	}

	/** Waits until the list has asked for pages until one came back empty. */
	private void pagingDone() throws Exception {
		final EndlessAdapter list = (EndlessAdapter) ((ListView) search.findViewById(R.id.list)).getAdapter();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !list.keepOnAppending.get();
			}
		}, 30000));
	}

	private static Callable<Boolean> visible(final Activity a, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.visibleTexts(a).contains(text);
			}
		};
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		};
	}

	private static void scrollToEnd(ListView list) throws Exception {
		list.setSelection(list.getAdapter().getCount() - 1);
		AppHost.idle(100);
	}

	/** Clicks the list row that shows the text, as the list does on a tap; the row may be scrolled off. */
	private static void clickRow(Activity a, String text) {
		ListView list = find(a.getWindow().getDecorView(), ListView.class, null);
		for (int position = 0; position < list.getCount(); position++) {
			View row = list.getAdapter().getView(position, null, list);
			if (find(row, TextView.class, text) != null) {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The first view of the type (a TextView showing the text, if one is given) in the tree. */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE && (text == null || ((TextView) v).getText().toString().equals(text)))
			return type.cast(v);
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
