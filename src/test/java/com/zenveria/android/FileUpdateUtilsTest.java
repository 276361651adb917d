/*
 * Checks the cleanup that a launcher start runs. Each test downloads one episode, back-dates its
 * file, starts the app again from the launcher, and expects the file gone, the entry at status 7
 * and its newer .meta file kept. The tests differ only in the auto-delete preference and a stray
 * file in the cache folder.
 */
package com.zenveria.android;

import static com.zenveria.android.DownloadTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

/** Storage maintenance at start-up (J30): downloads older than pref_key_autodelete go. */
@RunWith(AppTestRunner.class)
public class FileUpdateUtilsTest {
	@Before
	public void start() throws Exception {
		// 500 << 20 is 524,288,000, and it is given to storageFree before every test.
		storageFree(500 << 20);
	}

	@Test
	public void aStartDeletesDownloadsOlderThanTheAutoDeleteDays() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_key_autodelete", "1").commit();
		startDeletesADownloadAged(2);
	}

	@Test
	public void withNoChoiceAStartDeletesAfterSettingsDefaultOfSevenDays() throws Exception {
		startDeletesADownloadAged(10);
	}

	@Test
	public void aShortNamedFileInTheCacheDoesNotStopTheCleanup() throws Exception {
		File cache = new File(android.os.Environment.getExternalStorageDirectory(), "/mediaflyav/cache/");
		cache.mkdirs();
		File ab = new File(cache, "ab");
		assertTrue(ab.createNewFile());
		// 10 * 86400000L is 864,000,000 ms, ten days back. The same start must remove this
		// two-letter file along with the download.
		assertTrue(ab.setLastModified(System.currentTimeMillis() - 10 * 86400000L));
		startDeletesADownloadAged(10);
		assertFalse(ab.exists());
	}

	private static void startDeletesADownloadAged(int days) throws Exception {
		Activity channel = openAcmeChannel("news-daily", "Daily News: Wednesday");
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Wednesday", "Download");
		waitForStatus("daily-news-003", 1);
		File file = new File(stored("daily-news-003", "filename"));
		// days * 86400000L is computed as a long, so a large day count cannot overflow an int. For
		// 2 days the time is set 172,800,000 ms back.
		assertTrue(file.setLastModified(System.currentTimeMillis() - days * 86400000L));

		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertFalse(file.exists());
		assertEquals(7, status("daily-news-003"));
		// the .meta written with it is new, and stays
		assertTrue(new File(file.getPath() + ".meta").exists());
	}
}
