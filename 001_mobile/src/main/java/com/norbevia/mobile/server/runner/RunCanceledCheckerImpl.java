/*
 * Throws CMException when the monitoring controller records the render's request as cancelled.
 * Each call wraps the configuration and the render row in a short-lived Checker. The Checker looks
 * the request up by render id, updates its last-access time, and then tests for administrator
 * cancellation before user cancellation.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.monitoring.ReportRequestInformation;

public class RunCanceledCheckerImpl implements RunCanceledChecker {

	private static class Checker {

		private final IC8Configuration c8Configuration;
		private final IRenderRow renderRow;

		public Checker(IC8Configuration c8Configuration, IRenderRow renderRow) {
			super();
			this.c8Configuration = c8Configuration;
			this.renderRow = renderRow;
		}
		
		public void checkCancel() throws CMException
		{
			int renderId = renderRow.getIntField(RenderRow.RenderField.RENDERID);
			ReportRequestInformation info = c8Configuration.getMonitoringController().getRequest(renderId);
			// A render the monitoring controller does not know passes without error, and no access
			// time is recorded for it.
			if (info != null)
			{          
				info.setLastAccessed();
				
				// Because administrator cancellation is tested first, a request cancelled both
				// ways reports code 1172.
				if (info.isRequestCanceled())
				{
					throw new CMException(1172, "The Report request was cancelled by an Administrator.");
				}
				
				if (info.isRequestCanceledByUser())
				{
					throw new CMException(1176, "The Report request was cancelled by the User.");
				}
			}			
		}
		
	}
	
	@Override
	public void checkCancel(IC8Configuration c8Configuration,IRenderRow renderRow) throws CMException
	{
		Checker checker = new Checker(c8Configuration,renderRow);
		checker.checkCancel();
	}
}
