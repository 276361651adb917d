package com.zenveria.android.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.User;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The database refresh helper supports downloading the very latest channels, shows and episodes list in the background and related utility functions
 */
public class BackgroundUpdateHelper {

	/** Database freshness interval in milliseconds. */
	private static final int DATABASE_FRESHNESS_INTERVAL = 600000; //10 minutes

	/** variable ensuring we only run one instance of the sync logic below at a time */
	static AtomicBoolean isDeviceSyncRunning = new AtomicBoolean(false);

	/** if set, will cancel the current sync as soon as possible. stopDeviceSync can be called externally to set this. */
	static AtomicBoolean cancelDeviceSync = new AtomicBoolean(false);

	static int fullUpdateCount = 0;

	/** Keeps reference to most recent channel handler - functionality for canceling sync might 
	 * call channel handler's cancel in order to shorten up the work delay we need for sync interruption.
	 */
	ChannelHandler handler;

	/**
	 * Created once per helper and reference counted, so each acquire below is matched by the
	 * release in the finally block.
	 */
	private PowerManager.WakeLock deviceSyncWakelock = null;

	/** This is the container for the bulk of the code to actually iterate through the content sources and do sync. */
	public void doDeviceSync(Context context, NetworkManager networkManager) {

		//ensure no simultaneous runs
		if(isDeviceSyncRunning.compareAndSet(false, true)){
			// One timestamp for the whole run. Every channel sync gets this same value for the
			// database update and cleanup calls, so it is taken before any download starts.
			long now = System.currentTimeMillis();
			Zenveria.getLastDeviceSyncTime();

			try {

				if (deviceSyncWakelock == null) {
					PowerManager pm = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
					deviceSyncWakelock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "DeviceSyncWakeLock" );
					deviceSyncWakelock.setReferenceCounted(true);
				}
				deviceSyncWakelock.acquire();

				// Cleared only after this run has claimed the running flag, so a stop request left
				// over from an earlier run does not abort this one.
				cancelDeviceSync.set(false); //reset this bool                        

				//FIRST SYNC THE USER'S CHANNEL
				ContentSource defaultContentSource = Zenveria.contentSourceManager.getDefaultContentSource();
				int channel = 0;
				User boundUser = defaultContentSource.getActiveUser();

				// Progress total is the bound user's channel if any, plus each content source,
				// plus one slot for popular channels. Example: a user and 3 sources give 1 + 3 + 1
				// = 5. The popular slot is counted even when it is skipped.
				int numChannels = (boundUser == null ? 0 : 1) + Zenveria.contentSourceManager.getContentSourceCount() + 1;

				if(boundUser != null) {
					String title = boundUser.accountName + context.getResources().getString(R.string.home_userschannelssuffix);
					doChannelSync(networkManager, boundUser.accountName, defaultContentSource.slug, now, true, title, numChannels, channel++);
				}

				for(int iContentSource = 0; iContentSource < Zenveria.contentSourceManager.getContentSourceCount(); iContentSource++) {
					ContentSource cs = Zenveria.contentSourceManager.getContentSource(iContentSource);
					if(cs.contentCachingAllowed)
						doChannelSync(networkManager, null, cs.slug, now, true, cs.title, numChannels, channel);
					// Advances even for sources that are not synced, so each source keeps its own
					// position in the progress total.
					channel++;
				}

				//Popular channels should be ignored if 
				// - if this is medialite
				// - the user is not prepared to see popular channels

				if(!Zenveria.isMedialite()) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					boolean updatePopularChannels = sp.getBoolean("pref_key_updatepopularchannels", true);
					if(updatePopularChannels) {
						String title = context.getResources().getString(R.string.home_popularchannels);
						doChannelSync(networkManager, null, "__zenveria__", now, true, title, numChannels, channel++);
					}
				}
				Zenveria.setLastDeviceSyncTime(System.currentTimeMillis());

			} finally {
				isDeviceSyncRunning.set(false);
				if(deviceSyncWakelock != null)
					deviceSyncWakelock.release();
			}
		}

	}


	/**
	 * Loops check the flag between steps, and cancelling the most recent handler cuts short the
	 * request in progress.
	 */
	public void stopDeviceSync() {

		cancelDeviceSync.set(true);
		if(handler != null)
			handler.cancel();

	}

	/**
	 * Syncs one content source tree. It returns early as soon as cancel is set. On a
	 * ConcurrentModificationException it restarts the whole source unless cancel has been set.
	 */
	public void doChannelSync(NetworkManager networkManager, String userAccountName, String contentSourceSlug, long now, boolean loadCategories, String title, int nContentSources, int iContentSourceInSync) {
		if(cancelDeviceSync.get()) 
			return;
		try {

			//database rows without a user are kept under the system context
			String accountName = userAccountName == null ? "app_context_system" : userAccountName;
			// If the token is neither valid nor refreshable, nothing is broadcast or synced for
			// this source.
			if(networkManager.isTokenValid() || networkManager.refreshToken()) {

				Intent intent = new Intent("com.zenveria.android.intent.DoChannelSyncStartingBroadcast");
				intent.putExtra("title", title);						
				intent.putExtra("pvalue", 1);
				intent.putExtra("pchannel", iContentSourceInSync);
				intent.putExtra("pnumchannels", nContentSources);
				Zenveria.getInstance().sendBroadcast(intent);

				handler = new ChannelHandler();
				String sysContentUrl = networkManager.getChannelContentUrl(contentSourceSlug, "__root__", userAccountName);
				handler.getChannelsAndEpisodes(sysContentUrl, "__root__", userAccountName, contentSourceSlug);

				if(cancelDeviceSync.get()) 
					return;

				ArrayList<Channel> level1Channels = handler.getChannels();		

				if(level1Channels != null) {

					Zenveria.INTENT_DO_CHANNEL_SYNC_PROGRESS.putExtra("pvalue", 1);
					Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_DO_CHANNEL_SYNC_PROGRESS);

					int c = level1Channels.size();
					for(int i = 0 ; i < c && !cancelDeviceSync.get() ; i++) {
						Channel channel = level1Channels.get(i);
						loadChannelContentRecursively(networkManager, contentSourceSlug, channel.slug, userAccountName);
						// Sent after channel i finishes, so with c = 4 the values are 0, 25, 50
						// and 75; 100 is sent only once cleanup is done.
						Zenveria.INTENT_DO_CHANNEL_SYNC_PROGRESS.putExtra("pvalue", (int)(100.0f * i / c));
						Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_DO_CHANNEL_SYNC_PROGRESS);

						//pause briefly while the screen is on
						if(Zenveria.isScreenOn) {
							try {
								// A 250 ms pause, taken only while the screen is on. An interrupt
								// ends this source without cleanup or autodownloads.
								Thread.sleep(250);
							}
							catch (InterruptedException e) {
								return;
							}
						}

					}

					if(cancelDeviceSync.get()) 
						return;

					//keep the rows of the episode currently loaded in the player
					Episode loadedEpisode = null;
					if(Zenveria.isPlayerManagerInitialized()) 
						loadedEpisode = Zenveria.getPlayerManager().getLoadedEpisode();

					if(loadedEpisode != null) 
						Zenveria.databaseManager.updateCSEUpdateTime(loadedEpisode.slug, loadedEpisode.contentSourceSlug, accountName, now, true);

					// Reached only when every top-level channel finished without a cancel, so a
					// partial sync never triggers this cleanup.
					Zenveria.databaseManager.deleteOldChannelsShowsEpisodes(accountName, contentSourceSlug, now, loadedEpisode == null ? null : loadedEpisode.slug);

					Zenveria.INTENT_DO_CHANNEL_SYNC_PROGRESS.putExtra("pvalue", 100);
					Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_DO_CHANNEL_SYNC_PROGRESS);
					Zenveria.getInstance().sendBroadcast(Zenveria.INTENT_DO_CHANNEL_SYNC_ENDING);

					if(cancelDeviceSync.get()) 
						return;
					
					// Runs after the ending broadcast, and is skipped if a cancel arrived during
					// cleanup.
					networkManager.checkAutodownloadsSync(contentSourceSlug, accountName);

				}

			}

		} catch(ConcurrentModificationException cme) {
			if(!cancelDeviceSync.get())
				doChannelSync(networkManager, userAccountName, contentSourceSlug, now, loadCategories, title, nContentSources, iContentSourceInSync);
		}

	}


	/**
	 * Depth first. Each level replaces handler, so stopDeviceSync cancels the request that is
	 * currently running.
	 */
	private void loadChannelContentRecursively(NetworkManager networkManager, String contentSourceSlug, String channelSlug, String onBehalfOfUserSlug) {
		handler = new ChannelHandler();
		String sysContentUrl = networkManager.getChannelContentUrl(contentSourceSlug, channelSlug, onBehalfOfUserSlug);
		handler.getChannelsAndEpisodes(sysContentUrl, channelSlug, onBehalfOfUserSlug, contentSourceSlug);
		if(cancelDeviceSync.get())
			return;

		ArrayList<Channel> channels = handler.getChannels();
		if(channels != null) {
			int c = channels.size();
			for(int i=0; i < c && !cancelDeviceSync.get() ; i++) {
				Channel channel = channels.get(i);
				loadChannelContentRecursively(networkManager, contentSourceSlug, channel.slug, onBehalfOfUserSlug);                    
			}
		}
	}
}
