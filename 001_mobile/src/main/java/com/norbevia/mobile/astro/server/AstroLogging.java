/*
 * Holds one process-wide log adapter set by init and formats exceptions into text for it; init
 * must run before logException, which calls the adapter directly.
 */
package com.norbevia.mobile.astro.server;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AstroLogging {
	private static IAstroLogAdapter logAdapter;

	public static void init(IAstroLogAdapter logAdapter) {
		AstroLogging.logAdapter = logAdapter;
	}

	public static IAstroLogAdapter getLogger() {
		return logAdapter;
	}

	public static void logException(Class<?> clazz, String message, Throwable t, int severity, boolean bTrace) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.write(message);
		pw.write("\nException: " + t.getMessage() + "\n");
		// The stack trace is appended only when bTrace is true.
		if (bTrace) {
			t.printStackTrace(pw);
		}
		pw.close();
		
		logAdapter.log(clazz, severity, sw.toString());
	}

}
