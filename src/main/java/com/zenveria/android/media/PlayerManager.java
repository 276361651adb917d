/*
 * Runs audio playback as an Android service around a single MediaPlayer. A play request starts a
 * PlayThread that resolves either a local file or a redirected stream URL, then creates, seeks and
 * starts the player, and launches a PollingThread that keeps the bookmark current and reports
 * progress every 30 seconds. Pause, stop, cancel and seek requests are queued on Zenveria.uiTimer
 * and end in synchronousStop or synchronousSeekTo, which save the MediaEntry and broadcast
 * player-state intents. Completion callbacks choose between retrying a stream that ended early,
 * flagging a bad file, or moving on to the next episode according to the preferences. The player,
 * episode, mediaEntry and thread fields are shared by the caller, timer, play and polling threads.
 */
package com.zenveria.android.media;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.zenveria.android.EpisodeShowActivity;
import com.zenveria.android.MediaManager;
import com.zenveria.android.Zenveria;
import com.zenveria.android.PreferencesActivity;
import com.zenveria.android.R;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.receiver.MediaButtonIntentReceiver;
import com.zenveria.android.ui.MediaController;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.Compatibility;
import com.zenveria.android.utils.CustomThread;
import com.zenveria.android.utils.IntentHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.TimerTask;

/** PlayerManager.java
  Wrapper around Android's MediaPlayer to handle the weirdness.
*/
public class PlayerManager extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener {
    
    
    private static final boolean LOG = false;
    /**
     * Codes passed to playErrorSound: 0 plays only the error clip, and 1 follows it with the
     * "trying again" clip.
     */
    private static final int PLAYER_ERROR_ONLY = 0;
    private static final int PLAYER_ERROR_AND_TRYINGAGAIN = 1;
    
    /**
     * The one playback instance. PlayThread creates it, and synchronousStop releases it unless it
     * is only pausing. It is null when nothing is loaded.
     */
    private MediaPlayer player = null;
    
    /**
     * Set on every play request before any other check, so it records the request even when no
     * load thread starts.
     */
    private Episode lastPlayedEpisode = null;
    /** Use episode as the most recent loaded/loading episode */
    private Episode episode = null;
    /**
     * MediaEntry of the episode the PlayThread last loaded. PollingThread and synchronousSeekTo
     * update its bookmark and duration, and synchronousStop saves it.
     */
    private MediaEntry mediaEntry = null;
    private boolean inCompletionRestart = false;
    /**
     * Outlives a single PlayThread run. The first IOException sets it so that the next failure
     * reports an error instead of retrying again, and a successful load clears it.
     */
    private boolean thereWasAnErrorTheFirstTime = false;
    
    /**
     * Most recent load thread. play checks it so that a second load does not start while one is
     * still running.
     */
    private PlayThread playThread = null;
    private PollingThread pollingThread = null;
    /**
     * Set only when PlayThread builds a new player: true when the media entry is not downloaded.
     */
    private boolean isStreaming = false;
    /**
     * Last percentage from onBufferingUpdate. It caps seeks while streaming and feeds
     * getBufferPercentage.
     */
    private int bufferLoadedPercent = 0;
    /**
     * Set when a stream ended early with no network. The connectivity receiver replays the episode
     * once a CONNECTED state arrives.
     */
    private boolean waitingForConnected = false;
    private MediaButtonIntentReceiver mediaButtonIntentReceiver = new MediaButtonIntentReceiver();
    /**
     * True from seekTo until onSeekComplete fires.
     */
    private boolean isSeeking = false;
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service can't be bound. Other code reaches it through the instance published by
        // Zenveria.setPlayerManager.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance for direct calls from activities. onDestroy clears it again.
        Zenveria.setPlayerManager(this);
        registerReceiver(onExit, new IntentFilter("com.zenveria.android.intent.Exit"));
        registerReceiver(onConnectivityChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        //register media button
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		mediaFilter.setPriority(55000);  // High priority
		registerReceiver(mediaButtonIntentReceiver, mediaFilter);
        
        // Clears any leftover foreground notification when the service starts.
        turnOffForeground();
    }

    public Episode getLastPlayedEpisode() {
    	return lastPlayedEpisode;
    }
    
    @Override
    public void onDestroy() {
    	// Each of the three receivers registered in onCreate is unregistered during destroy.
    	unregisterReceiver(mediaButtonIntentReceiver);
    	
        Zenveria.setPlayerManager(null);
        // Releases the player directly, without the bookmark save and stop broadcast that
        // synchronousStop performs.
        if (player != null) {
            player.release();
            player = null;
        }
        if (pollingThread != null) {
        	pollingThread.stopThread();
        	pollingThread = null;
        }
        
        turnOffForeground();
    
        unregisterReceiver(onExit);
        unregisterReceiver(onConnectivityChange);
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        // Does nothing beyond the superclass. Playback is driven by direct method calls, not by
        // start intents.
        super.onStart(intent, startId);
    }
 
    /** Always keep a handle to the loaded episode even if there is no player so we can 
     * display the info before the player is playing.
     */
    public boolean isEpisodeLoaded() {
    	return episode != null;
    }
    
    public boolean isPlayerPlaying() {
        try{
            return (player != null && player.isPlaying());
        } catch (IllegalStateException ise) {
            return false;
        }
    }

    public boolean isPlayerLoading() {
        try{
        	// Loading means a load thread exists, has not been flagged as canceled, and is still
        	// running.
        	return playThread != null && playThread.isCanceled != true && playThread.isAlive();
        } catch (IllegalStateException ise) {
        	return false;
        }
	}

    public Episode getLoadingEpisode() {
    	// While a load runs, returns the thread's episode, which can differ from the field until
    	// PlayThread copies it over.
    	return isPlayerLoading() ? playThread.getEpisode() : episode;
    }
    
    public boolean isStreaming() {
        return isStreaming;
    }
    
    public String getUrlExtension() {
    	if (episode == null || episode.url == null) {
    		return null;
    	}
    	
    	int dotIndex = episode.url.lastIndexOf(".");
    	if (dotIndex == -1) {
    		return "";
    	}
    	
    	return episode.url.substring(dotIndex + 1, episode.url.length());
    }
    
    public Episode getLoadedEpisode() {
        return episode;
    }
    
    public void setNowPlaying(Episode episode) {
        // Only replaces the reference. The player is not touched.
        this.episode = episode;
    }
    
    public void resume() {
        // Passing shouldResume as true reuses an existing player and continues from the saved
        // bookmark.
        play(episode, true, false);
    }
    
    public void play() {
        if (episode != null)
            play(episode, false, false);
    }
    
    public void play(Episode episode) {
        if (episode != null)
            play(episode, false, false);
    }
    
    public void playFromBeginning(Episode episode) {
        if (episode != null && episode.isPlayable()) { 
            // Resets the bookmark so that PlayThread seeks to 0. When no entry exists, the
            // bookmark is left as is.
            MediaEntry mediaEntry = MediaManager.getEpisodeMediaEntry(episode, false);
            if (mediaEntry != null)
                mediaEntry.setBookmark(0);
            play(episode, false, false);        
        }
    }       
    public void play(Episode episode, boolean shouldResume, boolean pauseAfterInit) {
        if (episode == null)
            return;
        
        // Asks the stock music player to pause before this service takes over audio.
        stopSysPlaybackServiceHack();
        lastPlayedEpisode = episode;
        
        // If there is an existing episode, if they want to play the same one and the player is paused,
        // then change it to shouldResume.
        if (this.episode != null && (
        		episode == this.episode
        		|| (TextUtils.equals(episode.slug, this.episode.slug)
        			&& TextUtils.equals(episode.contentSourceSlug, this.episode.contentSourceSlug)
        			&& TextUtils.equals(episode.getUser(), this.episode.getUser()))
        		)
        		&& player != null) {
           	// Only a paused player turns the request into a resume. A playing one keeps
           	// shouldResume as given, so a non-resume request stops it and reloads the episode.
           	if (player.isPlaying() == false)
           		shouldResume = true;
        }
        
        // video while the app is in the foreground is handed to the root activity
        if (episode.isAudio == false && Zenveria.isForeground()) {
            // The cancel is queued on uiTimer. It therefore stops the audio player and clears
            // episode after the root activity has been handed the video.
            cancel();
            ZenveriaActivity mainActivity = Zenveria.getRootActivity();
            if (mainActivity != null)
            	mainActivity.startVideo(episode, null, pauseAfterInit);
        } else {
            // A new load starts only when no thread is still running unflagged. A request that
            // arrives during an active load is dropped.
            if (playThread == null || !playThread.isAlive() || playThread.isCanceled) {
                // Flags the old thread, for example one sleeping before its retry, so that it
                // returns instead of loading its episode again.
                if (playThread != null && playThread.getEpisode().equals(episode) == false) {
                    playThread.cancel(); //attempt to cancel the existing thread
                }
                playThread = new PlayThread(episode, shouldResume, pauseAfterInit);
                playThread.start();
            }
        }
    }
    
    private void stopSysPlaybackServiceHack() {
    	// Ask the stock music player to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command",  "pause");
        sendBroadcast(i);
    }

    public void pause() {
        // Deferred with a zero delay so the caller doesn't block. synchronousStop(true, false)
        // pauses but keeps the player for a later resume.
        Zenveria.uiTimer.schedule(new TimerTask() {
            public void run() {
                synchronousStop(true, false);
            }
        }, 0);
    }
    
    public int getPlayerPosition() {
    	try {
    		// Returns -1 both when there is no player and when the player throws.
    		if (player != null)
    			return player.getCurrentPosition();
    		else
    			return -1;
    	} catch (Exception e) {
    		return -1;
    	}
    }
    
    public void cancel() {
        // Also drops the episode, so isEpisodeLoaded turns false once the timer task runs.
        Zenveria.uiTimer.schedule(new TimerTask() {
            public void run() {        
                synchronousStop(false, false);
                episode = null;
            }
        }, 0);
    }
    
    public void stop() {
        // Releases the player but keeps the episode, so play() can reload it from the saved
        // bookmark.
        Zenveria.uiTimer.schedule(new TimerTask() {
            public void run() {
                synchronousStop(false, false);
            }
        }, 0);
    }
    
    
    /**
     * Synchronized with the check in PlayThread.run. With a player, it stops polling first so the
     * poller can't overwrite the bookmark after the save, posts the action, saves the entry, and
     * then either releases the player or pauses it. Without a player, it only flags a pending
     * load.
     */
    private synchronized void synchronousStop(boolean shouldPause, boolean isComplete) {
        if (player != null) {  
        	if (pollingThread != null) {
            	pollingThread.stopThread();
            	pollingThread = null;
            }
        	
            if (mediaEntry != null) {
            	try {
	            	int bookmark = mediaEntry.getBookmark();
	            	int duration = mediaEntry.getDuration();
	            	String slug = mediaEntry.slug;
	            	String url = mediaEntry.url;
	            	// Posts "end" for a natural completion and "stop" otherwise, with the entry's
	            	// stored bookmark and duration.
	            	postPlaybackAction(slug, mediaEntry.contentSourceSlug, mediaEntry.user, "audio", isComplete ? "end" : "stop", url, bookmark, duration);
            	} catch (IllegalStateException ise) {
            		Zenveria.error("PlayerManager.stop: error on setting bookmark: " + ise + " slug=" + (episode == null ? "[null]" : episode.slug));
            	}
                // Runs even when posting the action threw, so the bookmark is still saved.
                mediaEntry.saveToDatabase();    
            }
            
            try {
                if (shouldPause == false) {
                    // A player that can't stop, e.g. after an error, is released all the same.
                    try {
                        player.stop();
                    } finally {
                        player.release();
                        player = null;
                    }
                } else {
                    player.pause();
                }
            } catch (IllegalStateException ise) {}
            
            turnOffForeground();
            
            // The broadcast intent is a shared static object whose slug extra is overwritten on
            // each stop. The slug falls back from episode to mediaEntry to "".
            Zenveria.INTENT_ONPLAYER_STOPPED.putExtra("slug", episode == null ? mediaEntry == null ? "" : mediaEntry.slug : episode.slug);
        	sendBroadcast(Zenveria.INTENT_ONPLAYER_STOPPED);
        } else {
        	// No player yet: flags the running load so its next isCanceled check ends it.
        	if (playThread != null)
        		playThread.cancel();
        	
        }
    }
    
    /**
     * Posts the seek action, caps the target while streaming, and queues the actual seek on
     * uiTimer.
     */
    public void seekTo(int time) {
    	if (player != null) {
    		isSeeking = true;
    		int position = player.getCurrentPosition();
    		int difference = time - position;
    		int duration = player.getDuration();
    		// A backward seek posts "seekstart". A forward seek, or one to the same position,
    		// posts "seekend".
    		postPlaybackAction(this.episode, difference < 0 ? "seekstart" : "seekend");
    		//hack to disable seeking past the buffer when streaming
    		if (isStreaming && Zenveria.canUserSeekPaskBufferOnStreaming == false) {
    			int bufferLoadedToTimeInMS = 0;
	    		try {
	    			// Example: buffer at 40% of a 600000 ms track gives 240000, so a request for
	    			// 300000 is lowered to 240000.
	    			bufferLoadedToTimeInMS = bufferLoadedPercent * duration / 100;
	    		} catch (IllegalStateException e) {
	    			//don't change the user's time entry
	    		}
				if (time > bufferLoadedToTimeInMS)
					time = bufferLoadedToTimeInMS;
    		}

	    	// Copied into a final local so the anonymous TimerTask can read it.
	    	final int seekToTime = time;
	    	Zenveria.uiTimer.schedule(new TimerTask() {
	            public void run() {
	                synchronousSeekTo(seekToTime);
	            }
	        }, 0);
	    }
    }

    private void synchronousSeekTo(int time) {
    	try {
    		player.seekTo(time);
    		// Updates the bookmark right away, so a stop before the next poll saves the new
    		// position.
    		mediaEntry.setBookmark(time);
    	} catch (IllegalStateException ise) {
    		Zenveria.error("PlayerManager.synchronousSeekTo: error: " + ise + " slug=" + (episode == null ? "[null]" : episode.slug));
    	}
    }
    
    public Episode getNextEpisode(boolean mustBeDownloaded) {
        return getNextEpisode(getLoadedEpisode(), mustBeDownloaded);
    }
    
    public static Episode getNextEpisode(Episode episode, boolean mustBeDownloaded) {
        Episode nextEp = null;
        if (episode == null) {
        	return nextEp;
        }
        
        // Rows come back in database order. The second argument is the inverse of
        // mustBeDownloaded.
        Cursor cursor = Zenveria.databaseManager.getNextEpisode(episode, !mustBeDownloaded);
        boolean ready = false;
        if (cursor != null) {
        	// Without mustBeDownloaded, the first row wins. With it, rows are skipped until one
        	// whose media entry is downloaded.
        	while (cursor.moveToNext()) {
				nextEp = Episode.parseFromDbCursor(cursor);
				if (mustBeDownloaded) {
					if (nextEp != null) {
						MediaEntry entry = MediaManager.getEpisodeMediaEntry(nextEp, false);
						if (entry != null && entry.isDownloaded()) ready = true;
					}
				} else {
					ready  = true;
				}
				if (ready) break;
			}
			cursor.close();
        }
        
        // When the loop ends without a match, the last parsed row is discarded and null is
        // returned.
        if (!ready) nextEp = null;
        
        return nextEp;
    }
    
    public Episode getPrevEpisode() {
        return getPrevEpisode(getLoadedEpisode());
    }
    
    public static Episode getPrevEpisode(Episode episode) {
    	Episode prevEp = null;
    	if (episode == null) {
    		return prevEp;
        }
        
        Cursor cursor = Zenveria.databaseManager.getPrevEpisode(episode);
        if (cursor != null) {
        	// Only the first row of the cursor is used.
        	if (cursor.moveToNext()) {
        		prevEp = Episode.parseFromDbCursor(cursor);
        	}
			cursor.close();
        }
        
        return prevEp;
    }
    
    /**
     * Started by PlayThread once the player is set up. synchronousStop, onError or a newer
     * PlayThread stops it. It keeps its own episode reference, but reads player and mediaEntry
     * from the service on every use.
     */
    private class PollingThread extends CustomThread {
    	private Episode episode;
    	
    	public PollingThread(Episode episode) {
    		super("PollingThread");
    		this.episode = episode;
    	}
    	
    	@Override
    	protected void perform() throws InterruptedException {
            // Post initial play time to Zenveria
        	int bookmark = player.getCurrentPosition();
        	int duration = player.getDuration();
            postPlaybackAction(episode.slug, episode.contentSourceSlug, episode.getUser(), "audio", "play", mediaEntry.url, bookmark, duration);
    		
    		// this is to catch the first update after this thread starts
            long timestamp = System.currentTimeMillis();
            isRun = true;
    		// Runs while the CustomThread field isRun stays true. Each pass samples position and
    		// duration, then waits via waitFor(1000).
    		while (isRun) {
                if (player != null) {
                    try {
                        bookmark = player.getCurrentPosition();
                        duration = player.getDuration();

                        // set bookmark
                        if (bookmark > 0) {
                            mediaEntry.setDuration(duration);            
                            mediaEntry.setBookmark(bookmark);
                        }
                        
                        // Report current play time to Zenveria
                        if (System.currentTimeMillis() - timestamp > 30000) {
                            timestamp = System.currentTimeMillis();
                        	postPlaybackAction(episode.slug, episode.contentSourceSlug, episode.getUser(), "audio", "playing", mediaEntry.url, bookmark, duration);
                        	mediaEntry.saveToDatabase();
                        }
                    } catch(IllegalStateException ise) {}
                }
                waitFor(1000);
            }
    	}
    };
    
    // TODO: handle event that you get disconnected while playing
    protected BroadcastReceiver onExit = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Stopping the service leads to onDestroy, which releases the player and unregisters
            // the receivers.
            stopSelf();
        }
    };
    
    protected BroadcastReceiver onConnectivityChange = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null) {
                NetworkInfo.State state = ni.getState();
                
                if (waitingForConnected && state == NetworkInfo.State.CONNECTED) {
                    // Cleared before play() runs, so a repeated CONNECTED broadcast doesn't start
                    // a second playback.
                    waitingForConnected = false;
                    play();
                }
            }
        }
    };
    
    /**
     * Posts an "error" action, stops polling and broadcasts the message with the episode's slug
     * and title. The player itself is left in place.
     */
    public void onError(String message) {
    	Zenveria.error("PlayerManager.onError, slug=" + (episode == null ? "[null]" : episode.slug) + " message=" + message);
        postPlaybackAction(episode, "error");
        if (pollingThread != null) {
        	pollingThread.stopThread();
        	pollingThread = null;
        }
        Zenveria.INTENT_ONPLAYER_ERROR.putExtra("slug", episode.slug);
        Zenveria.INTENT_ONPLAYER_ERROR.putExtra("title", episode.title);
        Zenveria.INTENT_ONPLAYER_ERROR.putExtra("error", message);
        sendBroadcast(Zenveria.INTENT_ONPLAYER_ERROR);
    }

    @Override
 	public boolean onError(MediaPlayer mp, int what, int extra) {
    	onError("Android player encountered an error: " + what + " " + extra);
		// Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion.
		// That callback handles the retry or the bad-file report.
		return false;
	}

	public void onCompletion(MediaPlayer mp) {
		// Guards against re-entry while the stop and retry below run. The flag is cleared only at
		// the end of this method.
		if (inCompletionRestart) return;
		inCompletionRestart = true;
		
        // -1 marks a failed read, which is replaced by the entry's bookmark below.
        int currentPosition = -1;
        int duration = 0;
        try {
	        currentPosition = mp.getCurrentPosition();
	        duration = mp.getDuration();
        } catch (IllegalStateException ise) {}
        
        // An error can fire the onCompletion event before the end of the file;
        // in that case retry the stream or report the bad file.
        if (currentPosition == -1) {
            currentPosition = mediaEntry.getBookmark();
        }
        if (duration <= 0) {
        	duration = mediaEntry.getDuration();
        }
        // Example: with a duration of 600000, a position of 300000 is below 595000 and counts as
        // an early end, while 597000 counts as finished.
        if (currentPosition < duration - 5 * 1000) {    // 5 second pad
        	// Releases the player so the retry builds a fresh one. The episode field stays set, so
        	// play() reloads the same episode.
        	synchronousStop(false, false);
        	if (isStreaming()) {
        		playErrorSound(PLAYER_ERROR_AND_TRYINGAGAIN);
        		if (NetworkManager.isNetworkConnected()) {
        			// The retry waits three seconds on uiTimer, not on the main thread.
        			Zenveria.uiTimer.schedule(new TimerTask() {
        				public void run() {
        					play();
        				}
        			}, 3000);
        		} else {
        			waitingForConnected = true;
        		}
	        } else {
        		// A downloaded file that ended early is reported through INTENT_DELETE_BAD_FILE.
        		sendBroadcast(Zenveria.INTENT_DELETE_BAD_FILE);
	        }
        } else {
	        // A normal end posts "end" before the next episode is chosen.
	        synchronousStop(false, true);
	        playbackFinished(episode);
        }
        inCompletionRestart = false;
    }

    /**
     * Applies the auto-delete and auto-play-next preferences after an episode finishes.
     */
    public void playbackFinished(Episode episode) {
    	Episode nextEpisode = null;
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Delete file on completion?
        MediaEntry mediaEntry = MediaManager.getEpisodeMediaEntry(episode, false);
        if (mediaEntry != null && mediaEntry.isDownloaded()) {
        	// The stored value, with a default of "7", is interpreted only by
        	// PreferencesActivity.shouldDeleteOnCompletion.
        	String deleteMediaAfter = prefs.getString("pref_key_autodelete", "7");
        	if (PreferencesActivity.shouldDeleteOnCompletion(deleteMediaAfter)) {
        		mediaEntry.deleteFile();
        	}
        }
        
        // notify MediaEntry so we can update/download new files in group
        if (mediaEntry != null)
        	mediaEntry.notifyPlaybackFinished();
        
        //Play next file?
        String autoPlayNext = prefs.getString("pref_key_autoplaynext", "Next in channel");
        if ("Next in channel".equals(autoPlayNext)) {
        	nextEpisode = getNextEpisode(false);
        } else if ("Next downloaded in channel".equals(autoPlayNext)) {
	        nextEpisode = getNextEpisode(true);
        }
        
        // A visible activity that implements PlaybackActionListener plays the next episode, and
        // any other visible activity plays nothing. With no visible activity, the root activity
        // plays it while the app is foreground. Otherwise playFromBeginning runs on uiTimer and
        // resets the bookmark to 0.
        if (nextEpisode != null) {
        	Activity visibleActivity = Zenveria.getVisibleActivity();
        	if (visibleActivity != null) {
	        	if (visibleActivity instanceof PlaybackActionListener) {
	        		((PlaybackActionListener)visibleActivity).play(nextEpisode);
	        	}
        	} else {
        		if (Zenveria.isForeground()) {
        			Zenveria.getRootActivity().play(nextEpisode);
        		} else {
	        		final Episode e = nextEpisode;
		            Zenveria.uiTimer.schedule(new TimerTask() {
		                public void run() {
        				playFromBeginning(e);
		                }
		            }, 0);
        		}
        	}
        } else {
        	// No next episode, so turn off foreground.
        	turnOffForeground();
        	
        	Activity zenveriaActivity = Zenveria.getRootActivity();
        	if (zenveriaActivity != null && zenveriaActivity instanceof PlaybackActionListener) {
        		((PlaybackActionListener)zenveriaActivity).playbackFinished();
        	}
        }
    }
    
    /**
     * Queued on networkTimer with a 100 ms delay. The timestamp is taken when the task runs, in
     * UTC and RFC 3339 form.
     */
    private void postPlaybackAction(final String slug, final String csSlug, final String user, 
    		final String type, final String action, final String url, 
    		final int position, final int duration) {
        Zenveria.networkTimer.schedule(new TimerTask() {
            public void run() {
                Time time = new Time("UTC");
                time.setToNow();
                String timeStr = time.format3339(false);        
                Zenveria.getNetworkManager().postAction(slug, user, csSlug, type, action, url, position, duration, timeStr);
            }
        }, 100);
    }
    
    
    private void postPlaybackAction(Episode episode, String action) {
    	if (episode == null) {
    		return;
    	}
    	
        // Position and duration stay -1 when there is no player or a call throws, because the
        // catch takes any Exception.
        int position = -1;
        try {
        	position = player.getCurrentPosition();
        } catch (Exception ex) {
        }
        int duration = -1;
        try {
        	duration = player.getDuration();
        } catch (Exception ex) {
        }
        // The type is "video" for non-audio episodes, while the overload called from PollingThread
        // and synchronousStop always sends "audio".
        postPlaybackAction(episode.slug, episode.contentSourceSlug, episode.getUser(), episode.isAudio ? "audio" : "video", action, episode.url, position, duration);
	}
    
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Percentage of the stream buffered, as reported by MediaPlayer.
        bufferLoadedPercent = percent;
    }
    
    
    
    /**
     * Performs one load attempt. cancel only sets isCanceled, and run checks it between steps so a
     * stale load stops at the next checkpoint.
     */
    private class PlayThread extends Thread {
        final Episode episode;
        final boolean shouldResume;
        final boolean pauseAfterInit;
        private boolean isCanceled;
        
        public PlayThread(Episode episode, boolean shouldResume, boolean pauseAfterInit) {
            super("PlayThread");
            this.episode = episode;
            this.shouldResume = shouldResume;
            this.pauseAfterInit = pauseAfterInit;
        }
        
        public Episode getEpisode() {
            return episode;
        }
        
        public void cancel() {
            isCanceled = true;
        }

        public void run() {
            if (episode == null) return;
            
            // Broadcast at the start of each run. INTENT_ONPLAY_END is skipped by the early
            // returns on cancellation.
            Zenveria.INTENT_ONPLAY_START.putExtra("episode", episode);      // tell everyone we are starting
            sendBroadcast(Zenveria.INTENT_ONPLAY_START);

            try {
                // Get the MediaEntry and check download status
                MediaEntry mediaEntry = MediaManager.getEpisodeMediaEntry(episode, true);
                // A new playback that is not a resume stops the current player first, which saves
                // its bookmark and posts a stop action.
                // Checked under the lock that synchronousStop holds, so a stop on the timer
                // thread can't release the player between the check and the call.
                synchronized (PlayerManager.this) {
                    if (player != null && shouldResume == false) {
                        synchronousStop(false, false);
                    }
                }
                
                // Save references
                PlayerManager.this.episode = this.episode;
                PlayerManager.this.mediaEntry = mediaEntry;
                
                if (isCanceled) return;
                
                // Create player and start playing (set onerror)
                Uri uri = null;
                // On a resume with a live player, no URI is built. The existing player is only
                // sought and started again.
                if (shouldResume == false || player == null) {
                    isStreaming = !mediaEntry.isDownloaded();
                    if (isStreaming) {
                    	String url;
                    	try {
                    		// Redirects are resolved before the player sees the URL. An
                    		// IOException here leaves the URI null, which ends in the IOException
                    		// below and the retry path.
                    		url = Zenveria.getNetworkManager().followUrlRedirects(episode.url);
                    	} catch (IOException ioe) {
                    		url = null;
                    	}
                    	
                    	// On an EDGE connection, broadcasts INTENT_ONSTREAM_STOP_UPDATES and
                    	// clears the drawable manager's visible item before streaming.
                    	if (Zenveria.CONNECTION_EDGE == NetworkManager.getNetworkConnectionType()) {
                    		PlayerManager.this.sendBroadcast(Zenveria.INTENT_ONSTREAM_STOP_UPDATES);
                    		Zenveria.getDrawableManager().setCurrentlyVisible(null);
                    	}

                    	
                        if (url != null)
                        	uri = Uri.parse(url);
                    } else {
                        File file = new File(mediaEntry.getMediaFileDirectory(), mediaEntry.getMediaFileName());
                        uri = Uri.fromFile(file);
                    }
                }
                
                if (isCanceled) return;
                if (player == null && uri != null) {
                    // MediaPlayer.create returns the player already prepared, or null when it
                    // fails.
                    player = MediaPlayer.create(PlayerManager.this, uri);
                }
                if (player != null) {
                    player.setOnErrorListener(PlayerManager.this);
                    player.setOnCompletionListener(PlayerManager.this);
                    player.setOnBufferingUpdateListener(PlayerManager.this);
                    player.setOnSeekCompleteListener(PlayerManager.this);
                } else {
                	throw new IOException("Android could not create the player.");
                }
                
                if (isCanceled) {
                    // Released when canceled here so no half-set-up player remains for the next
                    // load.
                    player.release(); player = null;
                    return;
                }
                
                // Set previous location; restart episodes that were already finished
                if (mediaEntry.getExperiencedStatus() == MediaEntry.EXPERIENCED_STATUS_FULL)
                	mediaEntry.setBookmark(0);
                // New episodes start from the stored bookmark, which is 0 after a reset above.
                player.seekTo(mediaEntry.getBookmark());

                if (isCanceled) {
                    player.release(); player = null;
                    return;
                }
                
                // Start player if needed
                if (pauseAfterInit == false) {
                	// With pauseAfterInit, the player is left prepared and positioned but not
                	// started.
                	player.start();
                }

                if (isCanceled) {
                    player.release(); player = null;
                    return;
                }
                
                notifyPlayerStarted();
                // Replaces any previous poller so only one updates the bookmark.
                if (pollingThread != null) {
                	pollingThread.stopThread();
                }
                pollingThread = new PollingThread(episode);
                pollingThread.start();
                
                // A successful load resets the retry state for the next failure.
                thereWasAnErrorTheFirstTime = false;
             
                
            } catch(IllegalArgumentException iae) {
            	// An IllegalArgumentException is reported at once, without the IOException retry.
            	Zenveria.error("PlayerManager.play: IllegalArgumentException: " + iae + " url=" + (episode == null ? "[null]" : episode.url));
            	onError("Unknown error.");
            	playErrorSound(PLAYER_ERROR_ONLY);
            } catch(IOException ioe) {
            	Zenveria.error("PlayerManager.play: IOException: " + ioe + " url=" + (episode == null ? "[null]" : episode.url));
                // An IOException is retried once after three seconds by calling run() again on
                // this thread, unless the thread was canceled meanwhile. A second failure reports
                // the error, and success clears the flag in the try block.
                if (thereWasAnErrorTheFirstTime) {
                	Zenveria.error("  Second time failed, calling onError");
                	thereWasAnErrorTheFirstTime = false;
                	onError(ioe.getMessage());
                	playErrorSound(PLAYER_ERROR_ONLY);
                } else {
                	thereWasAnErrorTheFirstTime = true;
                	Zenveria.error("  First time failed, trying again.");
	        		try {
	        			// Waits three seconds on this thread. An interrupt only shortens the wait.
	        			Thread.sleep(3000);
	        		} catch(InterruptedException e) {}
                	if (isCanceled) {
                		thereWasAnErrorTheFirstTime = false;
                	} else {
                		run();
                	}
                }
            }
            
            sendBroadcast(Zenveria.INTENT_ONPLAY_END);        
        }
        
        @SuppressWarnings("deprecation")
        private void notifyPlayerStarted() {
            if (pauseAfterInit == false) {
    	        Notification note = new Notification(R.drawable.notification_player, "Playing " + episode.title, System.currentTimeMillis());
    	        Intent intent = IntentHelper.createIntent(PlayerManager.this, EpisodeShowActivity.class, episode.contentSourceSlug, episode.slug, episode.getUser());
    	        // The notification opens EpisodeShowActivity for this episode, with request code 0
    	        // and no flags.
    	        PendingIntent contentIntent = PendingIntent.getActivity(PlayerManager.this, 0, intent, 0);
    	        note.setLatestEventInfo(PlayerManager.this, episode.title, Zenveria.EMAIL_SUBJECT, contentIntent);
    	        // Ongoing and not clearable, so the notification stays until turnOffForeground
    	        // removes it.
    	        note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    	        turnOnForeground(note);
            }
	        Zenveria.INTENT_ONPLAYER_STARTED.putExtra("slug", episode.slug);
	        Zenveria.INTENT_ONPLAYER_STARTED.putExtra("title", episode.title);
	        sendBroadcast(Zenveria.INTENT_ONPLAYER_STARTED);
        }
        
    }
    
    /**
     * {@link com.zenveria.android.ui.MediaController.MediaPlayerControl} implementation.
     */
    public class ZenveriaMediaPlayerControl implements MediaController.MediaPlayerControl {
        public int getBufferPercentage() {
        	int retval = 0;
        	if (isStreaming == false && mediaEntry != null) {
	        	// For a local file, a finished download reports 100. Otherwise the share of bytes
	        	// is used, for example 3000000 of 12000000 bytes gives 25.
	        	if (mediaEntry.getDownloadStatus() == MediaEntry.STATUS_SUCCEEDED)
	        		retval = 100;
	        	else if (mediaEntry.getFileSize() > 0) 
	        		retval = (int)(mediaEntry.getBytesDownloaded() * 100 / mediaEntry.getFileSize());
        	} else {
        		retval = bufferLoadedPercent == 99 /* allow for rounding errors */ ? 100 : bufferLoadedPercent;
        	}
        	return retval;
        }
        public int getCurrentPosition() {
            try {
                if (player != null)
                    return player.getCurrentPosition();
            } catch(IllegalStateException ise) {}
            // Returns 0 when there is no player or it throws.
            return 0;
        }
        public int getDuration() {
            try {
                if (player != null)
                    return player.getDuration();
            } catch(IllegalStateException ise) {}
            return 0;
        }

        public boolean isPlaying() {
            return isPlayerPlaying();
        }

        public void pause() {
            PlayerManager.this.pause();
        }

        public void seekTo(int pos) {
            // Ignored without a player. The service method checks again before seeking.
            if (player != null)
                PlayerManager.this.seekTo(pos);
        }

        public void start() {
            // The controller's play button maps to resume, which keeps an existing player.
            PlayerManager.this.resume();
        }
        
        public String getTitle() {
        	return episode == null ? null : episode.title;
        }
        
        public void showInfo() {
        	sendBroadcast(Zenveria.INTENT_SHOW_INFORMATION_FOR_EPISODE);
        }
        
        @Override
        public boolean isSeeking() {
        	return PlayerManager.this.isSeeking;
        }
    }

    /**
     * Plays the error clip, and for code 1 chains the "trying again" clip from its completion
     * listener. Each clip player releases itself on completion. A failed create or start is caught
     * and logged.
     */
    public void playErrorSound(final int whatToPlay)    //1 = also play "trying again"
    {
		try {
			MediaPlayer player = MediaPlayer.create(this, R.raw.error);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
					switch(whatToPlay) {
						case PLAYER_ERROR_AND_TRYINGAGAIN:
							try {
								MediaPlayer player = MediaPlayer.create(PlayerManager.this, R.raw.tryingagain);
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
									@Override
									public void onCompletion(MediaPlayer mp)
									{
										mp.release();
									}
								});
					
								player.start();
							} catch (Exception ex) {
								Zenveria.error("PlayerManager.playErrorSound (inner):" + ex);
							}
							break;
						case PLAYER_ERROR_ONLY:
						default:
							
					}
				}
			});

			player.start();
		} catch (Exception ex) {
			Zenveria.error("PlayerManager.playErrorSound:" + ex);
		}
	}
    
    public void turnOnForeground(Notification notification) {
		try {
		    // Looks up startForeground by reflection. When that fails, falls back to
		    // Compatibility.setForeground and posts the notification under the same id that
		    // turnOffForeground cancels.
		    Method mSetForeground = Service.class.getMethod("startForeground", int.class, Notification.class);
			mSetForeground.invoke(this, 2349893, notification);
		} catch (Exception ex) {
			// Fallback for platforms without startForeground
			Compatibility.setForeground(this, true);
			Zenveria.notificationManager.notify(2349893, notification);
		}
    }
    
    public void turnOffForeground() {
		try {
		    // stopForeground(true) also removes the notification. The fallback cancels it by the
		    // same id used in turnOnForeground.
		    Method mSetForeground = Service.class.getMethod("stopForeground", boolean.class);
			mSetForeground.invoke(this, true);
		} catch (Exception ex) {
			// Fallback for platforms without stopForeground
			Compatibility.setForeground(this, false);
			Zenveria.notificationManager.cancel(2349893);
		}
    }
    
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    	// Adds nothing to the superclass dump.
    	super.dump(fd, writer, args);
    }
    
	public boolean isPlayerInitialized() {
		// True whenever a player object exists, including a paused or not yet started one.
		return player != null;
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Clears the flag set in seekTo once MediaPlayer finishes the seek.
		isSeeking = false;
	}

}
