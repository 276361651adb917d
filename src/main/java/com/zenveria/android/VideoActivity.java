/*
 * Plays one episode full screen and reports playback progress for it. onCreate reads slug, source,
 * url, user and episode from the saved state or the launch extras, looks up the episode's media
 * entry, and wires a VideoController and listeners onto the shared static CustomVideoView. A
 * downloaded file with no given URL is played at once; otherwise LoadingTask resolves a URL in the
 * background and calls seekAndStart when it is done. While the video plays, PollingThread copies
 * position and duration into the media entry each second, and every 30 seconds it posts a
 * "playing" action and saves the entry; commitMediaEntry persists the bookmark on pause,
 * completion and error. The exit broadcast, the back key, the error dialogs and the next/previous
 * buttons all leave through finishPlayback, which clears the now-playing episode before finishing.
 */
package com.zenveria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.receiver.MediaButtonIntentReceiver;
import com.zenveria.android.ui.CustomVideoView;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.utils.CustomThread;

import java.io.IOException;
import java.util.TimerTask;

public class VideoActivity
extends Activity
implements MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnPreparedListener,
View.OnClickListener
{
    private static final boolean LOG = false;
    /**
     * Key under which this activity starts and stops the shared log reader thread. It must match
     * in seekAndStart, onCancel, onPause, onPrepared and dismissDialogs so that each start is
     * paired with a stop.
     */
    private static final String LOG_READER_RUNNER_KEY = "com.zenveria.android.VideoActivity";

    /**
     * Bundle key for whether the video was paused. onSaveInstanceState writes it and onCreate
     * reads it back, so a recreated activity keeps its paused state.
     */
    private static final String EXTRA_EPISODE_PAUSED = "EXTRA_EPISODE_PAUSED";
    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_LOADING = 2;
    private static final int DIALOG_CANT_PLAY_VIDEO = 3;

    public static final int RESULT_PLAY = 1;
    /**
     * Static, so PollingThread reads it from its own thread through the outer class. Each onCreate
     * replaces it with the view of the newest instance.
     */
    public static CustomVideoView videoView;

    private String slug;
    private Episode episode;
    private String url;
    private String user;
    private String source;
    private MediaEntry mediaEntry;
    private VideoController controller;
    /**
     * Guards onCompletion against re-entry while a completion is being handled.
     */
    private boolean inCompletionRestart;
    private PollingThread pollingThread;
    private Handler handler;
    /**
     * Set by onError and not cleared in this class. While true, commitMediaEntry posts no stop/end
     * action and never deletes the media file.
     */
    private boolean isError;
    /**
     * Chooses the wording of the error dialog and whether the streaming indicator in the loading
     * dialog is visible.
     */
    private boolean isStreaming;
    private View streamingV;
    /**
     * Set in onPause. seekAndStart uses it to show the loading dialog again when playback is
     * restarted after a pause.
     */
    private boolean wasActivityPaused;
    private TextView bufferTV, rxBytesTV, rxRateTV, separatorTV;
    private View bufferInfoView;
    private String loadingPrefix;
    /**
     * Becomes true once seekAndStart has run. Media button presses before that are ignored.
     */
    private boolean wasInitialized;
    private boolean episodePaused;
    private LoadingTask loadingTask;
    /**
     * True while LoadingTask is pending. During that time onResume skips seekAndStart, because
     * onPostExecute calls it once the URL is known.
     */
    private boolean usingAsyncLoading;
    private MediaButtonIntentReceiver mediaButtonIntentReceiver;
    /**
     * Read from the "PAUSE_AFTER_INIT" extra. In seekAndStart it only stops the automatic start;
     * unlike episodePaused, it does not call pause.
     */
    private boolean pauseAfterInit;

    /**
     * Sets field defaults. The handler is created on the thread that constructs the activity, so
     * runnables posted by bufferBroadcastReceiver run on that thread's looper.
     */
    public VideoActivity()
    {
        slug = null;
        episode = null;
        user = "app_context_system";
        source = "__zenveria__";
        mediaEntry = null;
        controller = null;
        inCompletionRestart = false;
        pollingThread = null;
        handler = new Handler();
        isError = false;
        isStreaming = false;
        streamingV = null;
        wasActivityPaused = false;
        bufferTV = null;
        rxBytesTV = null;
        rxRateTV = null;
        separatorTV = null;
        loadingPrefix = null;
        wasInitialized = false;
        episodePaused = false;
    }

    /**
     * Ends playback when the application-wide exit intent is broadcast.
     */
    protected BroadcastReceiver onExit = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finishPlayback();
        }
    };

    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        wasActivityPaused = false;
        mediaButtonIntentReceiver = new MediaButtonIntentReceiver(this);

        Tracer tracer = Tracer.getTracer("VideoActivity.onCreate()");
        log("onCreate()");

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why the title and
        // fullscreen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.video);

        setTitle("Video player");

        tracer.addPoint("P1");

        Bundle bundleToUse;

        // Saved state takes precedence over the launch intent, so a recreated activity restores
        // the episode, URL and paused flag it had saved.
        if (savedInstanceState != null)
        {
            bundleToUse = savedInstanceState;
        }
        else
        {
            bundleToUse = getIntent().getExtras();
        }

        if (bundleToUse != null)
        {
            slug = bundleToUse.getString("slug");
            source = bundleToUse.getString("contentsource");
            url = bundleToUse.getString("url");
            user = bundleToUse.getString("user");

            // The saved or passed user may be missing; the constructor's default is restored so
            // the database lookup and posted actions always carry a user.
            if (user == null)
            {
                user = "app_context_system";
            }

            tracer.addPoint("P1a");

            // A failure to unparcel the episode is swallowed; episode stays null and is then
            // looked up in the database by source, slug and user.
            try {
                episode = (Episode)bundleToUse.getParcelable("episode");
            }
            catch(Exception ex) {
                // do nothing
            }

            tracer.addPoint("P1b");

            if (episode == null)
            {
                episode = Zenveria.databaseManager.getEpisode(
                        source,
                        slug,
                        user);
            }
            episodePaused = bundleToUse.getBoolean(EXTRA_EPISODE_PAUSED, false);
            pauseAfterInit = bundleToUse.getBoolean("PAUSE_AFTER_INIT", false);
        }

        tracer.addPoint("P2");

        // Stops whatever the shared player manager is playing before this activity takes over
        // playback.
        if (Zenveria.isPlayerManagerInitialized())
        {
            Zenveria.getPlayerManager().stop();
        }

        loadingPrefix = getString(R.string.loading_prefix);
        // The loading dialog stays up until onPrepared, onCancel or onPause removes it.
        showDialogSafe(DIALOG_LOADING);

        videoView = (CustomVideoView)findViewById(R.id.video);

        tracer.addPoint("P2a");

        mediaEntry = MediaManager.getEpisodeMediaEntry(
                episode,
                true);

        tracer.addPoint("P2b");
        
        // Marks this episode as now playing; finishPlayback resets it to null.
        Zenveria.getPlayerManager().setNowPlaying(episode);

        initController();
        videoView.setVideoViewListener(new VideoListener());

        registerReceiver(onExit, new IntentFilter("com.zenveria.android.intent.Exit"));

        // Runs before any seek, so a fully watched episode starts from 0 rather than from its old
        // bookmark.
        tuneBookmark();

        // A local file is set synchronously and usingAsyncLoading stays false, so onResume calls
        // seekAndStart. A passed URL or an entry that is not downloaded goes through LoadingTask.
        // For example, url null and downloaded gives local playback, while url null and not
        // downloaded gives streaming with isStreaming true.
        if (url == null && mediaEntry.isDownloaded())
        {
            videoView.setVideoFile(mediaEntry.getFile());
        }
        else
        {
            isStreaming = !mediaEntry.isDownloaded();

            usingAsyncLoading = true;
            loadingTask = new LoadingTask();
            loadingTask.execute();
        }

        tracer.logTrace();
    }

    /** Starts from the beginning when the episode has been fully experienced. */
    private void tuneBookmark()
    {
        // Only the full experienced status resets the bookmark to 0; a partly watched episode
        // keeps its position.
        if (mediaEntry.getExperiencedStatus() == MediaEntry.EXPERIENCED_STATUS_FULL)
            mediaEntry.setBookmark(0);
    }

    private void initController()
    {
        controller = new VideoController(
                this,
                (FrameLayout)findViewById(R.id.media_controll_holder));

        // Neighbours are resolved once here; the listeners below capture them in final locals.
        final Episode nextEp = PlayerManager.getNextEpisode(episode, false);
        final Episode prevEp = PlayerManager.getPrevEpisode(episode);

        // No next listener is installed when there is no next episode. The previous button goes to
        // the previous episode only within the first 10000 ms of the bookmark. For example, a
        // bookmark of 4000 with a previous episode plays that episode, while a bookmark of 25000
        // seeks to 0. The bookmark is the one PollingThread updates each second.
        controller.setPrevNextListeners(
                nextEp != null ? new View.OnClickListener() {
                    public void onClick(View v) {
                        play(nextEp);
                    }
                } : null,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mediaEntry.getBookmark() <= 10000 && prevEp != null)
                            play(prevEp);
                        else
                            videoView.seekTo(0);
                    }
                }
                );
        // This activity handles completion, error and prepared events itself through the listener
        // methods below.
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
    }

    @Override
    protected void onResume()
    {
        log("onResume()");
        super.onResume();

        Zenveria.setVisibleActivity(this, true);

        // The buffer receiver and the media button receiver are registered here and unregistered
        // in onPause, so they only act while the activity is in the foreground.
        registerReceiver(
                bufferBroadcastReceiver,
                new IntentFilter("com.zenveria.android.media.LogReaderThread.INTENT_BUFFER_NOTIFICATION"));

        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // A high filter priority lets this receiver get the ordered media button broadcast ahead
        // of lower priority receivers.
        mediaFilter.setPriority(60000);
        registerReceiver(mediaButtonIntentReceiver, mediaFilter);

        // While LoadingTask runs, seekAndStart is deferred to its onPostExecute.
        if (!usingAsyncLoading)
            seekAndStart();
    }

    private void seekAndStart()
    {
        if (wasActivityPaused)
        {
            showDialogSafe(DIALOG_LOADING);
        }

        // The log reader's buffer broadcasts feed bufferBroadcastReceiver, which fills the loading
        // dialog until onPrepared stops the reader.
        Zenveria.startLogReaderThread(LOG_READER_RUNNER_KEY);

        log("onResume() VideoActivity.onCreate: seek to bookmark " + mediaEntry.getBookmark());
        videoView.seekTo(mediaEntry.getBookmark());
        videoView.requestFocus();

        // There are three cases. With neither flag set, playback starts. If episodePaused is set,
        // pause is called. If only pauseAfterInit is set, neither start nor pause is called.
        if (!episodePaused && !pauseAfterInit)
            videoView.start();

        else if(episodePaused)
        {
            try
            {
                videoView.pause(); 
            }
            catch(Exception ex) {ex.printStackTrace();}
        }

        wasInitialized = true;

        // The saved bookmark is applied a second time after the start or pause call.
        videoView.seekTo(mediaEntry.getBookmark());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Captured before videoView.pause() below, because after that call isPlaying would always
        // report false.
        episodePaused = !videoView.isPlaying();
        unregisterReceiver(mediaButtonIntentReceiver);
        unregisterReceiver(bufferBroadcastReceiver);
        // The loading task is cancelled only when the activity is finishing; otherwise onDestroy
        // cancels it.
        if (isFinishing() && loadingTask != null)
            loadingTask.cancel(true);

        if (pollingThread != null)
        {
            pollingThread.stopThread();
            pollingThread = null;
        }

        Zenveria.stopLogReaderThread(LOG_READER_RUNNER_KEY);

        videoView.pause();

        // A commit with isUserAction true posts a "stop" action and never deletes the media file.
        commitMediaEntry(true);
        dismissDialogs();

        wasActivityPaused = true;

        Zenveria.setVisibleActivity(
                this,
                false);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(onExit);
        if (loadingTask != null)
            loadingTask.cancel(true);
        super.onDestroy();
    }

    @Override protected void onStart() {
        log("onStart()");
        super.onStart();
        FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
    }

    /**
     * Stopping playback and finishing here means the activity never outlives being hidden, so
     * onStop ends every session.
     */
    @Override protected void onStop() {
        super.onStop();
        if(videoView != null)
            videoView.stopPlayback();
        FlurryAgent.onEndSession(this);
        finish();
    }

    /**
     * Each id is built once and cached until removeDialog drops it. _dismissDialog uses
     * removeDialog, so the loading dialog is rebuilt on its next show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id) {
        case DIALOG_ERROR:

            // With debug info on, the current URL is copied to the clipboard when the error dialog
            // is built.
            if(Zenveria.isDebugInfoEnabled)
            {
                ClipboardManager mgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                mgr.setText(url);
                Toast.makeText(this, "URL copied to clipboard.", Toast.LENGTH_LONG).show();
            }

            StringBuilder sb = new StringBuilder(150);

            if(isStreaming)
            {
                sb.append("Sorry, we can not continue streaming this video. You may see better results by downloading the video first.");
            }
            else
            {
                sb.append("Sorry, this video can not be played by Android.");
            }

            // Both the Ok button and cancelling the dialog end playback, so the error dialog never
            // leaves the player running.
            dialog = new AlertDialog.Builder(this)
            .setTitle("Can not play video")
            .setMessage(sb.toString())
            .setIcon(R.drawable.icon)
            .setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            finishPlayback();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            finishPlayback();
                        }
                    }).create();
            break;
        case DIALOG_CANT_PLAY_VIDEO:

            dialog = new AlertDialog.Builder(this)
            .setMessage("We couldn't find this video to play. The publisher may have removed it.")
            .setIcon(R.drawable.icon)
            .setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            dialog.dismiss();
                            finishPlayback();
                        }
                    }).create();
            break;
            
        // The cancel button is routed through onClick and the back-key cancel through the
        // listener; both end in onCancel.
        case DIALOG_LOADING:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.loading_media);
            dialog.setTitle(R.string.loading);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    VideoActivity.this.onCancel();
                }
            });

            Button cancelBtn = (Button)dialog.findViewById(R.id.cancel);
            cancelBtn.setOnClickListener(this);

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every show, so the title, image and buffer field references are refreshed each time
     * the loading dialog appears.
     */
    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case DIALOG_LOADING:

            dialog.setTitle(R.string.loading);

            TextView loadingText = (TextView)dialog.findViewById(R.id.loadingtext);
            ImageView loadingImage = (ImageView)dialog.findViewById(R.id.image);

            if (episode != null)
            {
                StringBuilder loading = new StringBuilder(100);
                loading.append(loadingPrefix).append(" '").append(episode.title).append('\'');
                loadingText.setText(loading.toString());

                int maxWidthHeight = Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();

                // When fetchDrawableOnThread returns false, the default thumbnail is shown in
                // place of the episode image.
                if (!Zenveria.getDrawableManager()
                        .fetchDrawableOnThread(
                                episode.imageUrl,
                                maxWidthHeight,
                                loadingImage,
                                null,
                                false))
                {
                    loadingImage.setImageDrawable(DrawableManager.getDefautThumb());
                }
            }
            else
            {
                loadingText.setText(R.string.loading);
                loadingImage.setImageDrawable(DrawableManager.getDefautThumb());
            }

            // These views stay null until the loading dialog has been prepared at least once. On
            // status 0, bufferBroadcastReceiver checks bufferInfoView before touching them.
            bufferInfoView = dialog.findViewById(R.id.infoContainer);

            bufferTV    = (TextView)dialog.findViewById(R.id.buffer);
            rxBytesTV   = (TextView)dialog.findViewById(R.id.rxbytes);
            rxRateTV    = (TextView)dialog.findViewById(R.id.rxrate);
            separatorTV = (TextView)dialog.findViewById(R.id.separator);
            streamingV  = dialog.findViewById(R.id.streaming);

            // The streaming indicator shows only for remote playback.
            streamingV.setVisibility(isStreaming ? View.VISIBLE : View.GONE);

            if(Zenveria.isDebugInfoEnabled)
            {
                ImageButton infoBtn = (ImageButton)dialog.findViewById(R.id.info);
                infoBtn.setVisibility(View.VISIBLE);
                infoBtn.setOnClickListener(this);
            }

            break;
        }
    }

    /**
     * Handles the cancel button of the loading dialog and the info button, which is only made
     * visible when debug info is on.
     */
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.cancel:
            onCancel();
            break;

        case R.id.info:
            StringBuilder str = new StringBuilder(100);
            str.append("Title: ").append(episode.title).append('\n');
            str.append("URL: ").append(url);
            new AlertDialog.Builder(this)
            .setMessage(str.toString())
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).show();
            break;
        }
    }

    /**
     * Removes the loading dialog, stops the log reader and playback, then finishes, in that order.
     */
    void onCancel() {
        _dismissDialog(DIALOG_LOADING);
        Zenveria.stopLogReaderThread(LOG_READER_RUNNER_KEY);
        videoView.stopPlayback();
        finishPlayback();
    }

    /**
     * Together with the bundle keys read in onCreate, this lets a recreated activity reopen the
     * same episode.
     */
    @Override
    protected void onSaveInstanceState(
            Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (slug != null)
        {
            outState.putString(
                    "slug",
                    slug);
        }

        if (url != null)
        {
            outState.putString(
                    "url",
                    url);
        }

        outState.putString(
                "contentsource",
                source);

        outState.putString(
                "user",
                user);

        outState.putParcelable(
                "episode",
                episode);

        // Recomputed here because state may be saved without onPause having run first.
        episodePaused = !videoView.isPlaying();
        outState.putBoolean(
                EXTRA_EPISODE_PAUSED,
                episodePaused);
    }

    /**
     * Stops polling so the bookmark no longer changes, then commits with isUserAction false, which
     * posts "end". The episode counts as finished only when the bookmark is at or beyond duration
     * minus BOOKMARK_NEAR_END_TIME. For example, with duration 600000 and bookmark 598000, the
     * check passes whenever that constant is at least 2000. Otherwise the activity stays open.
     */
    public void onCompletion(
            MediaPlayer mp)
    {
        if (!inCompletionRestart)
        {
            inCompletionRestart = true;

            if (pollingThread != null)
            {
                pollingThread.stopThread();
                pollingThread = null;
            }

            commitMediaEntry(false);

            // This is the value PollingThread last stored, so it can lag the real position by up
            // to about a second.
            int currentPosition = mediaEntry.getBookmark();

            if (currentPosition >= mediaEntry.getDuration() - MediaEntry.BOOKMARK_NEAR_END_TIME)
            {
                Zenveria.getPlayerManager().playbackFinished(episode);
                finishPlayback();
            }

            inCompletionRestart = false;
        }
    }

    /**
     * Shows a dialog, logging the error instead of throwing
     * if it cannot be shown.
     *
     * @param dialogID The dialog to show
     */
    protected void showDialogSafe(int dialogID)
    {
        try
        {
            showDialog(dialogID);
        }
        catch(Exception ex)
        {
            Zenveria.error(this + " safeShowDialog(" + dialogID + "):" + ex);
            ex.printStackTrace();
        }
    }

    /**
     * isError is set before the commit, so no stop or end action is posted and no file is deleted.
     * Returning true tells MediaPlayer the error is handled, which keeps it from calling
     * onCompletion. The "error" action reports position and duration as 0.
     */
    public boolean onError(
            MediaPlayer mp,
            int what,
            int extra)
    {
        isError = true;
        showDialogSafe(DIALOG_ERROR);

        if (pollingThread != null)
        {
            pollingThread.stopThread();
            pollingThread = null;
        }

        commitMediaEntry(false);

        postPlaybackAction(slug, "error", url, 0, 0);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bProcessed = false;
        // Only the first, non-repeated back press finishes playback; every other key goes to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            finishPlayback();
            bProcessed = true;
        }
        if (!bProcessed)
        {
            bProcessed = super.onKeyDown(keyCode, event);
        }
        return bProcessed;
    }

    /**
     * The action is posted on the shared network timer 100 ms later, off the UI thread. The
     * timestamp is taken in UTC as RFC 3339 when the task runs. user and source are read from the
     * fields at that moment, while the other values are fixed by the final parameters.
     */
    private void postPlaybackAction(
            final String slug,
            final String action,
            final String url,
            final int position,
            final int duration)
    {
        Zenveria.networkTimer.schedule(
                new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Time time = new Time("UTC");
                        time.setToNow();
                        String timeStr = time.format3339(false);

                        Zenveria.getNetworkManager().postAction(
                                slug,
                                user,
                                source,
                                "video",
                                action,
                                url,
                                position,
                                duration,
                                timeStr);

                    }
                },
                100);
    }

    /**
     * Once the media is ready, the loading dialog and log reader are no longer needed. Any earlier
     * polling thread is stopped and replaced, so only one polls at a time.
     */
    public void onPrepared(
            MediaPlayer mp)
    {
        _dismissDialog(DIALOG_LOADING);
        Zenveria.stopLogReaderThread(LOG_READER_RUNNER_KEY);

        if (pollingThread != null)
        {
            pollingThread.stopThread();
        }

        // Reports under the episode's own slug rather than the slug field.
        pollingThread = new PollingThread(episode.slug);
        pollingThread.start();
    }

    /**
     * Uses removeDialog, so the cached dialog is dropped and onCreateDialog builds a fresh one
     * next time.
     */
    protected void _dismissDialog(int dialog)
    {
        try
        {
            removeDialog(dialog);
        }
        catch(IllegalArgumentException ex)
        {
            // thrown for a dialog that has not been
            // previously shown, so it can be ignored.
        }
    }

    private void log(String message)
    {
        Log.w("Zenveria", message);
    }

    private void commitMediaEntry(
            boolean isUserAction)
    {
        if (mediaEntry != null)
        {
            try
            {
                int bookmarkInMS = mediaEntry.getBookmark();
                int durationInMS = mediaEntry.getDuration();
                // isComplete is only used in the log line below.
                boolean isComplete = bookmarkInMS >= durationInMS;

                log("onPause() VideoActivity.commitMediaEntry: bookmarkInMS="
                        + bookmarkInMS
                        + " durationInMS="
                        + durationInMS
                        + " isComplete="
                        + isComplete);

                if (!isError)
                {
                    String slug = mediaEntry.slug;
                    String url = mediaEntry.url;

                    // When isUserAction is true (from onPause) the action is "stop"; when it is
                    // false (from onCompletion) it is "end".
                    postPlaybackAction(
                            slug,
                            isUserAction ? "stop" : "end",
                            url,
                            bookmarkInMS,
                            durationInMS);
                }
            }
            catch(IllegalStateException ex)
            {
                // The failure is logged and the entry is still saved below.
                Zenveria.error("PlayerManager.stop: error on setting bookmark: " + ex);
            }

            // The entry is saved whether or not the action was posted.
            mediaEntry.saveToDatabase();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference default is "7". The file is deleted only on commits with isUserAction
            // false, which come from onCompletion and onError, and only when playback has not
            // failed and reached the last 5000 ms, which onCompletion counts as finished.
            String deleteMediaAfter = prefs.getString( "pref_key_autodelete", "7");
            boolean shouldDleteMedia = PreferencesActivity.shouldDeleteOnCompletion(deleteMediaAfter);
            if ( shouldDleteMedia && !isUserAction && !isError
                    && mediaEntry.getBookmark() >= mediaEntry.getDuration() - MediaEntry.BOOKMARK_NEAR_END_TIME)
                mediaEntry.deleteFile();
        }
    }

    /**
     * Unlike _dismissDialog, this keeps the cached dialog instances. The IllegalArgumentException
     * raised for a dialog that was never shown is ignored.
     */
    private void dismissDialogs()
    {
        try
        {
            dismissDialog(DIALOG_ERROR);
        }
        catch(IllegalArgumentException ex)
        {}

        try
        {
            dismissDialog(DIALOG_LOADING);
            // Reached only when the loading dialog was dismissed without an exception.
            Zenveria.stopLogReaderThread(LOG_READER_RUNNER_KEY);
        }
        catch(IllegalArgumentException ex)
        {}
    }

    /**
     * The root activity starts the chosen episode, then this player closes.
     */
    public void play(Episode ep)
    {
        Zenveria.getRootActivity().play(ep);
        finishPlayback();
    }

    /**
     * Clearing the now-playing episode first leaves the player manager with no stale episode once
     * the activity is gone.
     */
    public void finishPlayback()
    {
        Zenveria.getPlayerManager().setNowPlaying(null);
        finish();
    }

    /**
     * Runs off the UI thread from onPrepared until it is stopped or the activity finishes. It
     * writes the bookmark and duration into the shared mediaEntry.
     */
    private class PollingThread
    extends CustomThread
    {
        private String slug;

        public PollingThread(String slug)
        {
            super("PollingThread");
            this.slug = slug;
        }

        @Override
        protected void perform()
        throws InterruptedException
        {
            // Posts a "play" action with the position at the moment polling starts.
            int bookmark = videoView.getCurrentPosition();
            int duration = videoView.getDuration();

            Time time = new Time("UTC");
            time.setToNow();

            postPlaybackAction(
                    slug,
                    "play",
                    url,
                    bookmark,
                    duration);

            long timestamp = System.currentTimeMillis();

            // The loop runs while isRun stays true and the activity is not finishing.
            isRun = true;

            while (isRun && !VideoActivity.this.isFinishing())
            {
                if (videoView != null)
                {
                    bookmark = videoView.getCurrentPosition();
                    duration = videoView.getDuration();

                    // A position of 0 is never written, so a player that has not advanced yet does
                    // not overwrite the stored bookmark.
                    if (bookmark > 0)
                    {
                        mediaEntry.setDuration(duration);
                        mediaEntry.setBookmark(bookmark);
                    }

                    // This block runs once more than 30000 ms have passed since the last report.
                    // For example, with a report at t=0 and a 1000 ms wait per pass, the next
                    // report comes at about t=31000.
                    if (System.currentTimeMillis() - timestamp > 30000)
                    {
                        timestamp = System.currentTimeMillis();
                        time.setToNow();

                        postPlaybackAction(
                                slug,
                                "playing",
                                mediaEntry.url,
                                bookmark,
                                duration);

                        mediaEntry.saveToDatabase();
                    }

                    waitFor(1000);
                }
            }
        }
    }

    /**
     * Shows the buffering statistics broadcast by the log reader
     * in the loading dialog.
     */
    private final BroadcastReceiver bufferBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(
                final Context context,
                final Intent    intent)
        {
            handler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            // A missing status reads as 1, which hides the buffer fields; only
                            // status 0 shows them.
                            int status = intent.getIntExtra(
                                    "com.zenveria.android.media.LogReaderThread.EXTRA_STATUS",
                                    1);

                            if (status == 0)
                            {
                                if(bufferInfoView != null)
                                {
                                    bufferInfoView.setVisibility(View.VISIBLE);

                                    bufferTV.setText(intent.getStringExtra( "com.zenveria.android.media.LogReaderThread.EXTRA_BUFFER_SIZE_STRING" ));

                                    // A base byte count above -1 means transfer figures are
                                    // present, so the byte and rate fields are shown. Otherwise
                                    // only the buffer size stays visible.
                                    if( intent.getLongExtra( "com.zenveria.android.media.LogReaderThread.EXTRA_BASE_RX_BYTES", -1 ) > -1 )
                                    {
                                        rxBytesTV.setVisibility(View.VISIBLE);
                                        rxBytesTV.setText(intent.getStringExtra( "com.zenveria.android.media.LogReaderThread.EXTRA_RX_BYTES_STRING" ));

                                        rxRateTV.setVisibility(View.VISIBLE);
                                        rxRateTV.setText(intent.getStringExtra( "com.zenveria.android.media.LogReaderThread.EXTRA_RX_RATES_STRING" ));

                                        separatorTV.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        separatorTV.setVisibility(View.GONE);
                                    }
                                }
                            }
                            else
                            {
                                bufferTV.setVisibility(View.GONE);
                                rxBytesTV.setVisibility(View.GONE);
                                rxRateTV.setVisibility(View.GONE);
                                separatorTV.setVisibility(View.GONE);
                            }
                        }
                    });

        }
    };

    /**
     * doInBackground uses the episode's best URL when none was passed and replaces it with the URL
     * reached after following redirects. An IOException sets the URL to null, which onPostExecute
     * reports with the can't-play dialog.
     */
    class LoadingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            if (url == null)
                url = episode.getBestUrl(false);

            try {
                url = Zenveria.getNetworkManager().followUrlRedirects(url);

            } catch (IOException e) {
                url = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void pVoid) {
            super.onPostExecute(pVoid);
            // An empty string is handled the same as null.
            if (TextUtils.isEmpty(url))
                showDialog( DIALOG_CANT_PLAY_VIDEO );
            else {
                videoView.setVideoPath(url);
                // Any URL that resolves is treated as streaming, even one given for a downloaded
                // entry.
                isStreaming = true;
            }

            seekAndStart();
            // Cleared after seekAndStart, so later onResume calls start playback themselves.
            usingAsyncLoading = false;
        }
    }

    /**
     * The started flag keeps one "play" action per run of playback. onStart posts only on the
     * first start after a pause, onSeek reports only while started, and onPause resets the flag.
     */
    private class VideoListener
            implements CustomVideoView.VideoViewListener
    {
        boolean started = false;

        @Override
        public void onPause(CustomVideoView customVideoView) {
            started = false;
            postPlaybackAction(
                    slug,
                    "stop",
                    url,
                    videoView.getCurrentPosition(),
                    videoView.getDuration());
        }

        @Override
        public void onSeek(
                CustomVideoView view, int oldPosition, int newPosition) {
            // A backward seek posts "seekstart" and a forward one "seekend". For example, a seek
            // from 60000 to 30000 posts "seekstart" at 30000, and seeks to the same position are
            // ignored.
            if (started && oldPosition != newPosition)
                postPlaybackAction(
                        slug,
                        oldPosition > newPosition ? "seekstart" : "seekend",
                        url,
                        newPosition,
                        videoView.getDuration());
        }

        @Override
        public void onStart(CustomVideoView customVideoView) {
            if (!started) {
                started = true;
                postPlaybackAction(
                        slug,
                        "play",
                        url,
                        videoView.getCurrentPosition(),
                        videoView.getDuration());
            }
        }
    }

    /**
     * Toggles between play and pause, but only after seekAndStart has set up playback.
     */
    public void onMediaButtonPlayPause() {
        if (wasInitialized)
        {
            if (videoView.isPlaying())
                videoView.pause();
            else
                videoView.start();
        }
    }
}
