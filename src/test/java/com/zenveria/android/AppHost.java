package com.zenveria.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The host's part of a run: starts the app from its launcher in Robolectric, lets the main looper
 * run until an activity hands over to the next screen, and shows what that screen holds.
 */
public class AppHost {
	public static Activity startFromLauncher(Intent launch) throws Exception {
		return next(Robolectric.buildActivity(SplashActivity.class, launch).setup().get(), 60000);
	}

	/** Runs the main looper until the activity starts another, then creates and shows that one. */
	@SuppressWarnings("unchecked")
	public static Activity next(final Activity from, long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		if (!idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		}, timeoutMs))
			return null;
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(cls, next[0]).setup().get();
		idle(200);
		return shown;
	}

	/** Runs the main looper until the condition holds; false if it still doesn't after the timeout. */
	public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(50);
		}
		return true;
	}

	/** Runs the main looper, and creates and starts the services the app asked for, as Android does. */
	@SuppressWarnings("unchecked")
	public static void idle(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		if (servicesOf != RuntimeEnvironment.getApplication()) {
			SERVICES.clear();
			servicesOf = RuntimeEnvironment.getApplication();
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			if (!SERVICES.containsKey(cls))
				SERVICES.put(cls, Robolectric.buildService(cls, service).create().get());
			SERVICES.get(cls).onStartCommand(service, 0, 0);
		}
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final Map<Class<?>, Service> SERVICES = new HashMap<Class<?>, Service>();
	private static Object servicesOf;

	public static List<String> visibleTexts(Activity a) {
		List<String> texts = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	public static void writePng(Activity a, File file) throws IOException {
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
