/*
 * Tests the headset media button: with the headset control preference on, each press toggles the
 * audio playing in PlayerManager. press sends a press as a down and an up event, and playing
 * builds the condition that waitUntil polls.
 */
package com.zenveria.android.receiver;

import static com.zenveria.android.PlaybackHost.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zenveria.android.AppHost;
import com.zenveria.android.AppTestRunner;
import com.zenveria.android.PreferencesActivity;
import com.zenveria.android.Zenveria;

/** The headset's media button toggles the audio while the headset control setting is on. */
@RunWith(AppTestRunner.class)
public class MediaButtonIntentReceiverTest {
	/** A press as the system sends it: a down and an up event, each an ordered broadcast. */
	private static void press() throws Exception {
		// Each event is sent as its own ordered broadcast, followed by 100 ms of idling so that it
		// is handled before the next one.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
			AppHost.idle(100);
		}
	}

	/**
	 * Returns a poll condition that holds when the player's playing state equals the given value.
	 */
	private static Callable<Boolean> playing(final boolean playing) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.getPlayerManager().isPlayerPlaying() == playing;
			}
		};
	}

	@Test
	public void mediaButtonTogglesPlaybackWhenTheSettingIsOn() throws Exception {
		// The setting must be on before playback starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(PreferencesActivity.PREFERENCE_ENABLEHEADSETCONTROL, true).commit();
		click(openChannel("Acme TV", "Talk"), "Acme Talk: Bridges");
		waitForNotification("Playing Acme Talk: Bridges");

		press();
		// The first press pauses, and the server records a "stop" action.
		waitForAction("acme-talk-002", "stop");
		waitUntil("paused", playing(false));
		press();
		// The second press plays again.
		waitUntil("playing again", playing(true));
	}
}
