/*
 * Tests the full-screen video screen that a channel row starts, driving its player through
 * Robolectric's shadow of the static VideoActivity.videoView. The two private helpers catch the
 * intent the channel started, build the activity from it and take it through setup, so each test
 * then works on a running screen. One test plays a downloaded file that fails and checks the file
 * survives. The other stops a stream at 20 s, then plays it again and checks that a resume dialog
 * brings it back to the same point.
 */
package com.zenveria.android;

import static com.zenveria.android.PlaybackHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

/** Video full screen: opened on the episode's URL, and a second play resumes at the bookmark. */
@RunWith(AppTestRunner.class)
public class VideoActivityTest {
	/** The screen the channel starts, run through its life as Android does. */
	private static ActivityController<VideoActivity> video(final Activity from) throws Exception {
		// One-element array, because the anonymous Callable can only write to a captured final
		// variable, not reassign it; it carries the intent out of the poll.
		final Intent[] started = new Intent[1];
		waitUntil("video started", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the intent off the shadow's queue, so the intent is
				// read once here and kept in started[0].
				return (started[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		});
		assertEquals(VideoActivity.class.getName(), started[0].getComponent().getClassName());
		// setup() takes the screen through create, start and resume.
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, started[0]).setup();
		waitUntil("video path set", new Callable<Boolean>() {
			public Boolean call() {
				// The path is set after setup has returned, so the helper waits for it before the
				// caller reads or asserts on the view.
				return shadowOf(VideoActivity.videoView).getVideoPath() != null;
			}
		});
		return c;
	}

	/** The screen the channel starts for a downloaded episode, which plays its file. */
	private static ActivityController<VideoActivity> downloadedVideo(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil("video started", new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		});
		// Unlike video(), the component is not asserted and the helper does not wait for a video
		// path; it only idles 100 ms before returning.
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, started[0]).setup();
		AppHost.idle(100);
		return c;
	}

	@Test
	public void deleteOnCompletionKeepsADownloadThatFailedToPlay() throws Exception {
		// 500 << 20 is 500 × 1,048,576 = 524,288,000 bytes of free space, enough for the download
		// to finish.
		DownloadTestSteps.storageFree(500 << 20);
		Activity daily = openChannel("Acme TV", "News", "Daily");
		longClick(daily, "Daily News: Thursday");
		DownloadTestSteps.pick(ShadowAlertDialog.getLatestAlertDialog(), "Download");
		DownloadTestSteps.waitForStatus("daily-news-004", 1);
		// The file path comes from the download's stored "filename" value, read once status 1 is
		// reached.
		File file = new File(DownloadTestSteps.stored("daily-news-004", "filename"));
		// The auto-delete preference is written before the episode is played, so the failing play
		// runs under that setting.
		PreferenceManager.getDefaultSharedPreferences(daily).edit().putString("pref_key_autodelete", "0X").commit();

		click(daily, "Daily News: Thursday");
		ActivityController<VideoActivity> failed = downloadedVideo(daily);
		// The error reaches the screen through the listener it registered on the view, as if the
		// player itself had failed.
		shadowOf(VideoActivity.videoView).getOnErrorListener().onError(null, 1, 0);
		failed.pause().stop().destroy();
		// The whole lifecycle has ended, so anything done on destroy has run before the file is
		// checked.
		assertTrue(file.exists());
	}

	@Test
	public void videoOpensOnItsUrlAndASecondPlayResumesAtTheBookmark() throws Exception {
		Activity weekend = openChannel("Acme TV", "News", "Weekend");
		click(weekend, "Weekend Review 1");
		ActivityController<VideoActivity> first = video(weekend);
		// Not downloaded, so the screen is given the server URL of the episode's file.
		assertEquals(url("weekend-review-001.mp4"), shadowOf(VideoActivity.videoView).getVideoPath());
		waitForAction("weekend-review-001", "play");

		// Preparation is signalled by hand so that the seek lands on a prepared player.
		shadowOf(VideoActivity.videoView).getOnPreparedListener().onPrepared(null);
		VideoActivity.videoView.seekTo(20000);
		AppHost.idle(1500);
		// The back key is sent before the lifecycle ends, as it is on a device.
		first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		first.pause().stop().destroy();
		// The seek to 20000 ms comes back as 20 s in the "stop" action's position.
		assertEquals("20", waitForAction("weekend-review-001", "stop").get("position"));

		click(weekend, "Weekend Review 1");
		AppHost.idle(500);
		Dialog resume = ShadowDialog.getLatestDialog();
		// The same 20 s bookmark is shown as 00:20 in the question.
		assertEquals("You stopped at 00:20. Resume from there?", ((TextView) resume.findViewById(R.id.question)).getText().toString());
		resume.findViewById(R.id.button_yes).performClick();
		ActivityController<VideoActivity> second = video(weekend);
		// Answering yes starts the second screen at the 20000 ms bookmark.
		assertEquals(20000, VideoActivity.videoView.getCurrentPosition());

		// the end clears the bookmark
		shadowOf(VideoActivity.videoView).getOnCompletionListener().onCompletion(null);
		// The test waits for the "end" action that completion sends, and only then tears down the
		// screen.
		waitForAction("weekend-review-001", "end");
		second.pause().stop().destroy();
	}
}
