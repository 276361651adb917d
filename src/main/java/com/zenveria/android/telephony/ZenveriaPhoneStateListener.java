package com.zenveria.android.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenveria.android.VideoActivity;
import com.zenveria.android.Zenveria;
import com.zenveria.android.media.PlayerManager;

/**
 * Pauses audio or video playback while the phone rings or a call is active, and resumes it once
 * the phone is idle again, but only the playback that this listener paused.
 */
public class ZenveriaPhoneStateListener extends PhoneStateListener {

	private boolean audioPausedByCall = false;

	private boolean videoPausedByCall = false;

	public ZenveriaPhoneStateListener() {
		super();
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		try {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				pauseForCall();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				resumeAfterCall();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Zenveria.error("ZenveriaPhoneStateListener.onCallStateChanged: " + e);
		}
	}

	/**
	 * Ringing and then answering both arrive here; the second call finds nothing playing and keeps
	 * the flags of the first.
	 */
	private void pauseForCall() {
		// The player service is only looked at when it already runs, so a call never starts it.
		if (Zenveria.isPlayerManagerInitialized()) {
			PlayerManager pm = Zenveria.getPlayerManager();
			if (pm.isPlayerPlaying()) {
				pm.pause();
				audioPausedByCall = true;
			}
		}
		if ((VideoActivity.videoView != null) && VideoActivity.videoView.isPlaying()) {
			VideoActivity.videoView.pause();
			videoPausedByCall = true;
		}
	}

	private void resumeAfterCall() {
		if (audioPausedByCall) {
			audioPausedByCall = false;
			if (Zenveria.isPlayerManagerInitialized()) {
				PlayerManager pm = Zenveria.getPlayerManager();
				if ((pm.getLoadedEpisode() != null) && !pm.isPlayerPlaying() && !pm.isPlayerLoading()) {
					pm.resume();
				}
			}
		}
		if (videoPausedByCall) {
			videoPausedByCall = false;
			// The video screen finishes once it is hidden; its view is then detached and the video
			// is not restarted.
			if ((VideoActivity.videoView != null) && (VideoActivity.videoView.getWindowToken() != null)
					&& !VideoActivity.videoView.isPlaying()) {
				VideoActivity.videoView.start();
			}
		}
	}
}
