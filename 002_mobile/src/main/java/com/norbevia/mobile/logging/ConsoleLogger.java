/*
 * Prints log messages whose severity reaches a minimum threshold to one of two print streams, with
 * severity 3 going to the error stream. It registers itself with the event manager on
 * construction, so a later code-11 event carrying VMOptions can change the threshold.
 */
package com.norbevia.mobile.logging;

import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.vm.VMOptions;

import java.io.PrintStream;

/**
 * Simple logger that prints messages to a pair of <code>PrintStream</code>s
 * (errors go to the error stream.)
 * 
 */
public class ConsoleLogger implements ILGLogger, IEventListener {
	/**
	 * Indexed by severity, so when formatting is on, a severity outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] SEVERITY_DESC = new String[] { "DEBUG",
			"INFO", "WARN", "ERROR" };

	private int min = 0;
	private boolean formatted;

	private final PrintStream out;
	private final PrintStream err;

	public ConsoleLogger(IEventManager eventManager) {
		this(eventManager, 0, false);
	}

	public ConsoleLogger(IEventManager eventManager, int min_severity,
			boolean justTheMessage) {
		this(eventManager, min_severity, justTheMessage, System.out, System.err);
	}

	public ConsoleLogger(IEventManager eventManager, int min_severity,
			boolean justTheMessage, PrintStream out, PrintStream err) {
		// When justTheMessage is true, format() returns the message alone, with no class name,
		// severity label or throwable text.
		formatted = !justTheMessage;
		min = min_severity;
		this.out = out;
		this.err = err;
		eventManager.addEventListener(this);
	}

	private String format(Class clazz, int severity, String message,
			Throwable t) {
		if (!formatted)
			return message;
		return "[" + clazz.getName() + "] " + SEVERITY_DESC[severity] + " "
				+ message + (t == null ? "" : t.toString());
	}

	/**
	 * @see ILGLogger#log(Class, int, String, Throwable)
	 */
	public void log(Class clazz, int severity, String message, Throwable t) {
		if (!wouldLog(clazz, severity))
			return;

		String m = format(clazz, severity, message, t);

		// severity 3 is error
		if (severity == 3)
			err.println(m);
		else
			out.println(m);
	}

	/**
	 * @see ILGLogger#wouldLog(Class, int)
	 */
	public boolean wouldLog(Class clazz, int severity) {
		// The class is ignored and only severity is compared; with min 2, severities 2 and 3 pass.
		return severity >= min;
	}

	/**
	 * @see com.norbevia.mobile.event.IEventListener#onEvent(IEvent)
	 */
	public void onEvent(IEvent event) {
		switch (event.getCode()) {
		case 11:
			// The argument is cast without a check, so a code-11 event must carry a VMOptions.
			min = ((VMOptions) event.getArgument()).getMinSeverity();
			break;
		}
	}

	/**
	 * No-Op
	 * 
	 * @see ILGLogger#dispose()
	 */
	public void dispose() {
	}
}
