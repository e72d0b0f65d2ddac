/*
 * Tracks a status code per event ID in a map guarded by the instance monitor. updateEventStatus
 * creates an entry stamped with the current time the first time an ID is seen, otherwise it
 * overwrites the status, and it logs each transition. getEventStatus reports STATUS_NOT_FOUND for
 * IDs that were never updated. getStatus, guarded by a separate lock object, builds a small XML
 * fragment with the last and next update times.
 */
package com.norbevia.mobile.c8.event;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.vm.VM;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class C8EventManager implements IStatusProvider
{

    private static final Class CLASS = C8EventManager.class;

    private HashMap tracedEventsMap = new HashMap();
    private Object lock = new Object();
    
    private int updateFreqMins;
    /**
     * Starts at 0, so until it changes getStatus reports the epoch as the last update.
     */
    private long lastUpdateTime = 0;

    public static final int STATUS_IN_PROGRESS = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_NOT_FOUND = 2;
    
    class TracedEventEntry
    {
    	String eventID;
    	Calendar traceStartTime;
    	int status;
    	
    	TracedEventEntry(String eventID, Calendar traceStartTime, int status)
    	{
    		this.eventID = eventID;
    		this.traceStartTime = traceStartTime;
    		this.status = status;
    	}
    }


    /**
     * Codes outside the three constants are labelled "NOT_FOUND", the same as STATUS_NOT_FOUND.
     */
    private String toString(int status)
    {
    	String statusName;
    	switch (status) {
		case STATUS_IN_PROGRESS:
			statusName = "IN_PROGRESS";
			break;
		case STATUS_READY:
			statusName = "READY";
			break;
		case STATUS_NOT_FOUND:
			statusName = "NOT_FOUND";
			break;
		default:
			statusName = "NOT_FOUND";
			break;
		}
    	
    	return statusName;
    }
	
    public synchronized int getEventStatus(String eventID)
    {
    	TracedEventEntry entry = (TracedEventEntry) tracedEventsMap.get(eventID);
    	if (entry == null)
    	{
    		return STATUS_NOT_FOUND;
    	}
    	else
    	{
    		return entry.status;
    	}
    }
    
    public synchronized void updateEventStatus(String eventID, int status)
    {
    	TracedEventEntry entry = (TracedEventEntry)tracedEventsMap.get(eventID);
    	// A new entry logs its previous state as NOT_FOUND, matching what getEventStatus returned
    	// before the update.
    	int origStatus = STATUS_NOT_FOUND;
    	if (entry == null)
    	{
    		entry = new TracedEventEntry(eventID, Calendar.getInstance(), status);
    	}
    	else
    	{
    		origStatus = entry.status;
    		entry.status = status;
    	}
    	tracedEventsMap.put(eventID, entry);
		VM.log(CLASS, 0, "updated event " + eventID + " from: " + toString(origStatus) + " to: " + toString(status));
    }

    
    public C8EventManager(int updateFreqMins, int maxLateScheduleMins) 
    {
        this.updateFreqMins = updateFreqMins;
    }


    public String getStatus() 
    {
        StringBuffer sb = new StringBuffer();
        
        synchronized (lock) 
        {
            sb.append("<recipients>");
            
            sb.append("<lastUpdateTime>");
            sb.append(CMStringHelper.formatDateTime(new Date(lastUpdateTime)));
            sb.append("</lastUpdateTime>");

            sb.append("<nextUpdateTime>");
            // The next update is the last one plus updateFreqMins converted to milliseconds. For
            // example, 15 minutes adds 900000 ms.
            Date dt = new Date(lastUpdateTime + updateFreqMins * 60 * 1000);
            sb.append(CMStringHelper.formatDateTime(dt));
            sb.append("</nextUpdateTime>");
        }
        sb.append("</recipients>");
        return sb.toString();
    }
}
