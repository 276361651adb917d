package com.zenveria.android.media;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ZoomControls;

import java.util.Observable;
import java.util.Observer;

/**
 * The zoom in / zoom out buttons of the image viewer. They follow the ZoomState (a button is
 * disabled at its zoom limit), and the end of their fade-out is reported to the
 * LongPressZoomListener, which then hides them.
 */
public class ImageZoomControls extends ZoomControls implements Observer {

	/**
	 * Zoom limits of DynamicZoomControl; a little slack absorbs rounding of the zoom factors.
	 */
	private static final float MIN_ZOOM = 1.001f;

	private static final float MAX_ZOOM = 19.99f;

	private ZoomState mState;

	private LongPressZoomListener mLongPressZoomListener;

	private final Runnable mUpdateRunnable = new Runnable() {
		public void run() {
			updateButtons();
		}
	};

	public ImageZoomControls(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
		updateButtons();
	}

	public void setLongPressZoomListener(LongPressZoomListener listener) {
		mLongPressZoomListener = listener;
	}

	private void updateButtons() {
		if (mState == null) {
			return;
		}
		final float zoom = mState.getZoom();
		setIsZoomInEnabled(zoom < MAX_ZOOM);
		setIsZoomOutEnabled(zoom > MIN_ZOOM);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateButtons();
		} else {
			post(mUpdateRunnable);
		}
	}

	/**
	 * The only animation run on these controls is the listener's fade-out.
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (mLongPressZoomListener != null) {
			mLongPressZoomListener.animationFinished();
		}
	}
}
