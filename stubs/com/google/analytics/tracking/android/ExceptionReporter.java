/*
 * Stand-in for Google Analytics v2's ExceptionReporter, which no registry here serves: it logs
 * the parser's description of an uncaught exception under the tag "Analytics", sends nothing, and
 * hands the exception on to the handler it was put in front of.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mOriginal;
	private ExceptionParser mParser;

	ExceptionReporter(Thread.UncaughtExceptionHandler original) {
		mOriginal = original;
	}

	public void setExceptionParser(ExceptionParser parser) {
		mParser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Without a parser this logs the throwable's toString; the library falls back on its
		// StandardExceptionParser instead.
		String description = mParser != null ? mParser.getDescription(thread.getName(), throwable) : String.valueOf(throwable);
		Log.e(EasyTracker.TAG, "exception " + description);
		if (mOriginal != null) {
			mOriginal.uncaughtException(thread, throwable);
		}
	}
}
