package com.zenveria.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zenveria.android.PreferencesActivity;
import com.zenveria.android.VideoActivity;
import com.zenveria.android.Zenveria;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.pieces.Episode;

/**
 * Headset and media keys. The instance made with a VideoActivity controls that video screen; the
 * instance made with no argument controls the audio player. Keys are handled only when the
 * headset control preference is on. A handled key stops an ordered broadcast, so a receiver of
 * lower priority (the audio player's while the video screen shows) does not act on it too. When
 * audio becomes noisy (the headset is pulled out), playback pauses.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	/**
	 * Within this position (ms) the previous key goes to the previous episode, later it restarts
	 * the current one.
	 */
	private static final int PREVIOUS_RESTART_LIMIT = 10000;

	private final VideoActivity videoActivity;

	public MediaButtonIntentReceiver() {
		this.videoActivity = null;
	}

	public MediaButtonIntentReceiver(VideoActivity videoActivity) {
		this.videoActivity = videoActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			pausePlayback();
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			if (!isHeadsetControlEnabled(context)) {
				return;
			}
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}
			boolean handled;
			if (videoActivity != null) {
				handled = handleVideoKey(event);
			} else {
				handled = handleAudioKey(event);
			}
			if (handled && isOrderedBroadcast()) {
				abortBroadcast();
			}
		}
	}

	private static boolean isHeadsetControlEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PreferencesActivity.PREFERENCE_ENABLEHEADSETCONTROL, true);
	}

	private static boolean isKnownKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A press arrives as a down and an up event; only the first down acts, the up and the repeats
	 * are only consumed.
	 */
	private static boolean isFirstDown(KeyEvent event) {
		return (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0);
	}

	/**
	 * The video screen is in front, so every media key is its own: play/pause keys toggle the
	 * video, the others are ignored.
	 */
	private boolean handleVideoKey(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (!isKnownKey(keyCode)) {
			return false;
		}
		if (!isFirstDown(event)) {
			return true;
		}
		boolean playing = (VideoActivity.videoView != null) && VideoActivity.videoView.isPlaying();
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			videoActivity.onMediaButtonPlayPause();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (!playing) {
				videoActivity.onMediaButtonPlayPause();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if (playing) {
				videoActivity.onMediaButtonPlayPause();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Acts only when the player service runs and has an episode loaded; otherwise the key is left
	 * to other players.
	 */
	private boolean handleAudioKey(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (!isKnownKey(keyCode) || !Zenveria.isPlayerManagerInitialized()) {
			return false;
		}
		PlayerManager pm = Zenveria.getPlayerManager();
		if ((pm == null) || (pm.getLoadedEpisode() == null)) {
			return false;
		}
		if (!isFirstDown(event)) {
			return true;
		}
		boolean playing = pm.isPlayerPlaying();
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (playing) {
				pm.pause();
			} else if (!pm.isPlayerLoading()) {
				pm.resume();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (!playing && !pm.isPlayerLoading()) {
				pm.resume();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if (playing) {
				pm.pause();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT: {
			Episode next = pm.getNextEpisode(false);
			if (next != null) {
				pm.play(next);
			}
			break; }
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
			Episode prev = pm.getPrevEpisode();
			if ((prev != null) && (pm.getPlayerPosition() <= PREVIOUS_RESTART_LIMIT)) {
				pm.play(prev);
			} else {
				pm.seekTo(0);
			}
			break; }
		default:
			break;
		}
		return true;
	}

	/**
	 * Pauses whatever this receiver controls, if it is playing.
	 */
	private void pausePlayback() {
		if (videoActivity != null) {
			if ((VideoActivity.videoView != null) && VideoActivity.videoView.isPlaying()) {
				videoActivity.onMediaButtonPlayPause();
			}
		} else if (Zenveria.isPlayerManagerInitialized()) {
			PlayerManager pm = Zenveria.getPlayerManager();
			if ((pm != null) && pm.isPlayerPlaying()) {
				pm.pause();
			}
		}
	}
}
