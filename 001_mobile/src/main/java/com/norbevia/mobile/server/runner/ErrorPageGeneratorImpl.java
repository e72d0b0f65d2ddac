/*
 * Builds the error page for a failed report render. Each call makes a fresh Generator holding the
 * collaborators. The Generator asks the output processor to compile error pages from the current
 * page. For item type 57 it then points the render's base document at wrapper page 1. Last, it
 * writes the new render size and ERROR status and adds the render to the target users' inboxes.
 * The same renderRow object is both changed in memory and persisted, so these steps must keep this
 * order.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.vm.VM;

import java.util.Locale;

public class ErrorPageGeneratorImpl implements ErrorPageGenerator {
	private static class Generator {

		/**
		 * Used only as the class tag passed to VM.log.
		 */
		private static Class<Generator> CLASS = Generator.class;

		private final IReportOutputProcessor reportOutputProcessor;
		private final C8.PortalItem portalItem;
		private final IMobileDatabase database;
		private final IRenderRow renderRow;
		private final InboxInserter inboxInserter;

		public Generator(IReportOutputProcessor reportOutputProcessor, C8.PortalItem portalItem, IMobileDatabase database, IRenderRow renderRow, InboxInserter inboxInserter) {
			this.reportOutputProcessor = reportOutputProcessor;
			this.portalItem = portalItem;
			this.database = database;
			this.renderRow = renderRow;
			this.inboxInserter = inboxInserter;
		}

		private void insertRenderIntoInboxes(int[] targetUserIDs) throws CMException {
			inboxInserter.insertRenderIntoInboxes(targetUserIDs, renderRow, database);
		}

		/**
		 * Sets the base document on the in-memory row and writes it to the database.
		 */
		private void updateRenderBaseDoc(String baseDoc) throws CMException {
			renderRow.setField(RenderRow.RenderField.BASEDOC, baseDoc);
			// Sends a new row carrying only BASEDOC and RENDERID rather than the whole renderRow,
			// so this write carries just the base document for that render ID.
			database.updateRenderRow(new RenderRow().setField(RenderRow.RenderField.BASEDOC, baseDoc).setField(RenderRow.RenderField.RENDERID, renderRow.getIntField(RenderRow.RenderField.RENDERID)));
		}

		/**
		 * Persists the full renderRow, including any base document set earlier, before inbox
		 * insertion, so inboxes receive the row in its final ERROR state.
		 */
		private void updateDBRenderForErrorPage(int renderSize, RenderState state, int[] userIDs) throws CMException {
			renderRow.setField(RenderRow.RenderField.RENDERSIZE, renderSize);
			renderRow.setField(RenderRow.RenderField.STATUS, state.getCode());
			database.updateRenderRow(renderRow);

			insertRenderIntoInboxes(userIDs);
		}

		public void generateErrorPage(int[] targetUserIDs, int currentPageIndex, Exception ex, boolean isExtraResourceStored, Locale locale) throws CMException {
			VM.log(CLASS, 0, "Generating error page starting at zero based pageIndex: " + String.valueOf(currentPageIndex));
			// A page index of -1 is treated as page 0, so the size computed below becomes 2 rather
			// than 1.
			if (-1 == currentPageIndex) {
				VM.log(CLASS, 0, "Overiding zero based pageIndex and setting it to 0");
				currentPageIndex = 0;
			}

			reportOutputProcessor.compileErrorPages(ex, targetUserIDs, currentPageIndex, isExtraResourceStored, locale);

			// Only item type 57 gets its base document redirected to the first wrapper page.
			if (portalItem.itemType == 57) {
				this.updateRenderBaseDoc(ReportCompiler.generateWrapperPageName(1));
			}

			// Worked example: an error at zero-based page 3 gives a render size of 5; a coerced
			// index of 0 gives 2.
			int newRenderSize = currentPageIndex + 2;
			this.updateDBRenderForErrorPage(newRenderSize, RenderState.ERROR, targetUserIDs);
		}
	}

	@Override
	public void generateErrorPage(int[] targetUserIDs, int currentPageIndex, Exception ex, boolean isExtraResourceStored, IReportOutputProcessor reportOutputProcessor, C8.PortalItem portalItem, IMobileDatabase database,
			IRenderRow renderRow, InboxInserter inboxInserter, Locale locale) throws CMException {

		Generator generator = new Generator(reportOutputProcessor, portalItem, database, renderRow, inboxInserter);
		generator.generateErrorPage(targetUserIDs, currentPageIndex, ex, isExtraResourceStored, locale);
	}
}
