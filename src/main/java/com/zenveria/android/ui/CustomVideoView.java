package com.zenveria.android.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.io.File;

/**
 * A VideoView that reports the starts, pauses and seeks asked of it to a VideoViewListener.
 */
public class CustomVideoView extends VideoView {

	public interface VideoViewListener {
		void onPause(CustomVideoView view);
		void onSeek(CustomVideoView view, int oldPosition, int newPosition);
		void onStart(CustomVideoView view);
	}

	private VideoViewListener listener;
	/** Set by start(), cleared by pause(): a pause is reported only after a start. */
	private boolean startRequested = false;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoViewListener(VideoViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Plays a downloaded file.
	 */
	public void setVideoFile(File file) {
		setVideoURI(Uri.fromFile(file));
	}

	@Override
	public void start() {
		super.start();
		startRequested = true;
		if (listener != null) {
			listener.onStart(this);
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (startRequested) {
			startRequested = false;
			if (listener != null) {
				listener.onPause(this);
			}
		}
	}

	/**
	 * The old position is the one before the seek.
	 */
	@Override
	public void seekTo(int msec) {
		int oldPosition = getCurrentPosition();
		super.seekTo(msec);
		if (listener != null) {
			listener.onSeek(this, oldPosition, msec);
		}
	}
}
