package com.zenveria.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.zenveria.android.utils.IntentHelper;

import server.StubServer;

/** Steps of the download tests: what a user does on the screens, and what ends up stored. */
public class DownloadTestSteps {
	public static final String USER = "app_context_system";

	/** Free room on the external storage, as StatFs reports it (4 KB blocks). */
	public static void storageFree(long bytes) {
		int blocks = (int) (bytes / 4096);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), Math.max(blocks, 1 << 20), blocks, blocks);
	}

	/** The active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the app from its launcher, then opens a channel of Acme TV as its list does. */
	public static Activity openAcmeChannel(String slug, final String waitFor) throws Exception {
		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		final Activity a = Robolectric.buildActivity(ChannelActivity.class, IntentHelper.createRunChannelActivityIntent(RuntimeEnvironment.getApplication(), "acme", slug, USER)).setup().get();
		waitFor(a, waitFor);
		return a;
	}

	public static void waitFor(final Activity a, final String text) throws Exception {
		if (!AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.visibleTexts(a).contains(text);
			}
		}, 30000))
			throw new AssertionError("\"" + text + "\" not shown in " + AppHost.visibleTexts(a));
	}

	/** Long-presses the row of the list that shows the text and picks the context menu item. */
	public static void contextItem(AbsListView list, String rowText, String item) throws Exception {
		pick(contextMenu(list, rowText), item);
	}

	/** Long-presses the row of the list that shows the text; returns the context menu shown. */
	public static AlertDialog contextMenu(AbsListView list, String rowText) throws Exception {
		View row = null;
		for (int i = 0; i < list.getChildCount() && row == null; i++)
			if (texts(list.getChildAt(i)).contains(rowText))
				row = list.getChildAt(i);
		if (row == null)
			throw new AssertionError("no row " + rowText);
		row.performLongClick();
		AppHost.idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the item of a dialog's list that has the text. */
	public static void pick(AlertDialog dialog, String item) throws Exception {
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (item.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				AppHost.idle(0);
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** Opens the options menu of the screen and picks the item that has the title. */
	public static void menuItem(Activity a, String title) throws Exception {
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				a.onOptionsItemSelected(item);
				AppHost.idle(0);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.widget.TextView)
			sb.append(((android.widget.TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** A column of the stored download of an Acme TV episode, or null without one. */
	public static String stored(String slug, String column) {
		android.database.Cursor c = Zenveria.databaseManager.getEpisodeMediaEntries("acme", slug, USER);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	public static int status(String slug) {
		String s = stored(slug, "downloadstatus");
		return s == null ? -1 : Integer.parseInt(s);
	}

	public static void waitForStatus(final String slug, final int status) throws Exception {
		if (!AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return status(slug) == status;
			}
		}, 30000))
			throw new AssertionError(slug + " has status " + status(slug) + ", not " + status);
	}

	public static byte[] downloaded(String slug) throws Exception {
		return Files.readAllBytes(new File(stored(slug, "filename")).toPath());
	}

	/** A media file as the server replacement serves it. */
	public static byte[] served(String name) throws Exception {
		InputStream in = new URL(StubServer.shared().getBaseUrl() + "/media/" + name).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
