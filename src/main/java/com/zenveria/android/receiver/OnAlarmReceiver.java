package com.zenveria.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenveria.android.Zenveria;
import com.zenveria.android.network.DeviceSyncService2;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.syssvc.WakefulIntentService2;

/**
 * Target of the hourly alarm set by Zenveria.scheduleAlarm: starts the background device sync,
 * holding a wake lock until the sync service has done its work.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a connection (or in forced offline mode) every request of the sync would fail,
		// so this hour is skipped; the next alarm tries again.
		boolean connected = true;
		try {
			connected = NetworkManager.isNetworkConnected();
		} catch (RuntimeException e) {
			// connectivity unknown: try the sync anyway
		}
		if (!connected) {
			Zenveria.log("OnAlarmReceiver.onReceive: no network, device sync skipped");
			return;
		}
		WakefulIntentService2.sendWakefulWork(context, DeviceSyncService2.class);
	}
}
