package com.zenveria.android.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes a ZoomState by zooming and panning, and animates flings: after a fling the pan glides
 * on with friction, and a pan left beyond the edge of the content springs back to the edge. Pan
 * and velocities are given in fractions of the view size, as LongPressZoomListener measures them.
 * Must be created and used on the UI thread; the animation runs on that thread's Handler.
 */
public class DynamicZoomControl implements Observer {

	private static final float MIN_ZOOM = 1f;

	private static final float MAX_ZOOM = 20f;

	/**
	 * Share of a finger movement applied while the pan is beyond an edge.
	 */
	private static final float PAN_OUTSIDE_RESISTANCE = 0.5f;

	/**
	 * Animation frame interval in ms.
	 */
	private static final long FRAME_DELAY = 16;

	private final ZoomState mState = new ZoomState();

	private AspectQuotient mAspectQuotient;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final PanDynamics mPanDynamicsX = new PanDynamics();

	private final PanDynamics mPanDynamicsY = new PanDynamics();

	private boolean mAnimating = false;

	private long mLastFrameTime;

	private final Runnable mUpdateRunnable = new Runnable() {
		public void run() {
			step();
		}
	};

	public ZoomState getZoomState() {
		return mState;
	}

	/**
	 * The aspect quotient of the view showing the state; a change of it re-limits the pan.
	 */
	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		if (mAspectQuotient != null) {
			mAspectQuotient.addObserver(this);
		}
	}

	private float getAspect() {
		return (mAspectQuotient == null) ? 1f : mAspectQuotient.get();
	}

	/**
	 * Zooms by factor, keeping the content point under (x, y) (fractions of the view size) in
	 * place. The zoom stays within MIN_ZOOM and MAX_ZOOM, and the pan within the content.
	 */
	public void zoom(float factor, float x, float y) {
		final float aspect = getAspect();
		final float prevZoomX = mState.getZoomX(aspect);
		final float prevZoomY = mState.getZoomY(aspect);

		float zoom = mState.getZoom() * factor;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mState.setZoom(zoom);

		final float newZoomX = mState.getZoomX(aspect);
		final float newZoomY = mState.getZoomY(aspect);

		mState.setPanX(mState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / newZoomY));

		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Moves the pan by (dx, dy) fractions of the view size. Beyond an edge of the content the
	 * movement outwards is damped; a following fling brings it back.
	 */
	public void pan(float dx, float dy) {
		final float aspect = getAspect();
		dx /= mState.getZoomX(aspect);
		dy /= mState.getZoomY(aspect);

		final float panX = mState.getPanX();
		final float panY = mState.getPanY();
		final float limitX = getMaxPanDelta(mState.getZoomX(aspect));
		final float limitY = getMaxPanDelta(mState.getZoomY(aspect));

		if (((panX < 0.5f - limitX) && (dx < 0)) || ((panX > 0.5f + limitX) && (dx > 0))) {
			dx *= PAN_OUTSIDE_RESISTANCE;
		}
		if (((panY < 0.5f - limitY) && (dy < 0)) || ((panY > 0.5f + limitY) && (dy > 0))) {
			dy *= PAN_OUTSIDE_RESISTANCE;
		}

		mState.setPanX(panX + dx);
		mState.setPanY(panY + dy);
		mState.notifyObservers();
	}

	/**
	 * Starts the animation with velocities in view sizes per second; (0, 0) only brings a pan
	 * beyond an edge back.
	 */
	public void startFling(float vx, float vy) {
		final float aspect = getAspect();
		mPanDynamicsX.set(mState.getPanX(), vx / mState.getZoomX(aspect));
		mPanDynamicsY.set(mState.getPanY(), vy / mState.getZoomY(aspect));
		updateLimits();

		mLastFrameTime = SystemClock.uptimeMillis();
		mAnimating = true;
		mHandler.removeCallbacks(mUpdateRunnable);
		mHandler.post(mUpdateRunnable);
	}

	public void stopFling() {
		mHandler.removeCallbacks(mUpdateRunnable);
		mAnimating = false;
	}

	/**
	 * True when no fling or spring-back is running.
	 */
	public boolean isAtRest() {
		return !mAnimating;
	}

	private void step() {
		if (!mAnimating) {
			return;
		}
		final long now = SystemClock.uptimeMillis();
		// A long gap (the thread was busy) counts as one short frame, so the springs stay stable.
		final float dt = Math.min((now - mLastFrameTime) / 1000f, 0.05f);
		mLastFrameTime = now;

		updateLimits();
		mPanDynamicsX.update(dt);
		mPanDynamicsY.update(dt);

		final boolean atRest = mPanDynamicsX.isAtRest() && mPanDynamicsY.isAtRest();
		if (atRest) {
			mPanDynamicsX.settle();
			mPanDynamicsY.settle();
		}

		mState.setPanX(mPanDynamicsX.position);
		mState.setPanY(mPanDynamicsY.position);
		mState.notifyObservers();

		if (atRest) {
			mAnimating = false;
		} else {
			mHandler.postDelayed(mUpdateRunnable, FRAME_DELAY);
		}
	}

	private void updateLimits() {
		final float aspect = getAspect();
		final float limitX = getMaxPanDelta(mState.getZoomX(aspect));
		final float limitY = getMaxPanDelta(mState.getZoomY(aspect));
		mPanDynamicsX.setLimits(0.5f - limitX, 0.5f + limitX);
		mPanDynamicsY.setLimits(0.5f - limitY, 0.5f + limitY);
	}

	/**
	 * How far the pan may leave the middle at this zoom: 0 when the content is no larger than the
	 * view, 0.25 at zoom 2.
	 */
	private static float getMaxPanDelta(float zoom) {
		return Math.max(0f, 0.5f * (1f - 1f / zoom));
	}

	/**
	 * Puts the pan back within the content at once.
	 */
	private void limitPan() {
		final float aspect = getAspect();
		final float limitX = getMaxPanDelta(mState.getZoomX(aspect));
		final float limitY = getMaxPanDelta(mState.getZoomY(aspect));
		mState.setPanX(Math.max(0.5f - limitX, Math.min(0.5f + limitX, mState.getPanX())));
		mState.setPanY(Math.max(0.5f - limitY, Math.min(0.5f + limitY, mState.getPanY())));
	}

	/**
	 * The aspect quotient changed (new image or view size): the pan is re-limited.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (mAnimating) {
			return;
		}
		limitPan();
		mState.notifyObservers();
	}

	/**
	 * One pan axis: friction inside the limits, a damped spring pulling back outside them.
	 */
	private static class PanDynamics {

		private static final float FRICTION = 4f;

		private static final float SPRING_STIFFNESS = 120f;

		/**
		 * Critical damping, 2 * sqrt(stiffness): back at the edge without bouncing.
		 */
		private static final float SPRING_DAMPING = 2f * (float) Math.sqrt(SPRING_STIFFNESS);

		private static final float REST_VELOCITY = 0.01f;

		private static final float REST_DISTANCE = 0.001f;

		float position;

		float velocity;

		float min;

		float max;

		void set(float position, float velocity) {
			this.position = position;
			this.velocity = velocity;
		}

		void setLimits(float min, float max) {
			this.min = min;
			this.max = max;
		}

		void update(float dt) {
			if (position < min) {
				velocity += (SPRING_STIFFNESS * (min - position) - SPRING_DAMPING * velocity) * dt;
			} else if (position > max) {
				velocity += (SPRING_STIFFNESS * (max - position) - SPRING_DAMPING * velocity) * dt;
			} else {
				velocity *= (float) Math.exp(-FRICTION * dt);
			}
			position += velocity * dt;
		}

		boolean isAtRest() {
			return (Math.abs(velocity) < REST_VELOCITY) && (position > min - REST_DISTANCE) && (position < max + REST_DISTANCE);
		}

		void settle() {
			velocity = 0f;
			position = Math.max(min, Math.min(max, position));
		}
	}
}
