package com.zenveria.android.utils;

import android.app.Service;
import android.os.Build;
import android.view.MenuItem;

import java.lang.reflect.Method;

/**
 * Calls that differ between platform versions.
 */
public class Compatibility {

	/**
	 * On API 11 and later the item goes to the action bar when there is room; earlier releases have
	 * no action bar, so nothing is done there.
	 */
	public static void setShowAsAction(MenuItem item) {
		if ((item != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * The legacy Service.setForeground(boolean), looked up by reflection because newer platforms
	 * no longer offer it. Any failure is ignored.
	 */
	public static void setForeground(Service service, boolean isForeground) {
		if (service == null) {
			return;
		}
		try {
			Method m = Service.class.getMethod("setForeground", new Class[] {boolean.class});
			m.invoke(service, Boolean.valueOf(isForeground));
		} catch (Exception e) {
			// not available on this platform
		}
	}
}
