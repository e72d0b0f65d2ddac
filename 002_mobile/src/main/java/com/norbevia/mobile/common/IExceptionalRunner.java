package com.norbevia.mobile.common;

/**
 * IExceptionalRunner
 * 
 * runnable that can throw a general exception...
 * 
 */
public interface IExceptionalRunner 
{
	/**
	 * Like Runnable.run(), but may throw a checked exception, so it can be
	 * called from within a try-catch block.
	 */
	void run() throws Exception;
}
