/*
 * Builds a tab-separated performance log by hand and checks how PerfMetricApp merges repeated
 * calls while keeping servers apart. line fills 27 columns with x and sets only those this test
 * relies on: server, timestamp, thread, logger, elapsed time, status and method. call writes a
 * leaf call as a START line followed at once by its FINISH line.
 */
package com.norbevia.mobile.server.perflog.metric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerfMetricCallsTest {

	private static int clock;

	private static String line(String server, String status, String method, int time) {
		String[] t = new String[27];
		Arrays.fill(t, "x");
		t[0] = server;
		// clock is static and only grows, so each line gets a later timestamp than the one before;
		// clock 7 gives the fraction .007.
		t[2] = String.format("2026-01-01 00:00:00.%03d", clock++);
		t[8] = "worker";
		t[12] = "Perf.MOB.run";
		t[20] = String.valueOf(time);
		t[21] = "C";
		t[25] = status;
		t[26] = method;
		return String.join("\t", t) + "\n";
	}

	private static String call(String server, String method, int time) {
		return line(server, "START", method, 0) + line(server, "FINISH", method, time);
	}

	@Test
	void mergedCallsKeepTheirCountsAndEachServerItsOwnThread(@TempDir Path dir) throws Exception {
		// On s1, r calls a twice: once with one b of 1 ms, once with two b of 5 and 7 ms; then s2,
		// on a thread of the same name, calls c.
		String log = line("s1", "START", "r", 0)
				+ line("s1", "START", "a", 0) + call("s1", "b", 1) + line("s1", "FINISH", "a", 2)
				+ line("s1", "START", "a", 0) + call("s1", "b", 5) + call("s1", "b", 7) + line("s1", "FINISH", "a", 13)
				+ line("s1", "FINISH", "r", 20) + call("s2", "c", 3);
		Path logFile = Files.writeString(dir.resolve("perf.log"), log);
		Path out = dir.resolve("metrics");
		PerfMetricApp.main(new String[] { logFile.toString(), out.toString() });

		String xml = Files.readString(out.resolve("mob_perf_metric.xml"));
		// The three b calls under the two a calls merge into one entry: 3 calls, minimum 1,
		// maximum 7, total 1 + 5 + 7 = 13.
		assertTrue(xml.contains("method=\"b\" numCalls=\"3\" minTime=\"1\" maxTime=\"7\" totalTime=\"13\""), xml);
		// s2 also uses a thread named worker, yet c must appear under its own server element and
		// not inside s1's thread.
		assertTrue(xml.matches("(?s).*<server name=\"s2\">\\s*<thread name=\"worker\"[^>]*>\\s*<call method=\"c\".*"), xml);
	}
}
