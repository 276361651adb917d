/*
 * Turns touches on a view into DynamicZoomControl calls and manages when ImageZoomControls show
 * and hide. A drag past the touch slop pans, while holding still for the long-press timeout
 * vibrates and switches to zoom, where vertical movement scales around the press point. Lifting
 * after a pan starts a fling from the tracked velocity. A plain tap on a resting image toggles the
 * controls, and a tap that halts a moving image leaves them as they are. A java.util.Timer runs
 * show and hide delays on its own thread, and mHandler carries the view work back to the
 * constructing thread.
 */
package com.zenveria.android.media;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LongPressZoomListener implements View.OnTouchListener {

    /**
     * Values of mControlsState.
     */
    private static final int CONTROLS_INVISIBLE = 0;
    private static final int CONTROLS_VISIBLE = 1;
    private static final int CONTROLS_APPEARING = 2;
    private static final int CONTROLS_DISAPPEARING = 4;

    /**
     * Milliseconds the controls stay shown before fading out.
     */
    private static final int DELAY = 3000;

    private enum Mode {
        UNDEFINED, PAN, ZOOM
    }

    private Mode mMode = Mode.UNDEFINED;
    private float mX;
    private float mY;
    private float mDownX;
    private float mDownY;
    private final int mScaledTouchSlop;
    private final int mVelocityUnits;

    private final int mLongPressTimeout;

    private final Handler mHandler = new Handler();

    private final Vibrator mVibrator;

    private static final long VIBRATE_TIME = 50;

    /**
     * Posted on the view, this runs only if the finger stays within the slop for the long-press
     * timeout; a 50 ms vibration signals the switch to zoom.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        public void run() {
            mMode = Mode.ZOOM;
            mVibrator.vibrate(VIBRATE_TIME);
        }
    };

    /**
     * True when the touch landed on a moving image, which decides on lift whether a tap toggles
     * the controls.
     */
    private boolean mMovingWasStopped;
    private DynamicZoomControl mZoomControl;
    private VelocityTracker mVelocityTracker;

    private final ImageZoomControls mZoomControls;
    
    private int mControlsState;

    /**
     * Target visibility that controlZoom reads; callers set it before each call.
     */
    private boolean mControlsShouldBeVisible;

    private Context mContext;

    private Timer mZoomTimer;

    /**
     * Latest scheduled show or hide task; stopAnimation cancels it.
     */
    private TimerTask mControlsTimerTask;

    public LongPressZoomListener(Context context, ImageZoomControls zoomControls) {
        this.mContext = context;
        this.mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        this.mScaledTouchSlop = configuration.getScaledTouchSlop();
        this.mVelocityUnits = 1000;
        this.mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mZoomControls = zoomControls;
        mControlsState = CONTROLS_INVISIBLE;
        mControlsShouldBeVisible = true;
        mZoomControls.setVisibility(View.INVISIBLE);
        mZoomTimer = new Timer();
    }

    /**
     * Must be set before the first touch, since onTouch and mUpdateRunnable use it with no null
     * check.
     */
    public void setZoomControl(DynamicZoomControl zoomControl) {
        this.mZoomControl = zoomControl;
    }

    public boolean onTouch(final View view, final MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        // Obtained lazily for each gesture and recycled when it ends.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mMovingWasStopped = !mZoomControl.isAtRest();
                mZoomControl.stopFling();
                view.postDelayed(mLongPressRunnable, mLongPressTimeout);
                mDownX = x;
                mDownY = y;
                mX = x;
                mY = y;
                break;

            case MotionEvent.ACTION_MOVE: {
                final float deltaX = (x - mX) / view.getWidth();
                final float deltaY = (y - mY) / view.getHeight();

                if (mMode == Mode.ZOOM) {
                    mControlsShouldBeVisible = false;
                    controlZoom(true, false);

                    // deltaY is a fraction of view height; dragging up a quarter gives 20^0.25 ≈
                    // 2.11, down a quarter ≈ 0.47, a full height up 20.
                    final float scale = (float)Math.pow(20, -deltaY);
                    mZoomControl.zoom(scale, mDownX / view.getWidth(), mDownY / view.getHeight());

                } else if (mMode == Mode.PAN) {
                    mZoomControl.pan(-deltaX, -deltaY);
                } else {
                    final float dx = mDownX - x;
                    final float dy = mDownY - y;
                    final float distance = (float)Math.sqrt(dx * dx + dy * dy);
                    // Example with slop 16: a move of 10 and 12 pixels gives about 15.6 and stays
                    // undecided, while 12 and 12 gives about 17 and pans, cancelling the long
                    // press so zoom can't start.
                    if (distance >= mScaledTouchSlop) {
                        view.removeCallbacks(mLongPressRunnable);
                        mMode = Mode.PAN;
                    }
                }

                mX = x;
                mY = y;
                break;
            }

            case MotionEvent.ACTION_UP:
                if (mMode == Mode.PAN) {
                    // Units of 1000 give pixels per second, which are divided by view size to get
                    // view sizes per second, negated as in pan.
                    mVelocityTracker.computeCurrentVelocity(mVelocityUnits);
                    mZoomControl.startFling(-mVelocityTracker.getXVelocity() / view.getWidth(), -mVelocityTracker.getYVelocity() / view.getHeight());
                } else {
                    mZoomControl.startFling(0, 0);
                    if (mMode == Mode.ZOOM) {
                        mControlsShouldBeVisible = false;
                        controlZoom(true, false);
                    } else {
                        // On a resting image a tap shows hidden controls, or fades visible ones
                        // out at once with no delay.
                        if (!mMovingWasStopped) {
                            mControlsShouldBeVisible = mControlsState != CONTROLS_VISIBLE;
                            controlZoom(true, mControlsState == CONTROLS_VISIBLE);
                        } else {
                            mControlsShouldBeVisible = mControlsState == CONTROLS_VISIBLE;
                            controlZoom(false, true);
                        }
                    }
                }

                mVelocityTracker.recycle();
                mVelocityTracker = null;
                view.removeCallbacks(mLongPressRunnable);
                mMode = Mode.UNDEFINED;
                break;

            // Any other action, such as a cancel, ends the gesture without a fling or a change to
            // the controls.
            default:
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                view.removeCallbacks(mLongPressRunnable);
                mMode = Mode.UNDEFINED;
                break;
        }

        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Shows the controls when they should be visible, hides them at once when withAnimation is
     * false, or else schedules a fade of visible controls after 0 ms or DELAY.
     */
    private void controlZoom(boolean startAtOnce, boolean withAnimation) {
        if (mControlsShouldBeVisible) {
            if (startAtOnce) {
                prolongZoomControls();
            }
        } else if (!withAnimation) {
            if (mControlsState != CONTROLS_INVISIBLE) {
                stopAnimation();
                mZoomControls.setVisibility(View.INVISIBLE);
            }
        } else if (mControlsState == CONTROLS_VISIBLE) {
            int delay = 0;

            if (!startAtOnce) {
                delay = DELAY;
            }

            stopAnimation();
            mControlsTimerTask = new TimerTask() {
                @Override public void run() {
                    startAnimation();
                }
            };
            mZoomTimer.schedule(mControlsTimerTask, delay);
        }
    }

    /**
     * Shows the controls and restarts their countdown, so each call keeps them up another DELAY ms
     * before the timer thread fades them.
     */
    public void prolongZoomControls() {

        stopAnimation();

        mControlsState = CONTROLS_VISIBLE;

        mZoomControls.setVisibility(View.VISIBLE);

        mControlsTimerTask = new TimerTask() {

            @Override public void run() {
                mControlsShouldBeVisible = false;
                controlZoom(true, true);
                startAnimation();
            }
        };

        mZoomTimer.schedule(mControlsTimerTask, DELAY);
    }

    /**
     * Called from timer threads, so the animation and observer update are posted to mHandler.
     */
    private void startAnimation() {
        mControlsState = CONTROLS_DISAPPEARING;
        mHandler.post(mUpdateRunnable);
        mHandler.post(new Runnable() {
            public void run() {
                mZoomControls.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
            }
        });
    }

    /**
     * Tells observers of the zoom state that control visibility changed.
     */
    private final Runnable mUpdateRunnable = new Runnable() {

        @Override public void run() {
            mZoomControl.getZoomState().controlsChanged();
            mZoomControl.getZoomState().notifyObservers();
        }
    };

    /**
     * Completes the hide started by the fade-out.
     */
    public void animationFinished() {
        mZoomControls.setVisibility(View.INVISIBLE);
        mControlsShouldBeVisible = false;
        mControlsState = CONTROLS_INVISIBLE;
        mHandler.post(mUpdateRunnable);
    }

    private void stopAnimation() {
        if (mControlsTimerTask != null) {
            mControlsTimerTask.cancel();
        }
    }

}
