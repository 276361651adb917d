/*
 * Starts the home activity from the launcher and selects the Send log menu item. It then checks
 * that a chooser was started around a send intent addressed to the log and support mailboxes. The
 * log text must carry this device's ID and a CS count of 2.
 */
package com.zenveria.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.content.Intent;

import com.zenveria.android.AppHost;
import com.zenveria.android.AppTestRunner;
import com.zenveria.android.UserSteps;
import com.zenveria.android.Zenveria;

/** The options menu's Send log (J31). */
@RunWith(AppTestRunner.class)
public class LogHelperTest {
	@Test
	public void sendLogMailsTheLogWithTheDatabaseCounts() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(home.onOptionsItemSelected(UserSteps.item(home, "Send log")));

		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is carried inside the chooser as its EXTRA_INTENT, as Android chooser
		// intents carry their target, so it has to be unwrapped before its action and extras can
		// be checked.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "logs@zenveria.example", "support@zenveria.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String log = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(log, log.contains(" Device ID: " + Zenveria.deviceId));
		assertTrue(log, log.contains(" CS: 2"));
	}
}
