/*
 * Writes a small performance log through the perf loggers, feeds it to PerfMetricApp and checks
 * the report files it writes. The system properties name the log file and set the Perf.MOB
 * property before the loggers are made. They are cleared in finally so later tests in the same JVM
 * are not logged. The database timer runs inside the run timer, and PerfMetricApp.main takes the
 * log path and an output folder.
 */
package com.norbevia.mobile.server.perflog.metric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.database.DBMobileDatabase;
import com.norbevia.mobile.server.runner.RegularReportRunner;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

public class PerfMetricAppTest {

	@Test
	public void writesTheMetricsOfALogFromThePerfLoggers(@TempDir Path dir) throws Exception {
		// A regular report run with one database call inside, timed as TimedRegularReportRunner and
		// TimedMobileDatabase time them; the properties are cleared so no other test is timed.
		Path log = dir.resolve("perf.log");
		System.setProperty("pogo.perf.file", log.toString());
		// Sets the Perf.MOB property to 5, a prefix that both logger names below fall under.
		System.setProperty("pogo.perf.Perf.MOB", "5");
		try {
			PerfLogger run = PerfLoggerFactory.getInstance().makeLogger("Perf.MOB.run.regular", RegularReportRunner.class);
			PerfLogger db = PerfLoggerFactory.getInstance().makeLogger("Perf.MOB.DB", DBMobileDatabase.class);
			PerfTimer runTimer = PerfLoggerUtil.startTimer(run, PerfLoggerConstants.fatal, "", "runReport",
					"run regular report: /content/folder[@name='Sales']/report[@name='Revenue']");
			PerfTimer dbTimer = PerfLoggerUtil.startTimer(db, PerfLoggerConstants.info, "      ", "insertRender", "Revenue");
			// The inner database timer stops before the run timer, so the log shows insertRender
			// nested inside runReport.
			db.stopTimer(dbTimer);
			run.stopTimer(runTimer);
		} finally {
			System.clearProperty("pogo.perf.Perf.MOB");
			System.clearProperty("pogo.perf.file");
		}

		Path out = dir.resolve("metrics");
		// The output folder is new under the temporary directory; Files.size below throws if a
		// file is missing, so each of the six names must exist and be non-empty.
		PerfMetricApp.main(new String[] { log.toString(), out.toString() });

		for (String name : new String[] { "mob_perf_metric.txt", "mob_perf_metric.csv", "mob_perf_stat.txt",
				"mob_perf_metric.xml", "mob_perf_metric.html", "mob_perf_metric_simple.html" }) {
			assertTrue(Files.size(out.resolve(name)) > 0, name);
		}
		String stat = Files.readString(out.resolve("mob_perf_stat.txt"));
		// The statistics must name the report path given in the run timer's text together with the
		// word Regular.
		assertTrue(stat.contains("/content/folder[@name='Sales']/report[@name='Revenue']") && stat.contains("Regular"), stat);
		// The metric text lists the database call as its method and detail joined by ' - '.
		assertTrue(Files.readString(out.resolve("mob_perf_metric.txt")).contains("insertRender - Revenue"));
	}
}
