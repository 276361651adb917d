/*
 * Tests automatic downloads for a show: turning auto-download on from a channel row downloads the
 * newest episode. With the default pref_key_maxpastdownloads, the older episodes stay
 * undownloaded.
 */
package com.zenveria.android.network;

import static com.zenveria.android.DownloadTestSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.widget.AbsListView;

import com.zenveria.android.AppTestRunner;
import com.zenveria.android.R;

/** Automatic downloads (J24): a show's newest episodes, pref_key_maxpastdownloads of them. */
@RunWith(AppTestRunner.class)
public class PreloadThreadTest {
	@Before
	public void start() throws Exception {
		// 500 << 20 bytes is 524,288,000 bytes free, so storage never stops these downloads.
		storageFree(500 << 20);
	}

	@Test
	public void autoDownloadOnForAShowDownloadsItsNewestEpisode() throws Exception {
		Activity channel = openAcmeChannel("news-daily", "Daily News: Wednesday");
		// Turned on from Wednesday's row, yet Thursday, the newest, is what downloads.
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Wednesday", "Turn auto-download on");
		waitForStatus("daily-news-004", 1);
		assertArrayEquals(served("daily-news-004-400k.mp4"), downloaded("daily-news-004"));
		// one past download by default: the older episodes stay on the server
		assertEquals(-1, status("daily-news-003"));
		// status returns -1 for episodes that have never been downloaded.
		assertEquals(-1, status("daily-news-002"));
	}
}
