/*
 * Stand-in for Google Analytics' ExceptionParser: builds an exception hit's description.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable throwable);
}
