/*
 * Maps five severity names to PerfLogger levels 1 to 5, with fatal at 1. Each level gets an indent
 * that grows by two spaces per level, from none for fatal to eight spaces for debug.
 */
package com.norbevia.mobile.c8.perflog;

import com.norbevia.pogo.util.PerfLogger;

public interface PerfLoggerConstants {
	static final PerfLogger.Level fatal = PerfLogger.Level.LEVEL1;
	static final PerfLogger.Level error = PerfLogger.Level.LEVEL2;
	static final PerfLogger.Level warn = PerfLogger.Level.LEVEL3;
	static final PerfLogger.Level info = PerfLogger.Level.LEVEL4;
	static final PerfLogger.Level debug = PerfLogger.Level.LEVEL5;

	static final String fatalIndent = "";
	static final String errorIndent = "  ";
	static final String warnIndent = "    ";
	static final String infoIndent = "      ";
	static final String debugIndent = "        ";

}
