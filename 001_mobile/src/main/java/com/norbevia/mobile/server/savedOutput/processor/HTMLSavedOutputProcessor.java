/*
 * Turns an HTML saved output into stored resources for a render row. process first fetches the
 * viewer's wrapper page for the store ID, puts RSVP context data into it as JSON when any is
 * returned, and parses it to rewrite its resources and find its one iframe. Each page of the
 * iframe content is then rewritten, matched to its selected tab, and stored twice: as the page
 * itself and as a copy of the wrapper that points at it. Charts listed by the repository chart
 * service are then downloaded, compressed and inserted into the database under an MD5 name.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.SavedOutput;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ImageTranscoder;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.html.IResourceDownloadManager;
import com.norbevia.mobile.server.bus.ViewerService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.html.HTMLResourceHandler;
import com.norbevia.mobile.server.html.HashResourceNameGenerator;
import com.norbevia.mobile.server.html.IResourceNameGenerator;
import com.norbevia.mobile.server.html.ResourceDownloadManager;
import com.norbevia.mobile.server.html.SavedOutputHost;
import com.norbevia.mobile.server.runner.processor.ViewerReportOutputProcessor;
import com.norbevia.mobile.server.savedOutput.HTMLSavedOutputPageParser;
import com.norbevia.mobile.server.savedOutput.IChartDelegate;
import com.norbevia.mobile.server.savedOutput.IContextDataDelegate;
import com.norbevia.mobile.server.savedOutput.RSVPContextDataDelegate;
import com.norbevia.mobile.server.savedOutput.RepositoryChartService;
import com.norbevia.mobile.server.tabs.TabInfoHandler;
import com.norbevia.mobile.server.tabs.TabInfoList;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.codec.digest.DigestUtils;
import org.xml.sax.SAXException;

public class HTMLSavedOutputProcessor extends SavedOutputProcessor {
	private static Class<HTMLSavedOutputProcessor> CLASS = HTMLSavedOutputProcessor.class;
	
	// placeholder for embedded json data with html entity encoding
	private static String CONTEXT_DATA_PLACE_HOLDER = "\"####MobileContextData####\""; //$NON-NLS-1$
	
	/**
	 * Field initializers run right after the superclass constructor returns, so this one uses
	 * whatever c8Configuration that constructor left.
	 */
	private final IContextDataDelegate contextDataDelegate = new RSVPContextDataDelegate(c8Configuration);
	
	private final IChartDelegate chartDelegate;

	public HTMLSavedOutputProcessor(IMobileDatabase database, IInputStreamFactory inputStreamFactory, 
			IConfiguration scConfiguration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, 
			C8.PortalItem item, SavedOutput savedOutput, ISCRequest request) throws CMException {
		super(database, inputStreamFactory, scConfiguration, c8Configuration, tmpStore, item, savedOutput, request);
		chartDelegate = new RepositoryChartService(inputStreamFactory, this.c8Configuration.getC8DispatcherUrl());
	}

	/**
	 * Pages are handled before charts. An exception from the page step propagates, and then no
	 * charts are stored.
	 */
	@Override
	public int process(ISCRequest request, IRenderRow renderRow) throws Exception {
		String storeId = savedOutput.getStoreID();
			
		int pageCount = processiFrameContent(request, renderRow, storeId);
		
		processCharts(request, renderRow, storeId);
		
		return pageCount;
	}	
	
	/**
	 * An empty chart list inserts nothing. For each chart, the downloaded bytes are compressed,
	 * and the MD5 of the compressed bytes becomes the stored hash name, filed under the chart's
	 * relative path.
	 */
	private void processCharts(ISCRequest request, IRenderRow renderRow, String storeId) throws CMException {
		List<IChartDelegate.ChartEntry> charts = chartDelegate.getCharts(request, storeId);
		
		IResourceNameGenerator resNameGenerator = new HashResourceNameGenerator("r_" + renderRow.getIntField(RenderRow.RenderField.RENDERID));
		ResourceDownloadManager dlManager = new ResourceDownloadManager(inputStreamFactory,
				 new ImageTranscoder(inputStreamFactory, tmpStore), c8Configuration, false, resNameGenerator);
				
		//loop to download each of the charts, compress the downloaded data,
		//assign it a hash name and write it to database
		Iterator<IChartDelegate.ChartEntry> it = charts.iterator();
		while (it.hasNext()) {
			IChartDelegate.ChartEntry entry = it.next();
		
			String downloadPath = entry.getDownloadUrl();
			String fixedDownloadPath = dlManager.fixDownloadPath(downloadPath, false);
			IResourceDownloadManager.ResourceEntry resEntry = dlManager.downloadResource(downloadPath, fixedDownloadPath, false,
					request.extractCookies(), null, 3);
			
			byte[] bytes = resEntry.toByteArray(resEntry.getInputStream());
			
			//compress the downloaded content
			byte[] compressedBytes = CompressionHelper.compress(bytes);
			
			//now compute hash name and use that as the final name of the resource
			String hash = DigestUtils.md5Hex(compressedBytes);
			
			// A failed insert is logged and rethrown, so the remaining charts in the list are
			// skipped.
			try {
				database.insertResource(renderRow.getIntField(RenderRow.RenderField.RENDERID), entry.getRelativePath(), 
						hash, compressedBytes, 16, -1, -1);
			}
			catch (CMException e) {
				VM.log(CLASS, 3, "failed to insert resource to DB", e); //$NON-NLS-1$
				throw e;
			}
		}
	}
	
	/**
	 * Pairs the single iframe found in the wrapper with the wrapper HTML after its resources were
	 * rewritten.
	 */
	public class ParseResult {
		
		private IResourceDownloadManager.ResourceEntry iframeEntry;
		private byte[] newWrapper;
		
		public ParseResult(IResourceDownloadManager.ResourceEntry iframeEntry, byte[] wrapper) {
			this.iframeEntry = iframeEntry;
			this.newWrapper = wrapper;
		}
		
		public IResourceDownloadManager.ResourceEntry getIframeEntry() {
			return iframeEntry;
		}
		
		public byte[] getNewWrapper() {
			return newWrapper;
		}
	}
	
 
	/**
	 * With replaceFirst the placeholder is read as a regular expression and only its first match
	 * changes, while quoteReplacement keeps any $ or \ in the inserted text literal. Without it,
	 * String.replace swaps every literal occurrence.
	 */
	private byte[] resolvePlaceHolder(byte[] baseDoc, String placeHolder, String replacedBy, boolean replaceFirst) {
		try {
			String outputString = new String(baseDoc, "UTF-8"); //$NON-NLS-1$
			String res;

			if (replaceFirst)
				res = outputString.replaceFirst(placeHolder, Matcher.quoteReplacement(replacedBy));
			else
				res = outputString.replace(placeHolder, replacedBy);
			
			return res.getBytes("UTF-8"); //$NON-NLS-1$
		}
		catch (IOException io) {
			// UnsupportedEncodingException from the UTF-8 conversions is an IOException and is
			// rethrown unchecked.
			throw new RuntimeException(io.getMessage(), io);
		}
	}
	
	private ParseResult parseWrapperHTML(ISCRequest request, IRenderRow renderRow, byte[] wrapperContent) throws Exception {
		OutputStreamWriter osw = null;

		try {
			Hashtable<String,String> cookies = request.extractCookies();	

			// Resources are named with the prefix "r<renderId>_", so for render 42 they start with
			// "r42_".
			HTMLResourceHandler handler = new HTMLResourceHandler(inputStreamFactory, c8Configuration, 
					"r" + renderRow.getIntField(RenderRow.RenderField.RENDERID) + "_", cookies, //$NON-NLS-1$ //$NON-NLS-2$
					database, renderRow.getIntField(RenderRow.RenderField.RENDERID), new ImageTranscoder(inputStreamFactory, tmpStore));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();		
			osw = new OutputStreamWriter(baos, "UTF-8");  //$NON-NLS-1$

			handler.setOutStreamWriter(osw);
			// The wrapper is parsed with no saved output host, unlike the iframe pages, which get
			// one built from the iframe's download URL.
			handler.setSavedOutputHost(null);
			handler.doParse(new ByteArrayInputStream(wrapperContent), null);		
			// OutputStreamWriter buffers encoded text, so without this flush the byte array read
			// below could be incomplete.
			osw.flush();

			List<IResourceDownloadManager.ResourceEntry> iframes = handler.getiFrameResources();
			// The rest of the processing assumes exactly one iframe. Zero or several iframes fail
			// with code 2000.
			if (iframes.size() != 1) { 
				throw new CMException(2000,
					"there is no or more than one iframe in the saved output"); //$NON-NLS-1$
			}
			ParseResult result = new ParseResult(iframes.get(0), baos.toByteArray());
			
			return result;
		} finally {
			// A failure to close is only logged, so it never hides the result or an earlier
			// exception.
			try {
				if(osw != null) {
					osw.close();
				}
			} catch (Exception e) {
				VM.log(CLASS, 3, "failed to close outputStream."); //$NON-NLS-1$
			}
		}
	}

	private int processiFrameContent(ISCRequest request, IRenderRow renderRow, String storeId) throws Exception  {
		byte[] wrapperStream = getViewerWrapperHTML(request, storeId);
		
		ParseResult result = parseWrapperHTML(request, renderRow, wrapperStream);
		// From here on, the rewritten wrapper replaces the fetched one and is the template for
		// every assembled page.
		wrapperStream = result.getNewWrapper();
		
		IResourceDownloadManager.ResourceEntry iframeEntry = result.getIframeEntry();
		int pageCount = parseAndAssembleiFrame(request, renderRow, wrapperStream, iframeEntry);

		return pageCount;
	}	 
	
	/**
	 * Fetches the wrapper for the store ID from the viewer, then asks the context data delegate
	 * for JSON. A null or empty answer leaves the wrapper unchanged, with its placeholder still in
	 * place.
	 */
	private byte[] getViewerWrapperHTML(ISCRequest request, String storeId) throws Exception {
		ViewerService viewer = new ViewerService(request, 
				c8Configuration.getC8DispatcherUrl(), c8Configuration.getC8GatewayUrl(), inputStreamFactory, c8Configuration.getHtml5PromptsFlag());
		
		byte[] wrapperStream = viewer.getWrapperHtmlFromViewerForSavedOutput(request, storeId);
		C8Connection connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy());
		
		// retrieve RSVP contextData and embed into the wrapper
		String ctxData = getContextDataAsJson(connection, request, storeId );
		
		// The placeholder includes its surrounding quotes, so the JSON replaces the whole quoted
		// token and only its first match is replaced.
		if (ctxData != null && ctxData.length() != 0){
			return resolvePlaceHolder(wrapperStream, CONTEXT_DATA_PLACE_HOLDER, ctxData, true);
		}
		else{
			return wrapperStream;
		}		
	}

	String getContextDataAsJson(C8Connection connection,
            ISCRequest request, String storeID) {
		return contextDataDelegate.getContextDataAsJson(connection,
                request, storeID);
    }
	
	
	/**
	 * Returns the number of pages the iframe parser found, whatever tab indexes were chosen. The
	 * iframe's input stream is closed in every case.
	 */
	private int parseAndAssembleiFrame(ISCRequest request, IRenderRow renderRow, 
			byte[] wrapperStream, IResourceDownloadManager.ResourceEntry iframeEntry) throws CMException, IOException,
			UnsupportedEncodingException, SAXException {
			
		try {
			HTMLSavedOutputPageParser pages = new HTMLSavedOutputPageParser();
			pages.parse(iframeEntry.getInputStream());
			
			// TODO: make it more efficient and not to parse page any more
			for (int i = 0; i < pages.getPageCount(); i++) {
				// Single-element array and final list act as out-parameters the anonymous
				// TabInfoHandler can write to.
				final ArrayList<String> tabList = new ArrayList<String>();
				final String[] selectedTab = new String[1];
			
				Hashtable<String,String> cookies = request.extractCookies();
				// The rewritten HTML is already a whole page (skeleton and page content), so it is
				// stored below as it is.
				final String parsedPage = parsePageHtml(pages.getPage(i), cookies, iframeEntry.getDownloadURL(), tabList, selectedTab, renderRow);
			
				String resourcePath[] = new String[1];
				String tabSpecifier[] = new String[1];
			
				// For a tabbed page the returned index comes from the tab's stored page count, not
				// from i, so the page name below may differ from the i-th page name.
				int pageIndex = handleTabs(selectedTab[0], tabList, i, resourcePath, tabSpecifier);
				
				// The tab specifier, when set, is appended so each tab's page gets its own
				// resource path.
				String pagePath = pages.getPageName(pageIndex) + (tabSpecifier[0] == null ? "" : tabSpecifier[0]);		
				// Every occurrence of the iframe placeholder in the wrapper copy is replaced by
				// this page's path.
				byte[] assembledPage = resolvePlaceHolder(wrapperStream, "####MobileIFrameData####", pagePath, false);
				
				// The assembled wrapper is stored under the wrapper page name from handleTabs, and
				// the rewritten page under pagePath.
				processResource(assembledPage, resourcePath[0], renderRow);
				processResource(parsedPage.getBytes("UTF-8"), pagePath, renderRow);
			}
		
			return pages.getPageCount();
		} finally {
			try {
				if(iframeEntry.getInputStream() != null) {
					iframeEntry.getInputStream().close();
				}
			} catch (Exception e) {
				VM.log(CLASS, 3, "failed to close inputStream."); //$NON-NLS-1$
			}
		}
	}
	
	
	/**
	 * Rewrites one iframe page's resources and returns the page as a UTF-8 string. Tab IDs met
	 * while parsing are added to tabList in order, and the selected tab, if any, ends up in
	 * selectedTab[0].
	 */
	private String parsePageHtml(String page, Hashtable<String,String> cookies, String downloadUrl, 
			final ArrayList<String> tabList, final String[] selectedTab, IRenderRow renderRow) throws SAXException, IOException {
		OutputStreamWriter osw = null;
		
		try {
			HTMLResourceHandler handler = new HTMLResourceHandler(inputStreamFactory, c8Configuration, 
					"r" + renderRow.getIntField(RenderRow.RenderField.RENDERID) + "_", cookies, //$NON-NLS-1$ //$NON-NLS-2$
					database, renderRow.getIntField(RenderRow.RenderField.RENDERID), new ImageTranscoder(inputStreamFactory, tmpStore));		
	
			InputStream isPage = new ByteArrayInputStream(page.getBytes("UTF-8")); //$NON-NLS-1$
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			osw = new OutputStreamWriter(baos, "UTF-8");  //$NON-NLS-1$
			
			handler.setOutStreamWriter(osw);
			handler.setSavedOutputHost(new SavedOutputHost(downloadUrl));
			handler.doParse(isPage, new TabInfoHandler() {
				
				@Override
				public void tabIdEncountered(String tabId) {
					tabList.add(tabId);				
				}
				
				@Override
				public void selectedTabEncountered(String tabId) {
					selectedTab[0] = tabId;
				}
			});		
			osw.flush();
			
			// The writer is flushed just above so that the encoded bytes are complete before
			// decoding.
			return baos.toString("UTF-8");
		} finally {
			try {
				if(osw != null) {
					osw.close();
				}
			} catch (Exception e) {
				VM.log(CLASS, 3, "failed to close outputStream."); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Chooses the wrapper page name, written to pageDoc[0], and returns the page index to use.
	 * Without a selected tab the index stays as given, so page 0 gets generateWrapperPageName(1).
	 * With a selected tab the index comes from that tab's stored info, which is then updated and
	 * saved back on the render row.
	 */
	private int handleTabs(String selectedTab, ArrayList<String> tabList, int pageIndex, String pageDoc[], String tabSpecifier[]) {
		int newPageIndex = pageIndex;
		
		if (selectedTab != null) {
			//selectedTab displays the currently displayed tab
			//we need to set up the tabInfo to ensure that the 'hasMorePages' flag is correctly set for that tab
			
			String selectedTabHash = CMStringHelper2.md5Hash(selectedTab);
			
			TabInfoList tabInfoList = renderRow.getTabInfoList();
			
			//there may be no tabInfoList.  In this case, we need to generate it
			if (tabInfoList == null)
				tabInfoList = ViewerReportOutputProcessor.generateTabInfo(tabList);
			
			TabInfoList.TabInfo tabInfo = tabInfoList.getTabInfo(selectedTabHash);
			
			// A pageCount of -1 gives index 0 and the name for page 1, and the count becomes 1.
			// The next page for the same tab reads 1, gets the name for page 2, and the count
			// becomes 2.
			if (tabInfo.pageCount == -1) {
				//this tab has not been seen before
				
				newPageIndex = 0;
			}
			else
				newPageIndex = (tabInfo.pageCount);

			//however newPageIndex is 0-based, and we need the number, so we increment it
			pageDoc[0] = ReportCompiler.generateWrapperPageName(newPageIndex + 1);
			tabInfo.pageCount = (newPageIndex + 1);
			// The tab is marked as having no more pages.
			tabInfo.hasMorePages = false;
			
			tabInfoList.addTabInfo(tabInfo);
			renderRow.setTabInfoList(tabInfoList);
			
			// The original loop index is passed on, not the tab-derived one, so BASEDOC is only
			// set for the first iframe page.
			handleSelectedTab(pageDoc, tabSpecifier, selectedTab, tabList, pageIndex);
		}
		else {
			pageDoc[0] = ReportCompiler.generateWrapperPageName(newPageIndex + 1);
		}
		
		return newPageIndex;
	}
	
	/**
	 * Adds the selected tab to the wrapper path and also records the tab part alone, built from an
	 * empty path. BASEDOC on the render row is set only for the first page.
	 */
	private void handleSelectedTab(String[] iframeURL, String[] tabSpecifier, String selectedTab, ArrayList<String> tabs, int pageIndex) {
		
	    // amptab for selected tab
		if (selectedTab != null) {
			iframeURL[0] = ViewerReportOutputProcessor.addTabToPath(iframeURL[0], selectedTab, tabs);
			tabSpecifier[0] = ViewerReportOutputProcessor.addTabToPath("", selectedTab, tabs); //$NON-NLS-1$
			
			if (pageIndex == 0) {
				renderRow.setField(RenderRow.RenderField.BASEDOC, iframeURL[0]);
			}
		}
	}
	
	/**
	 * Matches the name handleTabs gives the first wrapper page when no tab is selected.
	 */
	@Override
	public String getBaseDoc() {
		return ReportCompiler.generateWrapperPageName(1);
	}

	@Override
	public String getStoreID() {
		return savedOutput.getStoreID();
	}	
}
