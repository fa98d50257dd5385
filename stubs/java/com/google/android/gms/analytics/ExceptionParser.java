// Stand-in for Google Analytics (not served by any registry): the interface that turns an uncaught
// exception into the description an ExceptionReporter sends.
package com.google.android.gms.analytics;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}
