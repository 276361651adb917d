package com.zenveria.android.ui;

import static com.zenveria.android.PlaybackHost.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.os.Looper;

import com.zenveria.android.AppTestRunner;
import com.zenveria.android.R;
import com.zenveria.android.Zenveria;

/** The previous button: later than ten seconds in it restarts the episode, within them it goes back. */
@RunWith(AppTestRunner.class)
public class ZenveriaPrevListenerTest {
	@Test
	public void previousRestartsTheEpisodeThenWithinTenSecondsPlaysThePreviousOne() throws Exception {
		Activity talk = openChannel("Acme TV", "Talk");
		click(talk, "Acme Talk: Bridges");
		waitForNotification("Playing Acme Talk: Bridges");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

		talk.findViewById(R.id.prev).performClick();
		waitForAction("acme-talk-002", "seekstart");
		waitUntil("restarted", new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.getPlayerManager().getPlayerPosition() < 10000;
			}
		});
		talk.findViewById(R.id.prev).performClick();
		waitForNotification("Playing Acme Talk: Rivers");
	}
}
