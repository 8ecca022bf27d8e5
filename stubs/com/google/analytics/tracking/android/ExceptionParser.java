/*
 * Stand-in for Google Analytics v2's ExceptionParser, which no registry here serves.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable throwable);
}
