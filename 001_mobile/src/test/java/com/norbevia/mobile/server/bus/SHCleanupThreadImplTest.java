/*
 * Runs the cleanup thread from CleanupThreadFactoryImpl against recording proxies and real temp
 * files. The test checks the order and arguments of its first pass and then that terminating it
 * triggers removeAllTempStorage. The database proxy logs each call and its first argument. Date
 * arguments go to a separate list so the call log can be compared exactly.
 */
package com.norbevia.mobile.server.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCUserSessionCache;
import com.norbevia.mobile.standardedition.SEPathHelper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/**
 * J43: the housekeeping thread makes one pass when it starts and a last one, which also drops all
 * temporary storage, when it is terminated.
 */
public class SHCleanupThreadImplTest {

	@Test
	public void passesRemoveWhatIsOlderThanTheSettingsAllowAndTheLastPassAllTempStorage() throws Exception {
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		List<Date> dates = Collections.synchronizedList(new ArrayList<Date>());
		IMobileDatabase database = (IMobileDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMobileDatabase.class }, (proxy, method, args) -> {
					// Dates are logged only by method name because their exact value differs on
					// every run; the next lines keep the date for a tolerance check instead.
					String call = method.getName() + (args == null ? "" : "(" + args[0] + ")");
					if (args != null && args[0] instanceof Date) {
						call = method.getName();
						dates.add((Date) args[0]);
					}
					calls.add(call);
					// The two hashes returned here are why the expected sequence has two
					// deleteBlob calls.
					return method.getName().equals("getUnusedBlobs") ? new String[] { "hash1", "hash2" } : null;
				});
		IC8Configuration c8Configuration = (IC8Configuration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IC8Configuration.class }, (proxy, method, args) -> {
					// Only the inactivity timeout is answered; any other use of this configuration
					// fails with the method name.
					if (method.getName().equals("getSessionInactivityTimeout"))
						return 3600;
					throw new UnsupportedOperationException(method.getName());
				});
		// Expected effects: a maximum report age of 30 gives flushOldRenders(30); a FILE_AGE of
		// 60000 ms gives a cutoff one minute before start; 2 history days give 2 × 86400000 =
		// 172800000 ms; the hour-long interval prevents a second pass during the test.
		SCConfiguration settings = new SCConfiguration(DocumentHelper.parseText("<settings>"
				+ "<setting name='Reports.MaxAgeDays'>30</setting><setting name='History.MaxDays'>2</setting>"
				+ "<setting name='FILE_AGE'>60000</setting><setting name='Service.CleanupInterval'>3600000</setting></settings>"), "test settings");
		File tempDir = new File(SEPathHelper.getTempDirPath(""));
		// The Axis and uda files must be gone after the first pass even though they were created
		// just before it, while the report file must survive.
		File axisFile = File.createTempFile("Axis", "axis", tempDir);
		File udaFile = File.createTempFile("uda", ".tmp", tempDir);
		File otherFile = File.createTempFile("report", ".tmp", tempDir);
		long start = System.currentTimeMillis();

		SCUserSessionCache sessionCache = new SCUserSessionCache(database, c8Configuration);
		SHCleanupThread thread = new CleanupThreadFactoryImpl().createCleanupThread(settings, database, sessionCache);
		thread.start();
		// Polls for up to 100 × 100 ms, or 10 seconds, until the pass's last expected call
		// appears.
		for (int i = 0; i < 100 && !calls.contains("removeHistoryBefore"); i++)
			Thread.sleep(100);

		assertEquals(List.of("flushOldRenders(30)", "removeTempStorageModifiedBefore", "getUnusedBlobs", "deleteBlob(hash1)",
				"deleteBlob(hash2)", "removeHistoryBefore"), calls);
		// A 5000 ms tolerance covers the gap between start and the moment the thread computes its
		// cutoff.
		assertTrue(Math.abs(dates.get(0).getTime() - (start - 60000)) < 5000, dates.toString());
		assertTrue(Math.abs(dates.get(1).getTime() - (start - 2 * 86400000L)) < 5000, dates.toString());
		assertFalse(axisFile.exists() || udaFile.exists());
		// The delete both proves the file survived and removes it.
		assertTrue(otherFile.delete());

		thread.terminate();
		sessionCache.dispose();
		// The index 6 skips the six calls of the first pass, so only the final pass is inspected.
		assertTrue(calls.subList(6, calls.size()).contains("removeAllTempStorage"), calls.toString());
		assertFalse(calls.subList(6, calls.size()).contains("removeTempStorageModifiedBefore"), calls.toString());
	}
}
