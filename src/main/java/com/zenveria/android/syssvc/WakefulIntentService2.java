package com.zenveria.android.syssvc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.zenveria.android.Zenveria;

/**
 * An IntentService whose work runs under a partial wake lock. The lock is static: it is taken by
 * sendWakefulWork before the service is started, so the device cannot fall asleep between an alarm
 * and the service, and it is released after doWakefulWork returns or throws.
 */
public abstract class WakefulIntentService2 extends IntentService {

	private static final String LOCK_NAME_STATIC = "com.zenveria.android.syssvc.WakefulIntentService2.Static";

	/**
	 * Reference counted: every acquire of a started request is matched by one release.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService2(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	/**
	 * Takes the wake lock, then starts cls (a subclass of this service). When the service cannot be
	 * started the lock is given back at once.
	 */
	public static void sendWakefulWork(Context context, Class<?> cls) {
		PowerManager.WakeLock lock = getLock(context);
		lock.acquire();
		try {
			context.startService(new Intent(context, cls));
		} catch (RuntimeException e) {
			Zenveria.error("WakefulIntentService2.sendWakefulWork: could not start " + cls.getName() + ": " + e);
			releaseLock(lock);
		}
	}

	private static void releaseLock(PowerManager.WakeLock lock) {
		try {
			if (lock.isHeld()) {
				lock.release();
			}
		} catch (RuntimeException e) {
			// already released
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			releaseLock(getLock(this));
		}
	}
}
