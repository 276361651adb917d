package com.zenveria.android;

import java.io.IOException;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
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
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("server").build();
	}
}
