/*
 * Inflates its layout into itself, wires each control found there to a MediaPlayerControl, and
 * mirrors the player's state into the seek bar, the two time labels and the play/pause icon.
 * Controls stay disabled until setMediaPlayer and setPrevNextListeners supply a player and
 * listeners. Polling runs as a chain of posts of one Runnable on a main-thread Handler. show()
 * starts the chain, hide() and detaching from the window stop it, and reattaching restarts it if
 * the bar is still showing. The seek bar works in thousandths of the duration, so every conversion
 * between its value and milliseconds goes through PROGRESS_MAX.
 */
package com.zenveria.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenveria.android.R;

import java.util.Locale;

/**
 * The now-playing bar of the audio player: play/pause, rewind 5 s, fast forward 15 s, previous,
 * next, an information button, the elapsed and total time and a seek bar. While shown it asks
 * the player for its state every second.
 * Its views come from R.layout.media_controller, inflated into this view.
 */
public class MediaController extends LinearLayout {

	/**
	 * The player the bar drives.
	 */
	public interface MediaPlayerControl {
		void start();
		void pause();
		/**
		 * Milliseconds. A value of zero or less is treated as unknown: update() then puts the
		 * thumb at 0, and fast forward seeks without clamping to an end.
		 */
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		/**
		 * Expected to be 0 to 100; update() scales it onto the seek bar's secondary progress.
		 */
		int getBufferPercentage();
		String getTitle();
		void showInfo();
		/**
		 * While this is true, update() leaves the thumb and the elapsed time alone, so they do not
		 * jump back to the old position.
		 */
		boolean isSeeking();
	}

	/**
	 * Milliseconds between two polls of the player while the bar is showing.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	private static final int FFWD_STEP = 15000;
	private static final int REW_STEP = 5000;
	/** The seek bar runs from 0 to this. */
	private static final int PROGRESS_MAX = 1000;

	/**
	 * Null until setMediaPlayer; every click and seek handler checks for null first, so a tap
	 * before binding does nothing.
	 */
	private MediaPlayerControl player;
	private View.OnClickListener nextListener;
	private View.OnClickListener prevListener;

	private ImageView pauseButton;
	private View prevButton;
	private View nextButton;
	private View ffwdButton;
	private View rewButton;
	private View infoButton;
	private TextView endTime;
	private TextView currentTime;
	private SeekBar progress;

	/**
	 * True from show() to hide(). The updater re-posts itself only while it is set, and
	 * onAttachedToWindow restarts polling from it.
	 */
	private boolean showing = false;
	/**
	 * Set while the user holds the thumb, so polling does not move it and each drag step does not
	 * seek.
	 */
	private boolean dragging = false;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable updater = new Runnable() {
		public void run() {
			update();
			if (showing) {
				// Checked after update(), so a hide() that runs while an update is queued ends the
				// chain instead of re-posting.
				handler.postDelayed(this, UPDATE_INTERVAL);
			}
		}
	};

	public MediaController(Context context) {
		super(context);
		init(context);
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Attaching to this view makes the layout's views its children, which is what lets the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);

		pauseButton = (ImageView)findViewById(R.id.pause);
		// Every control is optional; a layout that lacks one simply leaves that control out.
		if (pauseButton != null) {
			pauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (player != null) {
						if (player.isPlaying()) {
							player.pause();
						} else {
							player.start();
						}
						// Refreshes the icon at once instead of waiting up to a second for the
						// next poll.
						updatePausePlay();
					}
				}
			});
		}

		ffwdButton = findViewById(R.id.ffwd);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (player != null) {
						// Example: at 100000 ms in a 110000 ms track, 115000 is clamped to 110000;
						// with an unknown duration of 0 the sum passes through unchanged.
						int pos = player.getCurrentPosition() + FFWD_STEP;
						int duration = player.getDuration();
						if (duration > 0 && pos > duration) {
							pos = duration;
						}
						player.seekTo(pos);
						update();
					}
				}
			});
		}

		rewButton = findViewById(R.id.rew);
		if (rewButton != null) {
			rewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (player != null) {
						// Example: at 3000 ms the target is max(0, -2000), so the seek goes to 0.
						player.seekTo(Math.max(0, player.getCurrentPosition() - REW_STEP));
						update();
					}
				}
			});
		}

		nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (nextListener != null) {
						nextListener.onClick(v);
					}
				}
			});
		}

		prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (prevListener != null) {
						prevListener.onClick(v);
					}
				}
			});
		}

		infoButton = findViewById(R.id.info);
		if (infoButton != null) {
			infoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (player != null) {
						player.showInfo();
					}
				}
			});
		}

		endTime = (TextView)findViewById(R.id.time);
		currentTime = (TextView)findViewById(R.id.time_current);

		progress = (SeekBar)findViewById(R.id.mediacontroller_progress);
		if (progress != null) {
			// A 600000 ms track thus moves 600 ms per seek bar step.
			progress.setMax(PROGRESS_MAX);
			progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar bar) {
					dragging = true;
				}

				public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
					if (!fromUser || player == null) {
						return;
					}
					// The long cast keeps the product from overflowing: a one-hour track gives
					// 3600000 * 1000, beyond int range. Example: value 250 of a 200000 ms track
					// gives 50000 ms.
					int pos = (int)((long)player.getDuration() * value / PROGRESS_MAX);
					if (currentTime != null) {
						currentTime.setText(stringForTime(pos));
					}
					// A drag seeks once, when it ends; keys seek at once.
					if (!dragging) {
						player.seekTo(pos);
					}
				}

				public void onStopTrackingTouch(SeekBar bar) {
					dragging = false;
					if (player != null) {
						// The single seek of a drag, at the position where the thumb was released.
						player.seekTo((int)((long)player.getDuration() * bar.getProgress() / PROGRESS_MAX));
					}
					update();
				}
			});
		}

		// With no player or listeners yet, this disables every control found.
		updateEnabled();
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updateEnabled();
		// Fills the views at once rather than waiting for the first poll.
		update();
	}

	/**
	 * A null listener disables its button.
	 */
	public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
		nextListener = next;
		prevListener = prev;
		updateEnabled();
	}

	/**
	 * Shows the bar and polls the player every second until hide().
	 */
	public void show() {
		setVisibility(View.VISIBLE);
		showing = true;
		// Removing first keeps repeated show() calls from running two chains, which would poll
		// twice as often.
		handler.removeCallbacks(updater);
		handler.post(updater);
	}

	public void hide() {
		showing = false;
		handler.removeCallbacks(updater);
		setVisibility(View.GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (showing) {
			handler.removeCallbacks(updater);
			handler.post(updater);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops posts to a view no longer in a window; onAttachedToWindow restarts them if the bar
		// is still showing.
		handler.removeCallbacks(updater);
		super.onDetachedFromWindow();
	}

	/**
	 * "h:mm:ss" from one hour on, else "mm:ss"; 3723000 gives "1:02:03".
	 */
	public static String stringForTime(int ms) {
		// Negative input counts as zero. Example: 59999 ms gives 59 s, formatted as "00:59".
		int totalSeconds = Math.max(0, ms) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		// Locale.US keeps ASCII digits whatever the device locale.
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	private void updateEnabled() {
		boolean hasPlayer = (player != null);
		setViewEnabled(pauseButton, hasPlayer);
		setViewEnabled(ffwdButton, hasPlayer);
		setViewEnabled(rewButton, hasPlayer);
		setViewEnabled(infoButton, hasPlayer);
		setViewEnabled(progress, hasPlayer);
		setViewEnabled(nextButton, nextListener != null);
		setViewEnabled(prevButton, prevListener != null);
	}

	private static void setViewEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	/**
	 * Reads the player's state into the views. While the player seeks, its position is still the
	 * old one, so position and time wait for the seek to finish.
	 */
	private void update() {
		if (player == null) {
			return;
		}
		int duration = player.getDuration();
		if (progress != null) {
			if (!dragging && !player.isSeeking()) {
				int position = player.getCurrentPosition();
				// Example: 30000 ms into a 120000 ms track gives 1000 * 30000 / 120000 = 250.
				progress.setProgress(duration > 0 ? (int)((long)PROGRESS_MAX * position / duration) : 0);
				if (currentTime != null) {
					currentTime.setText(stringForTime(position));
				}
			}
			// Example: 40 percent buffered gives 40 * 1000 / 100 = 400.
			progress.setSecondaryProgress(player.getBufferPercentage() * PROGRESS_MAX / 100);
		} else if (currentTime != null && !player.isSeeking()) {
			currentTime.setText(stringForTime(player.getCurrentPosition()));
		}
		if (endTime != null) {
			endTime.setText(stringForTime(duration));
		}
		if (infoButton != null) {
			// The title becomes the info button's accessibility label.
			infoButton.setContentDescription(player.getTitle());
		}
		updatePausePlay();
	}

	private void updatePausePlay() {
		if (pauseButton == null || player == null) {
			return;
		}
		pauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
	}
}
