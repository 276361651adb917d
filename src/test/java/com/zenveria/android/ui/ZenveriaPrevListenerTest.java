/*
 * Tests the previous button in both list orders. In the default order, a first press after 20
 * seconds of Bridges rewinds it, and a second press, now within ten seconds, plays Rivers. With
 * Oldest first chosen from the options menu, one press at the start of Bridges plays Weather
 * instead.
 */
package com.zenveria.android.ui;

import static com.zenveria.android.PlaybackHost.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;

import com.zenveria.android.AppTestRunner;
import com.zenveria.android.AppHost;
import com.zenveria.android.R;
import com.zenveria.android.Zenveria;

/** The previous button: later than ten seconds in it restarts the episode, within them it goes back, to the episode before in the list's order. */
@RunWith(AppTestRunner.class)
public class ZenveriaPrevListenerTest {
	@Test
	public void previousRestartsTheEpisodeThenWithinTenSecondsPlaysThePreviousOne() throws Exception {
		Activity talk = openChannel("Acme TV", "Talk");
		click(talk, "Acme Talk: Bridges");
		waitForNotification("Playing Acme Talk: Bridges");
		// Advancing the main looper by 20 seconds puts the position past the ten-second mark, so
		// the first press has to restart the episode instead of going back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

		talk.findViewById(R.id.prev).performClick();
		waitForAction("acme-talk-002", "seekstart");
		// A position below 10000 confirms the restart and also puts the next press inside the
		// ten-second window.
		waitUntil("restarted", new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.getPlayerManager().getPlayerPosition() < 10000;
			}
		});
		talk.findViewById(R.id.prev).performClick();
		waitForNotification("Playing Acme Talk: Rivers");
	}

	@Test
	public void withOldestFirstPreviousPlaysTheEarlierEpisode() throws Exception {
		Activity talk = openChannel("Acme TV", "Talk");
		talk.invalidateOptionsMenu();
		AppHost.idle(0);
		Menu menu = shadowOf(talk).getOptionsMenu();
		// The loop selects any item titled Oldest first; if there is none it asserts nothing here,
		// and only the final wait for Weather can catch it.
		for (int i = 0; i < menu.size(); i++)
			if ("Oldest first".equals(menu.getItem(i).getTitle().toString()))
				assertTrue(talk.onOptionsItemSelected(menu.getItem(i)));
		click(talk, "Acme Talk: Bridges");
		waitForNotification("Playing Acme Talk: Bridges");

		// Unlike the first test, no time is advanced, so this press falls within the ten seconds
		// and goes back in the reversed order.
		talk.findViewById(R.id.prev).performClick();
		waitForNotification("Playing Acme Talk: Weather");
	}
}
