/*
 * Runs one device sync per request while keeping the user informed through a single ongoing
 * notification. doWakefulWork registers four broadcast receivers, posts the notification, moves
 * the service to the foreground and holds a wifi lock while the network manager's doDeviceSync
 * runs, then undoes each of these in a finally block. While the sync runs, the receivers share the
 * note and noteText fields with it. Two receivers redraw the text and progress bar, and the other
 * two swap in a "stopping" notification and ask the network manager to stop. Foreground start and
 * stop are looked up by reflection, with a fallback to Compatibility.setForeground plus posting or
 * cancelling the notification directly.
 */
package com.zenveria.android.network;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.SplashActivity;
import com.zenveria.android.syssvc.WakefulIntentService2;
import com.zenveria.android.utils.Compatibility;

import java.lang.reflect.Method;

/**
 * A service that runs the device sync in the foreground, holding a wifi lock
 * and showing its progress in an ongoing notification.
 */
public class DeviceSyncService2 extends WakefulIntentService2 {
	/**
	 * Gates every debug log line in this class; it is only set here, so logging stays off.
	 */
	private boolean LOG = false;

	/**
	 * Rebuilt at the start of each sync; the receivers later swap its contentView or replace the
	 * whole object, then repost it under NOTIFICATION_ID.
	 */
	private Notification note;

	/** The text last set on the notification, which each progress update shows again. */
	private String noteText;
	
    public DeviceSyncService2() {
        super("DeviceSyncService2");        
    }
    
    /**
     * Used for startForeground, notify and cancel alike, so each update replaces the one
     * notification instead of adding another.
     */
    static final private int NOTIFICATION_ID = 2349884;
    /**
     * Tag that identifies this service's wifi lock.
     */
    private static final String WIFI_LOCK_TAG="com.zenveria.android.network.DeviceSyncService.WIFILOCK";
    /**
     * A plain instance field, so the duplicate-request check only covers requests handled by this
     * service instance.
     */
    private boolean alreadyRunning = false;

    @Override
    protected void doWakefulWork(Intent intent) {

        // A request that arrives while a sync is still in progress is dropped rather than starting
        // a second sync. The flag is cleared once the sync ends, even if it throws.
        if(alreadyRunning){
            if(LOG) Zenveria.log("DeviceSyncService2.onHandleIntent: already running. discard");
            return;
        }

        alreadyRunning = true;

		if(LOG) Zenveria.log("DeviceSyncService2.onHandleIntent: starting device sync");
        // These receivers stay registered for exactly one sync and are unregistered once
        // doDeviceSync returns or throws.
        registerReceiver(onExit, new IntentFilter("com.zenveria.android.intent.Exit"));        		
        registerReceiver(doFullUpdateStartingReceiver, new IntentFilter("com.zenveria.android.intent.DoChannelSyncStartingBroadcast"));
		registerReceiver(doChannelSyncProgressReceiver, new IntentFilter("com.zenveria.android.intent.DoChannelSyncBroadcast"));
		registerReceiver(onStreamStopUpdates, new IntentFilter("com.zenveria.android.intent.OnStreamStopUpdates"));
        
        // Initial notification: ongoing and not clearable, progress 0 of 100 with the "starting"
        // text, and a tap opens SplashActivity.
        note = new Notification(R.drawable.notification_sync, this.getString(R.string.str_devicesync_ticker), System.currentTimeMillis());
		note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.devicesync_notification);
		noteText = this.getString(R.string.str_devicesync_starting);
		contentView.setTextViewText(R.id.text, noteText);
		contentView.setProgressBar(R.id.progress, 100, 0, false);
		note.contentView = contentView;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
		note.contentIntent = contentIntent;


        // The service goes to the foreground before the wifi lock is taken and the sync starts.
        this.turnOnForeground(note);

        // wfl stays null when no WifiManager is returned, and the finally block then skips the
        // release.
        WifiManager.WifiLock wfl=null;
        WifiManager wm= (WifiManager)getSystemService(Context.WIFI_SERVICE);
        try {
            if(wm!=null){
                wfl=wm.createWifiLock(WIFI_LOCK_TAG);
                wfl.acquire();
            }

            // Runs synchronously on this worker, so cleanup waits until doDeviceSync returns or
            // throws; broadcasts arriving meanwhile reach the receivers below.
            Zenveria.getNetworkManager().doDeviceSync(this.getApplicationContext());
        } finally {
            if(wfl!=null) { wfl.release(); }

            unregisterReceiver(onStreamStopUpdates);
            unregisterReceiver(doFullUpdateStartingReceiver);
            unregisterReceiver(doChannelSyncProgressReceiver);
            unregisterReceiver(onExit);

            // stopForeground(true), or the fallback's cancel, also removes the notification.
            this.turnOffForeground();

            if(LOG) Zenveria.log("DeviceSyncService.onHandleIntent: done");
            alreadyRunning = false;
        }
	}

    private void turnOnForeground(Notification n) {
        try {
            // getMethod throws when the platform lacks startForeground(int, Notification), which
            // sends control to the fallback below.
            Method m = Service.class.getMethod("startForeground", new Class[] {int.class, Notification.class});
            m.invoke(this, NOTIFICATION_ID, n);
        } catch (Exception e) {
            // Fall back when startForeground is unavailable
            Compatibility.setForeground(this, true);
            Zenveria.notificationManager.notify(NOTIFICATION_ID, n);
        }
    }

    private void turnOffForeground() {
        try {
            Method m = Service.class.getMethod("stopForeground", new Class[] {boolean.class});
            m.invoke(this, true);
        } catch (Exception e) {
            // Fall back when stopForeground is unavailable
            Compatibility.setForeground(this, false);
            Zenveria.notificationManager.cancel(NOTIFICATION_ID);
        }
    }
	
	protected BroadcastReceiver doChannelSyncProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing or zero "pvalue" is drawn as 1 of 100.
			int progress = intent.getIntExtra("pvalue", 0);
			if(progress == 0) {
				progress = 1;
			}
			
			if(LOG) Zenveria.log("DeviceSyncService.doChanneSyncProgressReceiver: received");
			
			// A fresh RemoteViews is built from the layout on every update, so the last text is
			// set again with the progress bar.
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.devicesync_notification);
			contentView.setTextViewText(R.id.text, noteText);
			contentView.setProgressBar(R.id.progress, 100, progress, false);
			note.contentView = contentView;
			Zenveria.notificationManager.notify(NOTIFICATION_ID, note);			
		}
	};
	
	protected BroadcastReceiver doFullUpdateStartingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The channel index is zero-based and shown plus one. For example, title "News",
			// pchannel 2 and pnumchannels 5 give "News (3/5)". Missing channel extras give
			// "(1/1)", and a missing title is appended as the text "null".
			int progress = intent.getIntExtra("pvalue", 0);
			int channel = intent.getIntExtra("pchannel", 0);
			int numChannels = intent.getIntExtra("pnumchannels", 1);
			
			
			StringBuffer text = new StringBuffer(30);
			text.append(intent.getStringExtra("title")).append(" (").append(channel + 1).append('/')
				.append(numChannels).append(')');
		
			if(LOG) Zenveria.log("DeviceSyncService.doFullUpdateStartingReceiver: received");
	
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.devicesync_notification);
			// Stored so later progress broadcasts keep showing this channel's text.
			noteText = text.toString();
			contentView.setTextViewText(R.id.text, noteText);
			contentView.setProgressBar(R.id.progress, 100, progress, false);
			note.contentView = contentView;
			Zenveria.notificationManager.notify(NOTIFICATION_ID, note);			
		}
	};
	
	protected BroadcastReceiver onStreamStopUpdates = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Replaces note with a fresh "stopping" notification at progress 0, so any later
			// progress update modifies this object.
			note = new Notification(R.drawable.notification_sync, DeviceSyncService2.this.getString(R.string.str_devicesync_stopping), System.currentTimeMillis());
			note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			RemoteViews contentView = new RemoteViews(DeviceSyncService2.this.getPackageName(), R.layout.devicesync_notification);
			noteText = DeviceSyncService2.this.getString(R.string.str_devicesync_stopping);
			contentView.setTextViewText(R.id.text, noteText);
			contentView.setProgressBar(R.id.progress, 100, 0, false);
			note.contentView = contentView;
			PendingIntent contentIntent = PendingIntent.getActivity(DeviceSyncService2.this, 0, new Intent(DeviceSyncService2.this, SplashActivity.class), 0);
			note.contentIntent = contentIntent;
			Zenveria.notificationManager.notify(NOTIFICATION_ID, note);
					
			// ask the network manager to stop the device sync
			Zenveria.getNetworkManager().stopDeviceSync();
		}
	};
	
	/**
	 * Does the same as onStreamStopUpdates, but for the exit broadcast.
	 */
	protected BroadcastReceiver onExit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
						
			note = new Notification(R.drawable.notification_sync, DeviceSyncService2.this.getString(R.string.str_devicesync_stopping), System.currentTimeMillis());
			note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			RemoteViews contentView = new RemoteViews(DeviceSyncService2.this.getPackageName(), R.layout.devicesync_notification);
			noteText = DeviceSyncService2.this.getString(R.string.str_devicesync_stopping);
			contentView.setTextViewText(R.id.text, noteText);
			contentView.setProgressBar(R.id.progress, 100, 0, false);
			note.contentView = contentView;
			PendingIntent contentIntent = PendingIntent.getActivity(DeviceSyncService2.this, 0, new Intent(DeviceSyncService2.this, SplashActivity.class), 0);
			note.contentIntent = contentIntent;
			Zenveria.notificationManager.notify(NOTIFICATION_ID, note);
					
			// ask the network manager to stop the device sync
			Zenveria.getNetworkManager().stopDeviceSync();
		}
	};
}
