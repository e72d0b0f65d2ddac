/*
 * Checks the RDS error simplifier on an rds:error document, an HTML body, an unterminated document
 * and a raw stack trace. The tests expect the message texts joined by newlines with nested trace
 * content dropped, and null from process when no document can be read. From a trace, only the
 * exception and "Caused by" lines are expected to stay.
 */
package com.norbevia.mobile.standardedition;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RDSErrorSimplifierTest {

	/**
	 * Holds one line of each kind a trace filter must sort: an exception header, two "at" frames,
	 * a blank line, a "Caused by" line and a "... 2 more" line.
	 */
	private static final String TRACE = "com.example.rds.QueryException: RQP-DEF-0177 query failed\n"
			+ "\tat com.example.rds.Query.run(Query.java:12)\n"
			+ "\tat com.example.rds.Service.handle(Service.java:40)\n"
			+ "\n"
			+ "Caused by: java.sql.SQLException: table not found\n"
			+ "\t... 2 more\n";

	@Test
	void reducesAnErrorDocumentToItsMessages() {
		String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rds:error xmlns:rds=\"http://example.com/rds\">"
				+ "<rds:message>RQP-DEF-0177 An error occurred while performing operation 'sqlPrepareWithOptions'.</rds:message>"
				+ "<rds:message>UDA-SQL-0196 The table or view was not found.<rds:trace>" + TRACE + "</rds:trace></rds:message>"
				+ "</rds:error>";
		RDSErrorSimplifier simplifier = new RDSErrorSimplifier();

		assertTrue(simplifier.canProcess(error));
		// Two messages give two lines separated by one newline, with no trailing newline.
		assertEquals("RQP-DEF-0177 An error occurred while performing operation 'sqlPrepareWithOptions'.\n"
				+ "UDA-SQL-0196 The table or view was not found.", simplifier.process(error));
	}

	@Test
	void otherBodiesAreLeftAlone() {
		RDSErrorSimplifier simplifier = new RDSErrorSimplifier();
		assertFalse(simplifier.canProcess("<html><body>Internal error</body></html>"));
		assertNull(simplifier.process("<rds:error>unterminated"));
	}

	@Test
	void traceKeepsOnlyItsExceptionLines() {
		assertArrayEquals(new String[] { "com.example.rds.QueryException: RQP-DEF-0177 query failed",
				"Caused by: java.sql.SQLException: table not found" }, RDSErrorSimplifier.simplifyTrace(TRACE));
		// Null input gives an empty array rather than null.
		assertEquals(0, RDSErrorSimplifier.simplifyTrace(null).length);
	}
}
