/*
 * Shows progress while an episode loads: its title and thumbnail, a cancel button, and buffer and
 * download figures pushed by the log reader. While the dialog is started, a receiver for the log
 * reader's buffer broadcasts is registered on the activity and forwards each broadcast to the
 * activity's handler to update the views. onStop unregisters it, so onStart and onStop must stay
 * paired. Back is ignored and setEpisode makes the dialog non-cancelable, so the cancel button is
 * the way out; it stops the log reader and the player. The episode is saved in instance state and
 * reapplied on restore.
 */
package com.zenveria.android.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.media.LogReaderThread;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.pieces.Episode;

/**
 * Presents available information about data loading
 */
class LoadingDialog extends Dialog implements View.OnClickListener {
	private TextView bufferTV = null;
	private TextView rxBytesTV = null;
	private TextView rxRateTV = null;
	private TextView separatorTV = null;
    private final ZenveriaActivity context;
    private ImageView loadingImage;
    private TextView loadingText;
    private Button cancelBtn;
	private View bufferInfoView;
    private Episode episode;
	private static final String INTENT_KEY_LOADING_EPISODE = "LOADING_EPISODE";
	/**
	 * The intent is final so the posted runnable can read it; posting to the activity's handler
	 * keeps view changes on the activity's thread.
	 */
	private final BroadcastReceiver bufferBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			LoadingDialog.this.context.handler.post(new Runnable() {
				public void run() {
					// status 0 means the log reader succeeded
					int status = intent.getIntExtra(LogReaderThread.EXTRA_STATUS, 1);
					// A missing status extra reads as 1, so it takes the branch that hides every
					// figure.
					if (status == 0) {
						if (bufferInfoView != null) {
							bufferInfoView.setVisibility(View.VISIBLE);
							bufferTV.setText(intent.getStringExtra(LogReaderThread.EXTRA_BUFFER_SIZE_STRING));
							// A missing base count reads as -1; in that case only the separator is
							// hidden, and the rx views keep whatever visibility they had before.
							long rxBase = intent.getLongExtra(LogReaderThread.EXTRA_BASE_RX_BYTES, -1l);
							if (rxBase > -1) {
								rxBytesTV.setVisibility(View.VISIBLE);
								rxBytesTV.setText(intent.getStringExtra(LogReaderThread.EXTRA_RX_BYTES_STRING));
								rxRateTV.setVisibility(View.VISIBLE);
								rxRateTV.setText(intent.getStringExtra(LogReaderThread.EXTRA_RX_RATES_STRING));
								separatorTV.setVisibility(View.VISIBLE);
							}
							else
								separatorTV.setVisibility(View.GONE);
						}
					} else {
						bufferTV.setVisibility(View.GONE);
						rxBytesTV.setVisibility(View.GONE);
						rxRateTV.setVisibility(View.GONE);
						separatorTV.setVisibility(View.GONE);
					}
				}
			});
		}
	};

    public LoadingDialog(ZenveriaActivity context) {
        super(context);
        this.context = context;
        setContentView(R.layout.loading_media);
        setTitle(R.string.loading);

        loadingImage = (ImageView) findViewById(R.id.image);
        cancelBtn = (Button) findViewById(R.id.cancel);
		bufferInfoView = findViewById(R.id.infoContainer);
		bufferTV = (TextView) findViewById(R.id.buffer);
		rxBytesTV = (TextView) findViewById(R.id.rxbytes);
		rxRateTV = (TextView) findViewById(R.id.rxrate);
		separatorTV = (TextView) findViewById(R.id.separator);
		loadingText = (TextView) findViewById(R.id.loadingtext);
    }
    
    @Override
    public void onBackPressed() {
    	// The empty override swallows Back, so it cannot close the dialog.
    	return;
    }
    
    public void setEpisode(Episode episode) {
    	this.episode = episode;
    	
    	// A null episode or null title falls back to the generic loading string.
    	if (episode != null && episode.title != null) {
    		loadingText.setText(episode.title);
    	}
    	else {
    		loadingText.setText(R.string.loading);
    	}
        if (episode != null && episode.imageUrl != null) {
            loadingImage.setVisibility(View.VISIBLE);
            int maxWidthHeight = Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();
            // When fetchDrawableOnThread returns false, the default thumbnail is put in the view
            // straight away.
            if (!Zenveria.getDrawableManager().fetchDrawableOnThread(episode.imageUrl, maxWidthHeight, loadingImage, null, true)) {
            	loadingImage.setImageDrawable(DrawableManager.getDefautThumb());
            }
        } else {
            loadingImage.setVisibility(View.GONE);
        }
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(this);
        
    	// Together with the onBackPressed override, this leaves the cancel button as the only way
    	// to close the dialog from the UI.
    	setCancelable(false);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
            	// Stops the log reader registered under ZenveriaActivity's class name, which ends
            	// the buffer broadcasts this dialog listens to.
            	Zenveria.stopLogReaderThread(ZenveriaActivity.class.getName());

                this.dismiss();
                context.hideMediaControls();
                // The player is cancelled and stopped only when PlayerManager is already
                // initialized, so getPlayerManager is reached only in that case.
                if (Zenveria.isPlayerManagerInitialized()) {
                	PlayerManager playerManager = Zenveria.getPlayerManager();
                    playerManager.cancel();
                    playerManager.stop();
                }
                break;
        }
    }
    
    /**
     * Overridden to add dialog text to instance state bundle
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Episode is Parcelable; a null episode is saved too, and restoring it shows the generic
        // loading text with no image.
        bundle.putParcelable(INTENT_KEY_LOADING_EPISODE, episode);
        return bundle;
    }

    /**
     * Overridden to restore the dialog text
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setEpisode((Episode) savedInstanceState.getParcelable(INTENT_KEY_LOADING_EPISODE));
    }
    
    @Override
    protected void onStart() {
    	super.onStart();	
		// The receiver is registered on the activity and must be matched by the unregister in
		// onStop.
		context.registerReceiver(bufferBroadcastReceiver, new IntentFilter(LogReaderThread.INTENT_BUFFER_NOTIFICATION));

    }
    @Override
    protected void onStop() {
		// This unregisters the receiver that onStart registered, so onStop has to follow a
		// matching onStart.
		context.unregisterReceiver(bufferBroadcastReceiver);
        super.onStop();
    }
}
