/*
 * Logging contract with four severities rising from debug (0) to error (3); wouldLog lets callers
 * ask whether a message would be logged.
 */
package com.norbevia.mobile.astro.server;

public interface IAstroLogAdapter {
	public static final int SEVERITY_DEBUG = 0;
	public static final int SEVERITY_INFORMATION = 1;
	public static final int SEVERITY_WARNING = 2;
	public static final int SEVERITY_ERROR = 3;

	public void log(Class<?> clazz, int severity, String message);
	public void log(Class<?> clazz, int severity, String message, Throwable t);
	public void log(Class<?> clazz, int severity, Throwable t);
	public boolean wouldLog(Class<?> clazz, int severity);
}
