package com.zenveria.android;

import static com.zenveria.android.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.MediaEntry;

import server.StubServer;

/** Go offline from the splash menu (J27), and what is reported to the server meanwhile (J29). */
@RunWith(AppTestRunner.class)
public class ForcedOfflineTest {
	/** Impressions the server took from this device of the banner of a source. */
	private static int bannerImpressions(String source) throws Exception {
		int n = 0;
		for (Map<String, String> m : StubServer.shared().getImpressions())
			if (Zenveria.deviceId.equals(m.get("_device")) && source.equals(m.get("sourceAtImpression")) && m.get("url").contains("/banner-"))
				n++;
		return n;
	}

	@Test
	public void goOfflineBrowsesAndPlaysFromTheDeviceAndTheBannerSeenIsSentAtTheNextStart() throws Exception {
		player();
		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		channel("talk", "Acme Talk: Rivers");
		download("acme-talk-003");
		waitForDownloadStatus("acme-talk-003", MediaEntry.STATUS_SUCCEEDED);
		AppHost.idle(500);
		StubServer server = StubServer.shared();
		int requests = server.getRequests().size(), files = server.getFileRequests().size();
		final int acmeBanners = bannerImpressions("acme");
		assertEquals(1, acmeBanners);

		Activity splash;
		// the user goes offline before the splash's first request, which waits meanwhile for the
		// lock of NetworkManager's synchronized openConnector
		synchronized (NetworkManager.class) {
			splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			assertTrue(splash.onOptionsItemSelected(item(splash, "Go offline")));
		}
		Activity home = AppHost.next(splash, 60000);
		assertTrue(home.findViewById(R.id.offline).isShown());
		assertTrue(AppHost.visibleTexts(home).contains("Acme TV"));
		assertNull(item(home, "Update all"));
		assertNull(openSettings(home).get().findPreference("pref_key_contentsources"));
		Activity talk = channel("talk", "Acme Talk: Rivers");
		// the downloaded episode plays from its file
		tap(talk, "Acme Talk: Rivers");
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.isPlayerManagerInitialized() && Zenveria.getPlayerManager().isPlayerPlaying();
			}
		}, 30000));
		AppHost.idle(1000);
		assertEquals(requests, server.getRequests().size());
		assertEquals(files, server.getFileRequests().size());

		// the next start online sends the impression of the banner seen offline
		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return bannerImpressions("acme") == acmeBanners + 1;
			}
		}, 30000));
	}
}
