/*
 * Runs delivery of a scheduled report to mobile recipients. Construction gets a connection from
 * the request envelope, expands the recipient IDs into distinct accounts with content locales,
 * gathers the report's per-locale names and finds its portal item. handleRequest then groups the
 * delivered memo parts by locale and passes each group to SCReportManager. State built in init
 * (connection, accounts, localizedTitles, item, cmPath) is shared by every later step, so
 * handleRequest relies on construction having finished. Each locale group reaches only the
 * accounts whose closest output locale equals that group's locale, and their database user IDs are
 * created the first time they are seen.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8CMClass;
import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.c8.C8PortalTree;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8PortalTree;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.LocaleHelper;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ScheduledReportHandlerImpl implements IHandler {
	/**
	 * Service ID passed to setDoTrustedRequest when signing the distribution-member expansion
	 * query.
	 */
	private static final String MOBILE_SERVICE_ID = "MOBILE";
	private static final String DEFAULT_NAME = "defaultName";
	private static final String SEARCH_PATH = "searchPath";
	private static final String CONTENT_LOCALE = "contentLocale";
	private static final String NAME = "name";
	
	private static final Class<ScheduledReportHandlerImpl> CLASS = ScheduledReportHandlerImpl.class;
	private final IMobileDatabase database;
	private final IMultiPartStreamProvider multiPartStreams;
	private final List<String> recipients;
	private final IInputStreamFactory inputStreamFactory;
	private final IC8Configuration c8Configuration;
	private final List<String> outputLocales;
	private final SyncStrategyFactory syncStrategyFactory;
	/**
	 * Holds the search path returned by the localized-name query, or the constructor's cmPath when
	 * that query fails; handleRequest refuses to run when it is null.
	 */
	private String cmPath;
	private String burstValue;
	private C8Connection connection;
	/**
	 * Distinct recipient accounts, one per search path, built in init by expandMemember and
	 * filtered per locale group in handleRequest.
	 */
	private AccountEntry accounts[];
	private IC8PortalTree c8PortalTree;
	protected C8.PortalItem item;
	/**
	 * Report names keyed by the locale string the content store returned with them; filled by
	 * getLocalizedReportTitles and read by getLocalizedPortalItem.
	 */
	private HashMap<String, String> localizedTitles;
	private SCReportManager reportManager;
	private String execId;
	/**
	 * Memo parts of the run; handleRequest groups them by getLocaleOrCID and treats parts marked
	 * CONTEXT as attachments to the preceding kept part.
	 */
	private List<MemoPartComposite> memoParts;
	
	
	/**
	 * Recipient account: its search path both deduplicates accounts and is the user name looked up
	 * in the database, while contentLocale decides which locale group reaches it.
	 */
	protected class AccountEntry {
		private java.lang.String searchPath;
		private java.lang.String contentLocale;
		
		public AccountEntry(String searchPath, String contentLocale) {
			super();
			this.searchPath = searchPath;
			this.contentLocale = contentLocale;
		}
		
		public java.lang.String getSearchPath() {
			return searchPath;
		}
		
		public void setSearchPath(java.lang.String searchPath) {
			this.searchPath = searchPath;
		}
	}


	public ScheduledReportHandlerImpl(
		SCConfiguration configuration,
		IMobileDatabase database,
		IMultiPartStreamProvider streams,
		List<String> recipients,
		List<String> locales,
		IInputStreamFactory inputStreamFactory,
		IC8Configuration c8Configuration,
		IPersistenceStore tmpStore,
		ISCRequest request,
		String cmPath,
		IThreadPool threadPool,
		String burstValue,
		String execId,
		SyncStrategyFactory syncStrategyFactory,
		List<MemoPartComposite> memoParts) throws CMException {
		super();

		this.database = database;
		this.multiPartStreams = streams;
		this.recipients = recipients;
		this.outputLocales = locales;
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
		this.burstValue = burstValue;
		this.execId = execId;
		this.syncStrategyFactory = syncStrategyFactory;
		this.memoParts = memoParts;
		
		// init must run after the assignments above, because populateMemberCache and
		// getLocalizedReportTitles read the field this.c8Configuration rather than the argument.
		init(configuration,
		     database, recipients, inputStreamFactory, 
		     c8Configuration, tmpStore, request, cmPath,
		     threadPool);
	}

	protected void init(
		SCConfiguration configuration, IMobileDatabase database, List<String> recipients,
		IInputStreamFactory inputStreamFactory,
		IC8Configuration c8Configuration,
		IPersistenceStore tmpStore,
		ISCRequest request,
		String cmPath,
		IThreadPool threadPool
	) throws CMException {
		// A null connection aborts construction with CMException 1162, so no handler exists
		// without a connection.
		this.connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy());
		if (this.connection == null) {
			String details = "failed to establish C8Connection from biBusEnvelope";
			VM.log(CLASS, 3, details);
			throw new CMException(1162, details);
		}
		C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl(); 
		this.reportManager = new SCReportManager(inputStreamFactory, database, null, c8Configuration, 
		                                         tmpStore, configuration, threadPool, portalTreeQueryMachineFactory);
		// Recipients are expanded before the report lookup; a recipient whose expansion returns no
		// rows is only logged and adds no accounts.
		this.accounts = expandMemember(request,recipients);
		this.c8PortalTree = new C8PortalTree(this.connection);
		localizedTitles = new HashMap<String, String>();
		try {
			// A null or empty cmPath is only logged here; the lookup below still runs, and if it
			// throws, the catch keeps that same cmPath.
			if( (cmPath == null) || (cmPath.length() == 0)) {
				VM.log(CLASS, 3, "Failed to find content location for report." );
			}
			
			//Before getting a portal item, check whether the report name is localized. If yes, get a title from the name property of the cm object;
			//If not, cmPath is not changed. 
			//Keep all localized titles, then based on the output locale to get a proper title.
			this.cmPath = getLocalizedReportTitles(request, cmPath, localizedTitles);
		} catch (Exception e) {
			String details = "failed to get localizedReportTitles";
			VM.log(CLASS, 3,  details, e);
			// Falling back to the given cmPath lets construction continue when the name query
			// fails; localizedTitles may then be empty, in which case getLocalizedPortalItem
			// leaves sourcePath unchanged.
			this.cmPath = cmPath;
		}
		
		// The item is found by the path the name query returned, and every localized item is
		// copied from it.
		this.item = this.c8PortalTree.findItem(null, this.cmPath,  null);
	}

	@Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request)
	throws Exception {
		// block scheduled runs for non-active reports (type 57) unless regular reports are enabled
		if(!c8Configuration.getMobileEnableC11RegularReportsFlag() && item.itemType != 57){
			String details = "Scheduled run for non-active reports is not supported and blocked.";
			VM.log(CLASS, 2, details);				
			return SCResponse.fromXml("");
		}
		
		// Checked after the gate, so a blocked run never reaches this CMException 1137.
		if(this.cmPath == null) {
			String details = "No cmPath available for the report";
			VM.log(CLASS, 3, details);
			throw new CMException(1137, details);
		}
			
		// log when there is no one to push to
		if(this.recipients.size() == 0) {
			VM.log(CLASS, 2, "No Mobile recipients found for this scheduled report!");
		}
		
		// parts maps each locale to its kept memo parts in arrival order; contextMemoParts maps a
		// kept part to the CONTEXT part that came after it.
		HashMap<String, List<MemoPartComposite>> parts = new HashMap<String, List<MemoPartComposite>>();
		Map<MemoPartComposite, MemoPartComposite> contextMemoParts = new HashMap<MemoPartComposite, MemoPartComposite>();

		// last is the most recent part kept, not the most recent part seen. A CONTEXT part after a
		// filtered-out part attaches to the kept part before it. A CONTEXT part before any kept
		// part is stored under a null key. A second CONTEXT after the same part replaces the
		// first.
		MemoPartComposite last = null;
		for( int i=0; i<memoParts.size(); i++ ) {
			MemoPartComposite mp = memoParts.get( i );
			String locale = mp.getLocaleOrCID();
			
			//if this one is a context, get it later
			if( "CONTEXT".equals(locale) ) {
				contextMemoParts.put( last, mp );
				continue;
			}
			
			// filter unsupported types
			String dataType = mp.getDataType();
			// Only parts whose data type starts with one of these three prefixes are delivered;
			// for example "text/html; charset=utf-8" passes while "image/png" is dropped.
			if( ! (dataType.startsWith("application/octet-stream") ||
			 		  dataType.startsWith("text/xml") ||
			 		  dataType.startsWith("text/html") ) ) {
					continue;
			}
			
			List<MemoPartComposite> partsForLocale = parts.get( locale );
			if( partsForLocale == null ) {
				partsForLocale = new ArrayList<MemoPartComposite>();
				parts.put( locale, partsForLocale );
			}
			partsForLocale.add(mp);
			last = mp;
		}
		
		// Groups come from a HashMap, so they run in no set order; each group makes at most one
		// runScheduledReport call.
		Collection<List<MemoPartComposite>> mParts = parts.values();
		for (Iterator<List<MemoPartComposite>> i = mParts.iterator(); i.hasNext(); ) {
			List<MemoPartComposite> mp = i.next();
			// The first part stands for its group, since every part in a list shares the same
			// locale key.
			MemoPartComposite memoPart = mp.get(0);
			C8.PortalItem localizedItem = getLocalizedPortalItem(memoPart.getLocaleOrCID());
			// The localized copy keeps the original item's description.
			localizedItem.defaultDescription = item.defaultDescription;
			// Accounts are filtered by the group's locale before IDs are resolved, so users are
			// only added to the database for accounts that receive this group.
			int[] targetUserIDs = convertCAMIDsToUserIDs(database, filterAccountByLocale(this.accounts, memoPart.getLocaleOrCID()));
			// A group with no matching recipients is skipped; MemoPartManager receives this
			// group's parts together with the whole CONTEXT map.
			if(targetUserIDs != null && targetUserIDs.length > 0)
				reportManager.runScheduledReport(
						request, 
						connection,
						inputStreamFactory,
						request.getCookies().getPassport(),
						localizedItem,
						targetUserIDs,
						burstValue,
						execId,
						syncStrategyFactory,
						new MemoPartManager( this.multiPartStreams, mp, contextMemoParts ) );
		}

		// return an empty document
		return SCResponse.fromXml("");
	}
	
	/**
	 * Collects accounts from every recipient into one map keyed by search path, so an account
	 * reachable through several recipients appears once. The array follows HashMap order, not
	 * recipient order.
	 */
	private AccountEntry[] expandMemember(ISCRequest request, List<String> recipents) throws CMException {
		HashMap<String, AccountEntry> members = new HashMap<String, AccountEntry>();
		for(Iterator<String> it = recipents.iterator(); it.hasNext(); ) {
			String cmID = it.next(); 
			expandMembers(request, cmID , members);
		}
		Collection<AccountEntry> s = members.values();
		return s.toArray(new AccountEntry[0]);
	}
	
	private void expandMembers(ISCRequest request, String cmID, HashMap<String, AccountEntry> membersCache)
	throws CMException {
		// The recipient ID is concatenated unchanged into the expandDistributionMembers query
		// expression.
		String queryCmd = "expandDistributionMembers(" + cmID + ")";
		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(queryCmd);
		VM.log(CLASS, 0, "expandMembers() - Sign request using service: " + MOBILE_SERVICE_ID);
		// The expansion is marked as a trusted request signed for the MOBILE service ID.
		cmqc.setDoTrustedRequest(true, MOBILE_SERVICE_ID);
		cmqc.addQueryPropertyName(DEFAULT_NAME);
		cmqc.addQueryPropertyName(SEARCH_PATH);
		cmqc.addQueryPropertyName(CONTENT_LOCALE);
		cmqc.setBIBusHeader( request.createDownstreamRequestHeader() );		
		cmqc.execute();
		List<C8CMClass> resultList = cmqc.getResultList();
		// An empty result is only logged, and that recipient then adds nothing to the cache.
		if(resultList == null || (resultList != null && resultList.isEmpty())) {
			VM.log(CLASS, 0, "Unable to push to " + cmID +" as it does not exist!");
		}
		populateMemberCache(membersCache, resultList);
	}

	/**
	 * Only cm:account rows become entries; other classes returned by the expansion are ignored. A
	 * missing contentLocale falls back to the server locale. When two rows share a search path,
	 * the first is kept and later ones are dropped, even when they carry another locale.
	 */
	protected void populateMemberCache(HashMap<String, AccountEntry> membersCache, List<C8CMClass> resultList) {
		String searchPath = null;
		String defaultName = null;
		String contentLocale = null;
		AccountEntry rie;
		for(Iterator<C8CMClass> it2 = resultList.iterator(); it2.hasNext(); ) {
			C8CMClass cmClass = it2.next();
			
			String type = cmClass.getCMClassName();
			if(type.equals("cm:account")) {
					searchPath = cmClass.getValue(SEARCH_PATH , null);
					defaultName = cmClass.getValue(DEFAULT_NAME , null);
					contentLocale = cmClass.getValue(CONTENT_LOCALE , null);
					if(contentLocale == null) {
						contentLocale = c8Configuration.getC8ServerLocale();
						VM.log(CLASS, 0, "Account: " + defaultName +" " + searchPath + 
						" Locale(Use Server locale):" + contentLocale);
					} else {
						VM.log(CLASS, 0, "Account: " + defaultName +" " + searchPath + 
						" Locale:" + contentLocale);
					}
					rie = membersCache.get(searchPath);
					if(rie == null) {
						rie = new AccountEntry(searchPath, contentLocale);
						membersCache.put(searchPath, rie);
					}
			}
		}
	}
	
	/**
	 * Builds a copy of the portal item whose sourcePath ends with the report name for
	 * currentLocale. The lookup tries the exact locale key first, then the key returned by
	 * LocaleHelper.parseLanguage, then the server locale. If all three miss, the copy keeps the
	 * original sourcePath.
	 */
	private C8.PortalItem getLocalizedPortalItem(String currentLocale) {
		C8.PortalItem newItem = new C8.PortalItem(this.item);
		//Check the localizedTitles cache
		String newTitle = localizedTitles.get(currentLocale);
		if(newTitle == null) {
			String curLanguage = LocaleHelper.parseLanguage(currentLocale);
			newTitle = localizedTitles.get(curLanguage);                          //Use language as another key
		}
		if(newTitle == null) {
			String curLanguage = c8Configuration.getC8ServerLocale();
			newTitle = localizedTitles.get(curLanguage);                          //Use server locale
		}
		if(newTitle != null) {
			// Set the newItem's sourcePath to the encoded localized title
			newTitle = CMUrlHelper.encodeSourcePathElement(newTitle);
			CMPathHelper.SplitPathResult result = CMPathHelper.splitPath(this.item.sourcePath);
			newItem.sourcePath = result.dir + newTitle;  	
			
		}
		return 	newItem;
	}

	
	
	/**
	 * Queries the object at cmPath for its search path and multilingual name, and stores every
	 * locale/name pair from cm:report rows in namesCache. Returns the search path of the last
	 * cm:report row that has one, or cmPath when there is none. The header's productLocale and
	 * contentLocale values are first replaced by the server locale.
	 */
	private String getLocalizedReportTitles(ISCRequest request, String cmPath, HashMap<String, String> namesCache) throws CMException {
		//reset the product and content locales to the server locale before querying the names
		String searchPath = cmPath;
		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(cmPath);
		cmqc.addQueryPropertyName(SEARCH_PATH);
		cmqc.addQueryPropertyName(NAME);
		Element header = request.createDownstreamRequestHeader();
		Element userPrefs = header.element("userPreferenceVars");
		if(userPrefs != null) {
			for (Iterator it = userPrefs.elementIterator("item"); it.hasNext(); ) {
				Element eNode = (Element)it.next();
				Element eName = eNode.element("name");
				Element eValue = eNode.element("value");
				if(eName.getText() != null && eName.getText().equals("productLocale")) {
					// The old value is detached and a new xsd:string-typed value element is
					// appended, so the item keeps one value holding the server locale.
					eValue.detach();
					Element valueElement = DocumentHelper.createElement("value");
					valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
					valueElement.setText(c8Configuration.getC8ServerLocale());
					eNode.add(valueElement);
				} 
				
				if(eName.getText() != null && eName.getText().equals("contentLocale")) {
					eValue.detach();
					Element valueElement = DocumentHelper.createElement("value");
					valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
					valueElement.setText(c8Configuration.getC8ServerLocale());
					eNode.add(valueElement);
				} 

			}
		}
		
		cmqc.setBIBusHeader( header );		
		cmqc.execute();
		List resultList = cmqc.getResultList();
		// Each name item maps a locale to a string; a later entry with the same locale overwrites
		// an earlier one, and items missing either child are skipped.
		for(Iterator it2 = resultList.iterator(); it2.hasNext(); ) {
			C8CMClass cmClass = (C8CMClass) it2.next();
			String type = cmClass.getCMClassName();
			if(type.equals("cm:report")) {
				searchPath = cmClass.getValue(SEARCH_PATH, searchPath);
				Element nameEl = cmClass.getItemElement().element(NAME);
				if(nameEl != null) {
					for(Iterator it3 = nameEl.element("value").elementIterator("item"); it3.hasNext(); ) {
						Element el = (Element)it3.next();
						if(el != null) {
							Element localeEl = el.element("locale");
							Element valueEl = el.element("value");
							if(valueEl != null && localeEl != null) {
								String v = valueEl.getText();
								String l = localeEl.getText();
								if(l != null && v != null) {
									namesCache.put(l, v);
								}
							}
						}
					}
				}
			}
		}
		return searchPath;
	}
	
	/**
	 * Returns one user ID per search path, in the same order and length as the input; a search
	 * path with no database user gets a newly added one.
	 */
	private int[] convertCAMIDsToUserIDs(IMobileDatabase database, String[] recipents)
	throws CMException
	{
		int[] targetUserIDs = new int[recipents.length];
		for(int i=0;i<recipents.length;i++)
		{
			String searchPath = recipents[i];
			User userRecord = database.getUser(searchPath);
			// Double-checked creation: the second lookup inside the lock on the class object keeps
			// two threads from each adding a user for the same path, as long as every creator uses
			// this lock.
			if(userRecord == null) {
				synchronized(CLASS) {
					userRecord = database.getUser(searchPath);
					if(userRecord == null) {
						userRecord = database.addUser(searchPath);
						VM.log(CLASS, 0, "added new userid " + userRecord.userID + " for username '" + searchPath + "'");
					} else
						VM.log(CLASS, 0, "found existing userid " + userRecord.userID + " for username '" + searchPath + "'");
				}
			} else
				VM.log(CLASS, 0, "found existing userid " + userRecord.userID + " for username '" + searchPath + "'");
			targetUserIDs[i] = userRecord.userID;
		}
		return targetUserIDs;
	}
	
	/**
	 * Example with outputLocales [en-us, fr-fr] and server locale en-us: fr-fr is a direct hit.
	 * fr-ca has no hit in the first pass, then matches fr-fr by language. de-de matches nothing
	 * and gets en-us, which the first pass recorded as serverLocale. With no output locales, the
	 * content locale is returned unchanged.
	 */
	private String findClosestLocale(String contentLocale) {
		/*
		 * Picks the output locale for a recipient, in this order:
		 *  1) a direct hit on the content locale;
		 *  2) an output locale with the same language;
		 *  3) the server locale, or an output locale with the server's language;
		 *  4) the content locale itself otherwise.
		 * Matching by language lets recipients of the same language share one output locale.
		 */
		String serverLocale = null;
		// Matching ignores case, but the returned string is the output locale as listed.
		for(int i=0;i<outputLocales.size();i++) {
			String locale = outputLocales.get(i);
			if(locale != null) {
				if(locale.equalsIgnoreCase(c8Configuration.getC8ServerLocale())) {
					serverLocale = locale;
				}
				if(contentLocale.equalsIgnoreCase(locale)) {
					return locale; //found a direct hit
				}
			}
		}
		for(int i=0;i<outputLocales.size();i++) {
			String locale = outputLocales.get(i);
			if(locale != null) {
				// serverLocale is set by language only when the first pass found no exact
				// server-locale entry.
				if(serverLocale == null && LocaleHelper.compareLocaleLanguage(locale, c8Configuration.getC8ServerLocale())) {
					serverLocale = locale;
				}
				if(LocaleHelper.compareLocaleLanguage(locale, contentLocale)) {
					return locale; // found a matched language
				}
			}
		}
		if(serverLocale != null) {
			return serverLocale;
		}
		return contentLocale;
	}
	
	/**
	 * Returns the search paths of accounts whose closest output locale equals currentLocale
	 * exactly, with case counting; a null currentLocale keeps every account.
	 */
	private String[] filterAccountByLocale(AccountEntry[] recipents, String currentLocale)
	throws CMException {
		List<String> targetCAMIDs = new ArrayList<String>();
		String locale;
		for(int i=0;i<recipents.length;i++) {	
			AccountEntry rie = recipents[i];
			locale = findClosestLocale(rie.contentLocale);
			VM.log(CLASS, 0, "Closest locale for " + rie.searchPath + "[locale:" + rie.contentLocale + "]" + " is " + locale);
			if(currentLocale != null && (locale == null || !locale.equals(currentLocale))) {
				VM.log(CLASS, 1, "Won't deliver the report [content locale: " + currentLocale + "] " + 
				                          "to the user: " + rie.searchPath + " [preferred locale:" + rie.contentLocale + "]" + 
				                          " because the content locale of the report does not match the user's preferred content locale!");
			} else{
				targetCAMIDs.add(rie.searchPath);
				VM.log(CLASS, 0, "matches the current locale, add it to delivery list!");
			}
		}
		return targetCAMIDs.toArray(new String[0]);
	}

	@Override
	public String getName() {
		return "scheduled";
	}

}
