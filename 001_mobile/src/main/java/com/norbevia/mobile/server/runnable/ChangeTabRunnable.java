/*
 * Adds no behaviour of its own to NextPageRunnable; its constructor passes every argument on
 * unchanged, so a tab change runs exactly as NextPageRunnable runs it.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.task.IThreadPool;

public class ChangeTabRunnable extends NextPageRunnable {
	
	/**
	 * Unlike BaseRunnable's constructor, this one takes no prompts string. It takes a thread pool
	 * and an existing render row instead, all passed on in the same order.
	 */
	public ChangeTabRunnable(String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, C8.PortalItem item, IThreadPool threadPool, SCReportManager reportManager, IRenderRow renderRow) throws CMException {
		
		super(outputFormat, request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, item, threadPool, reportManager, renderRow);
	}

}
