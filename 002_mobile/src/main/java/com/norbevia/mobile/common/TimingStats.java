package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Utility class to measure how long document operations take
 * 
 * Use as follows:

	TimingStats.Event myEvent = TimingStats.create("Name of thing to measure");
	myEvent.add("a description of some portion of the task that is done");
	// do something
	myEvent.add("another description of some portion of the task that is done");
	// do something else
	myEvent.add("a completion event for the task");

	// to dump out the timing statistics collected this far
	TimingStats.dump();
	
 */
public class TimingStats {
	private static final Class CLASS = TimingStats.class;
	
	/**
	 * Events are kept here for the life of the process, as nothing ever removes them.
	 */
	private static final Vector entries = new Vector();
	
	private static class Entry {
		private final String note; // description of an event in an operation 
		private final long time; // millis time of the event
		Entry(String note) {
			this.note = note;
			time = System.currentTimeMillis();
		}
	}
	
	/**
	 * Represents the collection of timing information about a single operation.
	 *
	 */
	public static class Event {
		private final String task; // description of a thing we are measuring events for
		private final Vector items = new Vector(); // descriptions of what is happening
		
		private Event(String task) {		
			this.task = task;
		}
		
		/**
		 * Add an event to the list of events for this Task.
		 * @param note a description of the event, e.g. "started opening" or "finished opening"
		 */
		public void add(String note) {
			items.addElement(new Entry(note));
		}
		
		/**
		 * @param i an index into the list of events
		 * @param j an index into the list of events, might be less than i
		 * @return the difference in time between events i and j, regardless of which came first in time 
		 */
		public long getDelta(int i, int j) { 
			// This always gives a time that is not negative, whichever index is given first.
			if (j > i) 
				return ((Entry)items.elementAt(j)).time - ((Entry)items.elementAt(i)).time;
			else
				return ((Entry)items.elementAt(i)).time - ((Entry)items.elementAt(j)).time;
		}
	}

	/**
	 * Use this to make a new event that we want to measure the timing for.
	 * @param task a descriptive name for the thing we are measuring
	 * @return an Event object which you can use to mark events within this task you want to measure
	 */
	public static Event create(String task) {
		Event e = new Event(task);
		entries.addElement(e);
		return e;
	}
	
	/**
	 * Dumps the collected timing statistics as a bunch of comma separated values amenable to conversion to CSV and uploading into Excel.
	 * Sample output might look like:
	
		task - note, total time, time between steps
		Open Session - requesting info, 0, 0
		Open Session - got details, 72, 72
		Open Session - done request, 80, 8

	 * 
	 */
	public static void dump() {
		VM.log(CLASS, 3, "task - note, total time, time between steps");
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
			Event ev = (Event)e.nextElement();
			Vector notes = ev.items;
			// An event with no notes makes elementAt(0) throw, so every event needs at least one
			// add before dump is called.
			Entry e1 = (Entry)notes.elementAt(0);
			VM.log(CLASS, 3, ev.task + " - " + e1.note + ", 0, 0");
			for (int i=1; i<notes.size(); i++) {
				Entry e2 = (Entry)notes.elementAt(i);
				// The second figure is time since the first note, the third time since the note
				// before; for notes at 100, 172 and 180 ms this gives 72,72 then 80,8.
				VM.log(CLASS, 3, ev.task + " - " + e2.note + ", " +ev.getDelta(i, 0) + ", " + ev.getDelta(i, i-1));				
			}
		}
	}
}
