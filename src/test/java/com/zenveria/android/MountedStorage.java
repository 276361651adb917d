package com.zenveria.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

/**
 * The host's device has its external storage mounted, as the app needs (Robolectric's default is
 * "removed"). Set before each test's Application is created, since Zenveria reads it in onCreate.
 */
public class MountedStorage implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
