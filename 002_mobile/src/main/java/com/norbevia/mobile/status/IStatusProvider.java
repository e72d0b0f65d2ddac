package com.norbevia.mobile.status;

/**
 * A component that reports its state to {@link STStatusProviders}.
 */
public interface IStatusProvider
{
	/**
	 * Returns an XML fragment, for example
	 * <code>&lt;workerThreads&gt;4&lt;/workerThreads&gt;&lt;tasks&gt;0&lt;/tasks&gt;</code>;
	 * it is placed inside the component element as it is.
	 */
	public String getStatus();
}
