package com.norbevia.mobile.logging;

/**
 * Log sink behind {@link com.norbevia.mobile.vm.VM#log}. Severity 0 to 3 means DEBUG, INFO, WARN
 * and ERROR.
 */
public interface ILGLogger
{
	/**
	 * @param t may be null
	 */
	public void log(Class clazz, int severity, String message, Throwable t);

	/**
	 * Tells whether a message of this class and severity would be written, so callers can skip
	 * building it.
	 */
	public boolean wouldLog(Class clazz, int severity);

	/**
	 * Releases the logger's resources; it is not used afterwards.
	 */
	public void dispose();
}
