/*
 * Stand-in for Google Analytics' ExceptionReporter: sends an uncaught exception to the tracker as
 * a fatal exception hit, described by the set ExceptionParser, then hands it to the previous
 * handler.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker mTracker;
	private final Thread.UncaughtExceptionHandler mOriginalHandler;
	private ExceptionParser mParser;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
		mTracker = tracker;
		mOriginalHandler = originalHandler;
	}

	public void setExceptionParser(ExceptionParser parser) {
		mParser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String description = (mParser != null) ? mParser.getDescription(thread.getName(), throwable) : throwable.toString();
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
		if (mOriginalHandler != null)
			mOriginalHandler.uncaughtException(thread, throwable);
	}
}
