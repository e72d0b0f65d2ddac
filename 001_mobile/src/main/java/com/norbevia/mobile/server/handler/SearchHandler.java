/*
 * Answers a keyword search. On Enterprise editions it runs an index search, and when that yields
 * nothing it falls back to a basic portal-tree keyword search. It then filters the items for the
 * session's platform and writes up to MAX_SEARCH_COUNT of them as report elements in XML,
 * converted to JSON when the format is json. The session supplies the portal tree, preferences,
 * platform ID and hidden-object setting. ReportOutputManager adds output details for each item,
 * and builds them beforehand only for the IOS platform.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8IndexSearch;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8PortalTree;
import com.norbevia.mobile.c8.IProductEdition;
import com.norbevia.mobile.c8.ProductEdition;
import com.norbevia.mobile.c8.ReportOutputManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.filter.ItemFilters;
import com.norbevia.mobile.vm.VM;

import java.util.Arrays;
import java.util.List;

public class SearchHandler implements IHandler {
	private static Class CLASS = SearchHandler.class;
	
	private final SCConfiguration configuration;
	private final IC8Configuration c8Configuration;
	
	
	public SearchHandler(SCConfiguration configuration, IC8Configuration c8Configuration) {
		super();
		this.configuration = configuration;
		this.c8Configuration = c8Configuration;
	}
	
	@Override
	public String getName() {
		return "search";
	}

	@Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException {

		// The query parameter is required; format defaults to xml, and any value other than json
		// yields XML.
		String keyword = request.getStringParameter(CMUrlConstants.PARAM_QUERY, null);
		String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, "xml");

		// A missing query raises CMException 1136 naming the parameter.
		if (keyword == null) {
			String details = "missing search query (" + CMUrlConstants.PARAM_QUERY[0] + ")";
			throw new CMException(1136, new String[] { CMUrlConstants.PARAM_QUERY[0] }, details);
		}

		IC8PortalTree portalTree = session.getC8PortalTree();
		C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy());
		// MAX_SEARCH_COUNT (default 40) is given to the index search and later caps the number of
		// items written.
		C8IndexSearch indexSearch = new C8IndexSearch(portalTree, c8Connection, configuration.getInt("MAX_SEARCH_COUNT", 40), session.getUserPreferenceVars());

		C8.PortalItem[] items;

		// If running on Enterprise edition of Norbevia 8, call the C8 index search.
		IProductEdition productEdition = new ProductEdition();
		if (productEdition.isEnterpriseEdition()) {
			items = indexSearch.goSearch(keyword);
		}
		else {
			// If not enterprise edition, skip the index search and use a canned
			// empty result, which may cause the code below to do a C8 basic
			// search.
			items = new C8.PortalItem[0];
		}

		String platform = request.getStringParameter(CMUrlConstants.PARAM_PLATFORM, null);
		// The first platform stored sticks: a later request with another platform parameter does
		// not change it. It is set before the IOS check and the filters read it.
		if (platform != null && session.getPlatformID() == null) {
			session.setPlatformID(platform);
		}
		if (items.length == 0) {
			// no results from the index search, turn to basic search: findFromKeyword.
			if (productEdition.isEnterpriseEdition()) {
				VM.log(CLASS, 2, "No results returned from index Search, will try a basic search...");
			}

			// When the basic search fails, its CMException is rethrown after logging, along with
			// any exception kept by the index search, so both failures appear in the log.
			try {
				items = portalTree.findFromKeyword(keyword);
			}
			catch (CMException e) {
				if (productEdition.isEnterpriseEdition()) {
					VM.log(CLASS, 3, "Both index search and basic search failed...");
				} 
				else {
					VM.log(CLASS, 3, "Basic search failed...");
				}

				if (indexSearch.getException() != null) {
					VM.log(CLASS, 3, "The exception from the index search was:", indexSearch.getException());
				}
				throw e;
			}
		}
		
		
		ReportOutputManager roManager = new ReportOutputManager(request.createRequestCopy(), c8Configuration.getC8ServerLocale());
		// Outputs are built beforehand only on IOS, yet renderToXML below is called for every
		// platform.
		if(CMStringHelper.compareStrings(session.getPlatformID(), "IOS") == 0) {
			roManager.buildReportOutputs(items);
		}

		// Filters return a copy and run before the count cap, so filtered-out items do not use up
		// MAX_SEARCH_COUNT slots.
		items = ItemFilters.getItemFilters(session.getPlatformID(), false, session.getShowHiddenObjects(), c8Configuration).applyCopy(items);

		StringBuffer result = new StringBuffer();
		if (items != null) {
			int maxCount = configuration.getInt("MAX_SEARCH_COUNT", 40);
			// Example: 55 items with the default cap of 40 give a count of 40, and only the first
			// 40 are written; null entries in that range are counted but produce no report
			// element.
			int count = items.length > maxCount ? maxCount : items.length;
			result.append(SLHelper.openTag("count"));
			result.append(count);
			result.append(SLHelper.closeTag("count"));
			for (int i = 0; i < count; ++i) {
				if(items[i] != null) {
					// The itemType label comes from getSupportedItemType, while the cmPath choice
					// below tests the raw itemType field.
					int itemType = items[i].getSupportedItemType();
					
					result.append(SLHelper.openTag("report"));
					
					result.append(SLHelper.openTag("label"));
					result.append(SLHelper.encodeXml(items[i].defaultName));
					result.append(SLHelper.closeTag("label"));
					
					result.append(SLHelper.openTag("cmPath"));
					// shortcuts report the path of their target
					if(items[i].itemType == 55){
						result.append(SLHelper.encodeXml(items[i].targetCMPath));
					}else{
						result.append(SLHelper.encodeXml(items[i].cmPath));
					}
					result.append(SLHelper.closeTag("cmPath"));
					
					result.append(SLHelper.openTag("sourcePath"));
					result.append(SLHelper.encodeXml(items[i].sourcePath));
					result.append(SLHelper.closeTag("sourcePath"));
					
					result.append(SLHelper.openTag("storeId"));
					result.append(SLHelper.encodeXml(items[i].storeID));
					result.append(SLHelper.closeTag("storeId"));
	
					result.append(SLHelper.openTag("itemType"));
					// Types without a mapping here are labelled report.
					if (itemType == 57) {
						result.append( "interactiveReport");
					}
					else if (itemType == 56) {
						result.append("dashboard");
					}
					else if (itemType == 52) {
						result.append("query");
					}
					else if (itemType == 53) {
						result.append("analysis");
					}
					else if (itemType == 55) {
						result.append("shortcut");
					}
					else if (itemType == 54) {
						result.append("reportView");
					}
					else if (itemType == 65) {
						result.append("activeReportView");
					}
					else {
						result.append("report");
					}
					result.append(SLHelper.closeTag("itemType"));
					
					// Each flag is true only when the item's permissions contain that exact name.
					List<String> p = Arrays.asList(items[i].permissions);
					result.append(SLHelper.openTag("canRead"));
					result.append(p.contains("read") ? "true" : "false");
					result.append(SLHelper.closeTag("canRead"));
					
					result.append(SLHelper.openTag("canExecute"));
					result.append(p.contains("execute") ? "true" : "false");
					result.append(SLHelper.closeTag("canExecute"));
					
					result.append(SLHelper.openTag("canTraverse"));
					result.append(p.contains("traverse") ? "true" : "false");
					result.append(SLHelper.closeTag("canTraverse"));
							
					// Appends the output XML that ReportOutputManager renders for this storeID.
					result.append(roManager.renderToXML((items[i].storeID)));
					
					result.append(SLHelper.closeTag("report"));	
				}
				else {
					VM.log(CLASS, 2, "search items[" + i + "]" + " equals null!");
				}
			}

		}
		
		// JSON is converted from the finished XML rather than built separately.
		if (fmt != null && fmt.equals("json")) {
			return SCResponse.xml2json(result.toString(),false);
		} 
		else {
			return SCResponse.fromXml(result.toString());
		}
	}

}
