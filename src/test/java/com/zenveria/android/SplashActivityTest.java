package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import server.StubServer;

/** Start-up against the stand-in server: launch URLs, refused mcodes, and a server that is down. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {
	@After
	public void serverBack() throws Exception {
		StubServer.shared().setReachable(true);
		Zenveria.esaOrPlay = "Start playback";
	}

	private static Activity launch(String url) throws Exception {
		return AppHost.startFromLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Test
	public void launchUrlWithMcodeAddsThatSource() throws Exception {
		Activity home = launch("http://zenveria.com/mcode/RADIO/episode/morning-radio-001");
		assertTrue(home instanceof HomeActivity);
		assertTrue(AppHost.visibleTexts(home).contains("Radio Library"));
		assertTrue(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("radio"));
	}

	@Test
	public void refusedMcodeAddsNothing() throws Exception {
		Activity home = launch("http://zenveria.com/mcode/NOSUCHCODE/episode/x");
		assertNotNull(home);
		assertFalse(AppHost.visibleTexts(home).contains("Radio Library"));
		assertFalse(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("radio"));
	}

	@Test
	public void launchUrlOfWrongShapeIsRefused() throws Exception {
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://zenveria.com/mcode/RADIO"))).setup();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 30000));
		assertTrue(ShadowToast.showedToast("Invalid Zenveria launch URL"));
		assertEquals("No content provider", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void serverDownStartsOfflineFromTheDatabase() throws Exception {
		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		StubServer.shared().setReachable(false);
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(home instanceof HomeActivity);
		List<String> texts = AppHost.visibleTexts(home);
		assertTrue(texts.toString(), texts.contains("Acme TV"));
	}

	@Test
	public void firstStartOpensTheStartupItemOnceAndTheNextStartNeitherFetchesNorOpensIt() throws Exception {
		// Settings: a tap on an episode shows its information page
		Zenveria.esaOrPlay = "Show episode information";
		Activity home = launch("http://zenveria.com/mcode/RADIO/episode/morning-radio-001");
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(EpisodeShowActivity.class.getName(), opened.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(EpisodeShowActivity.class, opened).setup().get();
		AppHost.idle(200);
		assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains("Morning Radio: Welcome"));

		int seen = StubServer.shared().getRequests().size();
		home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(home instanceof HomeActivity);
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		List<Map<String, String>> requests = StubServer.shared().getRequests();
		for (Map<String, String> r : requests.subList(seen, requests.size()))
			assertFalse("Zenveria.Episodes.GetEpisodeInfo".equals(r.get("_action")));
	}
}
