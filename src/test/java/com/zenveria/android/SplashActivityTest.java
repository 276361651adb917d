/*
 * Starts the app from launch intents and checks where start-up lands: on HomeActivity with the
 * expected sources, on a refusal dialog, or on data already stored in the database. StubServer
 * records the sources it bound to each device and every request it got, and the tests read these
 * to tell what the app fetched. The @After method puts the server back online and restores
 * Zenveria.esaOrPlay, which one test changes. The last test writes older schemas into the database
 * file and reopens it before starting, so the app must upgrade them and still reach Home.
 */
package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import server.StubServer;

/** Start-up against the stand-in server: launch URLs, refused mcodes, and a server that is down. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {
	@After
	public void serverBack() throws Exception {
		StubServer.shared().setReachable(true);
		// Start playback is the value the first-start test replaces with showing episode
		// information.
		Zenveria.esaOrPlay = "Start playback";
	}

	/**
	 * The URL arrives as an ACTION_VIEW intent, as a tapped link would deliver it.
	 */
	private static Activity launch(String url) throws Exception {
		return AppHost.startFromLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Test
	public void launchUrlWithMcodeAddsThatSource() throws Exception {
		// The URL has the shape /mcode/<code>/episode/<slug>, here naming the RADIO code.
		Activity home = launch("http://zenveria.com/mcode/RADIO/episode/morning-radio-001");
		assertTrue(home instanceof HomeActivity);
		assertTrue(AppHost.visibleTexts(home).contains("Radio Library"));
		// getDeviceSources shows the server bound radio to this device, not only that the app
		// lists it.
		assertTrue(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("radio"));
	}

	@Test
	public void refusedMcodeAddsNothing() throws Exception {
		// NOSUCHCODE is a code the server refuses; start-up still reaches a screen, but neither
		// the app nor the server gains the source.
		Activity home = launch("http://zenveria.com/mcode/NOSUCHCODE/episode/x");
		assertNotNull(home);
		assertFalse(AppHost.visibleTexts(home).contains("Radio Library"));
		assertFalse(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("radio"));
	}

	@Test
	public void launchUrlOfWrongShapeIsRefused() throws Exception {
		// The URL lacks the /episode/<slug> part, and SplashActivity is built directly because no
		// screen is expected to follow.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://zenveria.com/mcode/RADIO"))).setup();
		// Polls for up to 30000 ms until any alert dialog has shown.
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
		// The first start, with the server reachable, stores the sources in the database; the
		// second start, with it unreachable, can only show Acme TV from there.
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
		// getNextStartedActivity takes the intent Home started; with the episode information
		// setting it opens EpisodeShowActivity rather than playing.
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(EpisodeShowActivity.class.getName(), opened.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(EpisodeShowActivity.class, opened).setup().get();
		AppHost.idle(200);
		assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains("Morning Radio: Welcome"));

		// seen marks how many requests the server had, so only those of the second start are
		// checked.
		int seen = StubServer.shared().getRequests().size();
		home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(home instanceof HomeActivity);
		// The second start opens nothing after Home.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		List<Map<String, String>> requests = StubServer.shared().getRequests();
		// No GetEpisodeInfo request among the new ones means the start-up episode was not fetched
		// again.
		for (Map<String, String> r : requests.subList(seen, requests.size()))
			assertFalse("Zenveria.Episodes.GetEpisodeInfo".equals(r.get("_action")));
	}

	/** Installs of versions 8 and 42 of the database, with the tables and columns they had. */
	@Test
	public void olderDatabasesAreUpgradedAndTheAppStarts() throws Exception {
		// Each row gives the database version first, then the create table statements of that
		// version, which is why the loop below starts at index 1.
		String[][] installs = {
			{ "8", "create table channels (_id integer primary key autoincrement, slug text not null, name text)",
				"create table episodemedia (_id integer primary key autoincrement, slug text not null, bookmark int)" },
			{ "42", "create table cse (_id integer primary key autoincrement,type integer not null,name text,slug text not null,contentsource text,parentslug text,description text,imageurl text,updatetime int,user text,url text,duration int,userrating int,favoritetype text,ppvmodel text,ispurchased text,showslug text,published text,isaudio int,doctype text,mimetype text,role int,sortorder int,count int,versionhash text)",
				"create table episodemedia (_id integer primary key autoincrement, slug text not null, bookmark int, lastused int, downloadstatus int, downloadcompletestatus int, experiencedstatus int, filename text, filesize int)",
				"create table boundusers (_id integer primary key autoincrement, user text not null, isdefault int, slug text not null)",
				"create table contentsources (_id integer primary key autoincrement, slug text not null, mcode text, title text)",
				"create table mediamodes (_id integer primary key autoincrement, episodeslug text not null, bitrate int, framerate text,url text)",
				"create table supportingitems (_id integer primary key autoincrement, episodeslug text not null, title text, url text,imageurl text,slug text not null, itemtype text not null)",
				"create table preloader (_id integer primary key autoincrement, slug text not null, showname text, type text,user text,contentsource text)",
				"create table experienced (_id integer primary key autoincrement, slug text not null, contentsource text,user text,time int,length int,type text,action text,url text,whentime text)",
				"create table documentformats (_id integer primary key autoincrement, doctype text not null, documentslug int, url text)",
				"create table bindingmethods (_id integer primary key autoincrement, contentsourceslug text not null, method text not null)" } };
		// data is the database file the app opens through its database manager.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("data");
		for (String[] install : installs) {
			// The manager is closed first so the file can be deleted and rewritten while nothing
			// holds it open.
			Zenveria.databaseManager.close();
			SQLiteDatabase.deleteDatabase(file);
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			for (int i = 1; i < install.length; i++)
				old.execSQL(install[i]);
			// The stored version number is the one the next open compares against, so it finds the
			// older schema and upgrades it.
			old.setVersion(Integer.parseInt(install[0]));
			old.close();
			// the process starts: the application opens its database
			Zenveria.databaseManager.open();
		}
		// After the last install, version 42, start-up must still reach Home and show Acme TV.
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(home instanceof HomeActivity);
		assertTrue(AppHost.visibleTexts(home).contains("Acme TV"));
	}
}
