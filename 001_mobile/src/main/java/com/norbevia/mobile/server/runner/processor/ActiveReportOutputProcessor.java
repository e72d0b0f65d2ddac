/*
 * Specializes the base report output processor for active reports. The constructor hands the
 * request, render row, portal item, helpers, configuration, stores and database writer to the base
 * class. Both error-page hooks render their pages as HTML through the base class's builders, for
 * the given page index, exception and locale.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderBuilder;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.vm.IVMWriter;

import java.util.Hashtable;
import java.util.Locale;

public class ActiveReportOutputProcessor extends BaseReportOutputProcessor {

	public ActiveReportOutputProcessor(ISCRequest request, IRenderRow renderRow,
            C8.PortalItem portalItem,
            ReportResourceHelper rrHelper, boolean isSeparatePages, boolean reloadExtraResources,
            IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration,
            IPersistenceStore tmpStore,
            IMobileDatabase database, IVMWriter dbWriter,
            Hashtable<String, String> cookies) {
		// Passes this class and a fixed true flag to the base class, alongside the caller's values
		// in the same order.
		super(ActiveReportOutputProcessor.class, request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources,
				inFact, configuration, c8Configuration, tmpStore, database, dbWriter, true);
	}

	@Override
	public String getReportOutputType() {
		// Returns null rather than naming an output type.
		return null;
	}

	@Override
	protected void compileSimpleErrorPage1(RenderBuilder builder, int currentPageIndex, Exception ex, Locale locale) throws CMException {
		// The simple first error page is built as HTML.
		compileSimpleHTMLErrorPage1(builder, currentPageIndex, ex, locale);
	}

	@Override
	protected void compileDetailErrorPage2(RenderBuilder builder, int currentPageIndex, Exception ex, Locale locale) throws CMException {
		// The detailed second error page is also built as HTML.
		compileDetailHTMLErrorPage2(builder, currentPageIndex, ex, locale);
	}
}
