/*
 * Checks that an incoming call pauses playback and that the call's end resumes it. The test starts
 * an episode and drives the shadowed TelephonyManager from ringing to idle. After each change it
 * polls the player manager's playing flag through waitUntil.
 */
package com.zenveria.android.telephony;

import static com.zenveria.android.PlaybackHost.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenveria.android.AppTestRunner;
import com.zenveria.android.Zenveria;

/** A call pauses the audio, and its end resumes it. */
@RunWith(AppTestRunner.class)
public class ZenveriaPhoneStateListenerTest {
	/**
	 * Builds a waitUntil condition that turns true once the player's playing state equals the
	 * given value, so one helper serves both the pause wait and the resume wait.
	 */
	private static Callable<Boolean> playing(final boolean playing) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.getPlayerManager().isPlayerPlaying() == playing;
			}
		};
	}

	@Test
	public void ringingPausesTheAudioAndTheEndOfTheCallResumesIt() throws Exception {
		click(openChannel("Acme TV", "Talk"), "Acme Talk: Rivers");
		waitForNotification("Playing Acme Talk: Rivers");
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		// The pause is first looked for as a stop action for this episode's slug, and only then in
		// the player itself.
		waitForAction("acme-talk-003", "stop");
		waitUntil("paused", playing(false));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
		waitUntil("playing again", playing(true));
	}
}
