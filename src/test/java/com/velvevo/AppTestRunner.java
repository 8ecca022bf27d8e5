/*
 * Customizes Robolectric in two places: which classes its sandbox loader instruments, and a reset
 * of named static fields before every test. Each SINGLETONS entry pairs a class name with one of
 * its static fields, and beforeTest nulls each of them after the normal setup.
 */
package com.velvevo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs the app under Robolectric with the httpclient 4.5 that it is built with, not the legacy
 * org.apache.http classes of android-all. Each test starts as a new process would: without the
 * app's singletons of the test before, which would hold that test's context.
 */
public class AppTestRunner extends RobolectricTestRunner {
	private static final String[][] SINGLETONS = {
			{ "com.velvevo.news.PreferenceStorage", "mInstance" },
			{ "com.velvevo.updater.PreferenceStorage", "mStorage" },
			{ "com.velvevo.updater.downloader.AndroidDownloader", "sDownloader" },
			{ "com.velvevo.updater.downloader.OwnDownloader", "sDownloader" },
			{ "com.velvevo.updater.service.LoadHelper", "sHelper" },
			{ "com.velvevo.updater.activity.DialogManager", "mDialog" } };

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquire makes the sandbox load these classes from the test's own class path instead
		// of instrumenting them.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		super.beforeTest(sandbox, method, bootstrappedMethod);
		for (String[] singleton : SINGLETONS) {
			// The field is looked up on the class as the sandbox loader loads it, which is the
			// copy the test code uses; a missing class or field throws and stops the test from
			// starting.
			Field field = sandbox.getRobolectricClassLoader().loadClass(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
