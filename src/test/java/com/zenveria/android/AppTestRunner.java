package com.zenveria.android;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.StubServer;

/**
 * Robolectric with the stand-in server running before the app's classes load, so that the URL
 * settings point the app at it; the server's classes stay outside the sandbox, so that tests and
 * the app's network calls see one server.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			StubServer.shared();
		} catch (IOException e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return FreshProcess.class;
	}

	/**
	 * Each test is a new process on a new device. The app's statics outlive a test in Robolectric,
	 * where a real process would start afresh: a default source that an earlier test's launch URL
	 * set would still be in force; and Robolectric's device id is always the same, so the server
	 * would keep one device's sources from test to test.
	 */
	public static class FreshProcess extends DefaultTestLifecycle {
		private static int devices;

		@Override
		public void beforeTest(Method method) {
			Zenveria.deviceId = "robolectric-" + ++devices;
			Zenveria.defaultMCode = null;
			Zenveria.contentSourceManager.setDefaultContentSourceSlug(null);
			try {
				PlaybackHost.newProcess();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			super.beforeTest(method);
		}

		@Override
		public void afterTest(Method method) {
			PlaybackHost.end();
			super.afterTest(method);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("server").build();
	}
}
