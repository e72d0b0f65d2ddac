/*
 * Runs a keyword search for reports through the service proxy as a monitorable task, supplying
 * resource IDs for its progress texts and button. run passes the monitor into the search, logs how
 * many reports came back, posts the result array to the event manager and returns that same array
 * to the caller.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.event.Event;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.model.data.Report;
import com.norbevia.mobile.task.IMonitorableTask;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

public class SearchReportTask implements IMonitorableTask
{
	/**
	 * Tags this class's log messages.
	 */
	private static Class	CLASS	= SearchReportTask.class;

	private final MobileServiceProxy serverManager;
	private final IEventManager eventManager;
	
	private final String keyword;

	public SearchReportTask(final MobileServiceProxy serverManager, final IEventManager eventManager, final String keyword)
	{
		this.serverManager = serverManager;
		this.eventManager = eventManager;
		
		this.keyword = keyword;
	}

	public String getInitialText1ID()
	{
		return CMIDs.SEARCH_1;
	}
	
	public String getInitialText2ID()
	{
		return CMIDs.SEARCH_2;
	}

	public String getInitialButtonTextID()
	{
		return CMIDs.SEARCH_BUTTON;
	}

	public Object run(final ITaskMonitor taskMonitor) throws CMException
	{
		VM.log(CLASS, 1, "searching reports...");

		// A CMException from the search leaves run before any event is posted. The result must be
		// non-null because its length is read on the next line.
		final Report[] reports = serverManager.search(keyword, taskMonitor);
		VM.log(CLASS, 1, "search " + reports.length + " reports(s)");

		// fire event for the system
		this.eventManager.postEvent(new Event(this, 4, reports));

		// The caller receives the same array reference that the posted event carries.
		return reports;
	}
}
