/*
 * Builds a timer description from an indent, a method name and a clipped detail string, then
 * starts a PerfLogger timer with that description.
 */
package com.norbevia.mobile.c8.perflog;

import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

public class PerfLoggerUtil {
	public static final int MAX_DES_LEN = 150;

	public static PerfTimer startTimer(PerfLogger perfLogger,
			PerfLogger.Level level, String indent, String method,
			String descriptionBase) {
		String description = createDescription(indent, method, descriptionBase);
		// Clearing method keeps the name only inside the description, so it is not passed to the
		// timer twice.
		method = "";
		return perfLogger.startTimer(level, method, new Object[] { description });
	}

	public static String createDescription(String indent, String method,
			String descriptionBase) {
		String description = indent + method;
		if (descriptionBase != null && descriptionBase.length() > 0) {
			// Example: a 200-character base keeps its first 150 characters plus "...", while a
			// null or empty base adds nothing after the method name.
			if (descriptionBase.length() > MAX_DES_LEN) {
				descriptionBase = descriptionBase.substring(0, MAX_DES_LEN)
						+ "...";
			}
			description += " - " + descriptionBase;
		}
		return description;
	}

}
