package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderManager;
import com.norbevia.mobile.server.bus.ViewerService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.factory.C8ReportRunnerServiceFactory;
import com.norbevia.mobile.task.IThreadPool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * A report runner used for scheduled reports
 */
public class ScheduledReportRunner implements IC8ReportRunner {

	
	/**
	 * Filled only in the constructor; the list may be empty, and then runReport does nothing.
	 */
	private final List<IC8ReportRunner> reportRunners;	// List of child runners to delegate the request to; getting actual work done
	

	private MemoPartManager m_memoPartManager;

	
	/**
	 * Constructor: creates a child report runner for the report parts of the scheduled output.
	 * @param request The SC Request
	 * @param renderRow The Render row
	 * @param portalItem The portal item
	 * @param session The SC Session
	 * @param c8Connection The C8 Connection
	 * @param passport The passport id
	 * @param inFact The input stream factory
	 * @param database the database
	 * @param c8Configuration The C8 Config object
	 * @param tmpStore The temporary persistence store
	 * @param configuration The configuration object
	 * @param cookies the cookies
	 * @throws CMException 
	 */
	public ScheduledReportRunner(ISCRequest request,
			 IRenderRow renderRow, 
			 C8.PortalItem portalItem, 
			 SCUserSession session,
			 C8Connection c8Connection, 
			 String passport, 
			 IInputStreamFactory inFact,
			 IMobileDatabase database, 
			 IC8Configuration c8Configuration,
			 IPersistenceStore tmpStore, 
			 IConfiguration configuration,
			 Hashtable cookies, 
			 SCReportManager reportManager,
			 MemoPartManager memoPartManager) throws CMException{
		
		m_memoPartManager = memoPartManager; 
		
		// Type 57 gets a single active-report runner that handles only the first document memo
		// part; this throws if there are no parts.
		if(portalItem != null && portalItem.itemType == 57){
			

			IC8ReportRunnerService runnerService = C8ReportRunnerServiceFactory.getInstance().createC8ScheduledReportRunner(tmpStore, memoPartManager.getMultiPartStreamProvider(),memoPartManager.getDocumentMemoParts().get(0));
				
			reportRunners = new ArrayList<IC8ReportRunner>();
			
			reportRunners.add(RunnerFactoryCreatorImpl.getInstance().getActiveRunnerFactory().createScheduled(request,renderRow,portalItem, session,c8Connection, passport, inFact,database, c8Configuration, tmpStore,configuration, cookies, reportManager,runnerService));
					
			
			
		}else{
			// memopart manager will specify the reports included in the bursting file
			List<MemoPartComposite> memoParts = memoPartManager.getDocumentMemoParts();
			
			reportRunners = new ArrayList<IC8ReportRunner>();
			
			int outputTypeMask = -1;
			// portalItem is dereferenced here without a null check, so a null item fails on this
			// path.
			boolean fidelityForWebapp = OutputTypeManager.getInstance().isFidelityEnabled("WEBAPP", portalItem.itemType);
			boolean fidelityForIOS = OutputTypeManager.getInstance().isFidelityEnabled("IOS", portalItem.itemType);
			String vWrapper = null;
			
			// create a regular report runner for each non-XML part in the bursting file
			String viewerWrapper = getViewerWrapper(c8Configuration,inFact,request,portalItem.storeID);
			//	group memopart with the reportrunner so it can process the memopart
			for(int i = 0; i < memoParts.size(); i ++)
			{
				MemoPartComposite mp = memoParts.get(i);
				vWrapper = null;
				// Reset on each pass so one part's settings never carry over to the next part.
				outputTypeMask = -1;
				
				// wrap the part in a viewer if that option is selected and the part contains an HTML report
				if (!mp.getDataType().startsWith("text/xml")){
	
					if(fidelityForWebapp || fidelityForIOS) {
						vWrapper = viewerWrapper;
						outputTypeMask = RenderManager.PageOutputType.VIEWERHTML.getMask();
					}else{
						outputTypeMask = OutputTypeManager.getInstance().getOutputTypesForScheduled();
					}
				
					// Without fidelity for the web app or iOS the part is run unwrapped, for the
					// outputs that a scheduled render records.
					if(outputTypeMask != -1){
						
						IC8ReportRunnerService runnerService = C8ReportRunnerServiceFactory.getInstance().createC8ScheduledReportRunner(tmpStore, memoPartManager.getMultiPartStreamProvider(),mp,  memoPartManager.getContext(mp), vWrapper);
						
						reportRunners.add(RunnerFactoryCreatorImpl.getInstance().getRegularRunnerFactory().createScheduled(null, request,renderRow,portalItem, session,c8Connection, passport, inFact,	database, c8Configuration, tmpStore,configuration, cookies, reportManager,runnerService, outputTypeMask));
						
					}
				}
			}
		}
	}
	
	private String getViewerWrapper(IC8Configuration config,IInputStreamFactory inFact,ISCRequest request, String storeId){
		ViewerService viewerService = new ViewerService(request, config.getC8DispatcherUrl(), config.getC8GatewayUrl(), inFact, false);
		return viewerService.getWrapperHtmlForScheduledReports(storeId);
	}
	
	/**
	 * runReport: Runs each child report runner for the given target users.
	 * @param targetUserIDs The target user ids
	 */
	@Override
	public void runReport(C8Connection c8Connection,int[] targetUserIDs, String outputFormat) throws CMException{
		// for the given targetUserIds, render each report in the export file
			boolean associatedWithUserInboxes = false;
			Iterator<IC8ReportRunner> iter = reportRunners.iterator();
			while (iter.hasNext()) {
				IC8ReportRunner runner = iter.next();
				//	need to know if any reports were rendered
				runner.setRenderAssociatedWithuserInbox(associatedWithUserInboxes);
				// The shared memo part manager is handed to each child just before it runs.
				runner.setMemoPartManager(m_memoPartManager);
				runner.runReport(c8Connection, targetUserIDs, outputFormat);
				associatedWithUserInboxes = runner.isRenderAssociatedWithUserInbox();
			}
	}

	/**
	 * The interface methods below have no effect on this composite; the work happens in the child
	 * runners.
	 */
	@Override
	public void setThrowPromptException(boolean yesOrNo) {
	}



	public void setThreadPool(IThreadPool threadPool) {
	}



	@Override
	public boolean isSeparatePages() {
		return false;
	}

	@Override
	public void checkCancel() throws CMException {
	}

	@Override
	public IReportOutputProcessor getReportOutputProcessor() {
		return null;
	}

	@Override
	public boolean isRenderAssociatedWithUserInbox() {
		return false;
	}

	@Override
	public void setRenderAssociatedWithuserInbox(boolean associated) {
		
	}

	@Override
	public void setMemoPartManager(MemoPartManager memoPartManager) {
		
	}
}
