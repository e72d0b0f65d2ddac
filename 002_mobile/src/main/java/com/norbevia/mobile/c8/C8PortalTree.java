package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This class will assume that the incoming root set of locators are portalRoots. The tree operations
 * consist of finds, which are delegated to a query machine rooted at the consumer root.
 */
public final class C8PortalTree implements IC8PortalTree {
	
	private static final Class<C8PortalTree> CLASS = C8PortalTree.class;
	
	static final String KEYWORD_QUERY_TEMPLATE;

	static{

		// The template is built once per class load from the supported type list; '{1}' is the
		// slot the keyword is formatted into.
		StringBuffer buf = new StringBuffer();			
		for (int i=0; i<C8.C8_SUPPORTED_OBJECT_TYPE.length; i++) {
			// Each supported type gets a personal-folder query too, so every /content term is
			// followed by " | " and only the last ~ term is not.
			buf.append("/content//" + C8.C8_SUPPORTED_OBJECT_TYPE[i] +  "[contains(@defaultName,'{1}')][permission('execute')]");
			buf.append(" | ");			
		}		
		// These terms search the user's own folders (~) with the same name and execute-permission
		// filters.
		for (int i=0; i<C8.C8_SUPPORTED_OBJECT_TYPE.length; i++) {	
				buf.append("~//" + C8.C8_SUPPORTED_OBJECT_TYPE[i] + "[contains(@defaultName,'{1}')][permission('execute')]");
				if (i != C8.C8_SUPPORTED_OBJECT_TYPE.length-1){
					buf.append(" | ");
				}
		}
		
		KEYWORD_QUERY_TEMPLATE = buf.toString();
	}

	private final ICMQueryMachine queryMachine;
	
	/**
	 * Creates a portal tree rooted at the public content root of the given connection.
	 * 
	 * @param c8conn
	 * @throws CMException
	 */
	public C8PortalTree(C8Connection c8conn) throws CMException{

		ICMQueryMachine qm = new C8ConnectionCMQueryMachine(c8conn);
		// The public root carries a source path built from its encoded name, so paths resolve
		// relative to /content.
		queryMachine = new ConsumerRooter(qm, initPublicRoot(null,qm));
	}

	/**
	 * 	Create a Portal Tree based on a consumer root query
	 *
	 * @param consumerRoot
	 * @param envelope
	 * @return
	 * @throws CMException
	 */
	public static IC8PortalTree create(String consumerRoot, BIBusEnvelope envelope) throws CMException
	{
		ICMQueryMachine qm = new BiBusEnvelopeCMQueryMachine(envelope);
		ConsumerRooter cr;
		C8.PortalItem root =initPublicRoot(null, qm);

		if (null != consumerRoot)
		{
			cr = new ConsumerRooter(qm, root);

			// The consumer root query is run against the public content root; only the first match
			// is used.
			C8.PortalItem[] portalRoots = cr.findFromCMQuery(consumerRoot);

			// If this doesn't work, we default to content
			if (null != portalRoots && portalRoots.length > 0)
			{
				root = portalRoots[0];
			}
		}
		// The private constructor builds a second query machine on the same envelope, rooted at
		// the chosen item.
		return new C8PortalTree(root, envelope);
	}

	private C8PortalTree(C8.PortalItem consumerRoot, BIBusEnvelope envelope) throws CMException
	{
		ICMQueryMachine qm = new BiBusEnvelopeCMQueryMachine(envelope);		
		queryMachine = new ConsumerRooter(qm, initPublicRoot(consumerRoot, qm));
	}
	
	
	private static C8.PortalItem initPublicRoot(C8.PortalItem consumerRoot, ICMQueryMachine qm) throws CMException{
		C8.PortalItem publicRootItem = consumerRoot;
		
		// Without a consumer root, use /content with a source path built from its name
		if (publicRootItem == null){
	        	// Assumes /content always returns at least one item; an empty result would throw
	        	// an index exception here.
	        	C8.PortalItem[] publicRoots = qm.findFromCMQuery("/content");	            
	            publicRoots[0].sourcePath = getPublicRootPath(publicRoots[0].defaultName);
	            publicRootItem = publicRoots[0];
		}
		
		return publicRootItem;
	}
	

	/**
	 * The content root name is encoded as one source path element and prefixed with "/".
	 */
	public static String getPublicRootPath(String contentRootName) {
		return "/" + CMUrlHelper.encodeSourcePathElement(contentRootName);
	}

	
	/*
	 * convenience methods
	 */
	/**
	 * This is the finest searcher, trying to find the best item that fits
	 * the argument sourcePath. This should not be confused with a set retriever.
	 * 
	 * @param portalPath
	 * @return
	 * @throws CMException
	 */
	public C8.PortalItem findItemFromSourcePath(String portalPath) throws CMException{
		// Returns only the first match; an empty result becomes error 1101 with the path as its
		// argument.
		C8.PortalItem[] item = this.findFromSourcePath(portalPath);

		if(item.length > 0){
			return item[0];
		}		
		throw new CMException(1101, new String[]{ portalPath });
	}

	/**
	 * Just the concatenation of everything matching in the portaltree from portalpath
	 * 
	 * @param portalPath
	 * @return
	 * @throws CMException
	 */
	@Override
	public C8.PortalItem[] findFromSourcePath(String portalPath) throws CMException
	{
		// "/" stands for the root items: the personal folder contents and /content
		if (portalPath.equals("/")) //The root item(s)
		{
			List<C8.PortalItem> rootItems = new ArrayList<C8.PortalItem>();
			
			// Personal folder items come first, then /content, so callers see that order.
			C8.PortalItem[] aclItems = queryMachine.findFromCMQuery("~/*");
			rootItems.addAll(Arrays.asList(aclItems));
			
			C8.PortalItem[] contentItems = queryMachine.findFromCMQuery("/content");
			rootItems.addAll(Arrays.asList(contentItems));
			return rootItems.toArray(new C8.PortalItem[rootItems.size()]);
		}
		
		return queryMachine.findFromSourcePath(portalPath);
	}
	
	@Override
	public C8.PortalItem findItemFromCMQuery(String cmQuery) throws CMException{
		C8.PortalItem[] item = queryMachine.findFromCMQuery(cmQuery);
		
		if(item.length > 0){
			return item[0];
		}
		
		// Unlike findItemFromSourcePath, the 1101 message is formatted here with the default
		// locale.
		String errorString = SERes.singleton.formatString("1101", new String[] {cmQuery}, Locale.getDefault());
		throw new CMException(1101, errorString);

	}

	@Override
	public C8.PortalItem[] findFromCMQuery(String cmQuery) throws CMException{
		return queryMachine.findFromCMQuery(cmQuery);
	}
	
	/**
	* Just the concatenation of everything matching in the portaltree from keyword query
	* 
	* @param keyword
	* @return
	* @throws CMException
	*/ 
	@Override
	public C8.PortalItem[] findFromKeyword(String keyword)  throws CMException{
		// A null template means the keyword is null, empty or has both quote kinds; an empty array
		// is returned without querying.
		String queryT = getKeywordQueryTemplate(keyword);

		if ( null == queryT ) return new C8.PortalItem[0];

		String cmQuery = CMStringHelper.formatString(queryT, keyword);

		return queryMachine.findFromCMQuery(cmQuery);
	}

	private static String getStoreIDQuery(String storeID) throws CMException {
		// a store ID is a single quoted literal and cannot contain the quote character
		if (storeID.indexOf('\"') != -1) {
			throw new CMException(1101, new String[]{ storeID });
		}
		return "storeID(\"" + storeID + "\")";
	}

	/**
	 * The template quotes with single quotes; a keyword holding one switches every quote in it to
	 * double, so a keyword holding both cannot be quoted and is refused.
	 */
	static String getKeywordQueryTemplate(String keyword) {
		//check if the keyword is bad
		if ( null == keyword || keyword.length() == 0 ||
				( keyword.indexOf('\'') != -1 && keyword.indexOf('\"') != -1) )
			return null;

		//First try the keyword with single quotes
		String queryT = KEYWORD_QUERY_TEMPLATE;

		//If keyword has single quote then replace all single quotes in query
		//template with double quotes
		if ( keyword.indexOf('\'') != -1 ) {
			queryT = queryT.replace('\'','\"');
		}
		
		return queryT;
	}


	/**
	 * find method
	 * 
	 *  If the query has a cm, source or store prefix, we find the item
	 *  accordingly. Otherwise we try it as a source path, then as a cm
	 *  path and finally as a store id. If all of these fail, null is
	 *  returned.
	 * 
	 * @param portalQuery
	 * @return
	 * @throws CMException
	 */
	@Override
	public final C8.PortalItem[] find(String portalQuery) throws CMException{

		// Prefixed queries are answered only by their own kind; any error except 1112 is logged
		// and gives null.
		try {
			if (portalQuery.startsWith(CMPATH)){
				return findFromCMQuery(portalQuery.substring(CMPATH.length()));
			}
			else if (portalQuery.startsWith(SOURCEPATH)){
				return findFromSourcePath(portalQuery.substring(SOURCEPATH.length()));
			}
			else if (portalQuery.startsWith(STOREID)){
				return findFromCMQuery(getStoreIDQuery(portalQuery.substring(STOREID.length())));
			}
		}
		catch (CMException cme){
			// Error 1112 is the one failure always passed on instead of being swallowed.
			if ( cme.getErrorCode() == 1112 )
				throw cme;
			VM.log(CLASS, 2, cme);
			return null;
		}
		
		
		C8.PortalItem[] portalItems = null;

		// Without a prefix the query is tried as a source path, then a CM query, then a store ID,
		// each only after the previous one throws.
		try{
			portalItems = findFromSourcePath(portalQuery);
		}
		catch (CMException ce)
		{
			if ( ce.getErrorCode() == 1112 )
				throw ce;
			
			VM.log(CLASS, 1, "Couldn't find report as a sourcePath: " + portalQuery );
			try
			{
				if (portalItems == null){
					portalItems = findFromCMQuery(portalQuery);
				}
			}
			catch (CMException cme){	
				VM.log(CLASS, 1, "Couldn't find report as a cmPath: " + portalQuery );
				try	{
					portalItems = findFromCMQuery(getStoreIDQuery(portalQuery));
					if ( null == portalItems) {
						VM.log(CLASS, 1, "Couldn't find report as a storeId: " + portalQuery);
					}
				}
				catch (CMException e) {
					// This checks the source path error, not the store ID error, so only a 1112
					// from the first attempt is rethrown here.
					if ( ce.getErrorCode() == 1112 )
						throw ce;
					VM.log(CLASS, 1, "Couldn't find report as a storeId: " + portalQuery);
				}
			}
		}

		if (portalItems != null) {
			VM.log(CLASS, 0, portalItems +"");
			return portalItems;
		} else {
			
			VM.log(CLASS, 2, "Could not determine storeID for item from either the reportPath or reportSource or storeId."  );
			return null;
		}
	}
		
	/**
	 * find method. We find the portal item using the storeID if given,
	 * otherwise using the reportSource as a sourcePath. Failing both, the
	 * reportPath is tried as a sourcePath, then as a cmPath and finally
	 * as a storeID.
	 * 
	 * @param storeID
	 * @param reportPath
	 * @param reportSource
	 * @return
	 * @throws CMException
	 */
	@Override
	public C8.PortalItem findItem(String storeID, String reportPath, String reportSource ) throws CMException {
		C8.PortalItem item = null;
		
		// Precedence: storeID, then reportSource, then reportPath; only reportPath gets the
		// fallbacks.
		if (storeID != null) {
			item = this.findItemFromCMQuery(getStoreIDQuery(storeID));
		} else if ( reportSource != null ) {
			item = this.findItemFromSourcePath(reportSource);
		} else if ( reportPath != null ) {
			
			// The source path error is kept so it, not a later fallback error, reaches the caller
			// when every attempt fails.
			CMException firstException = null;
			try	{
				item = this.findItemFromSourcePath(reportPath);
			}catch (CMException ce){
				firstException = ce;
				if ( ce.getErrorCode() == 1112 )
					throw ce;
				
				VM.log(CLASS, 1, "Couldn't find report as a sourcePath: " + reportPath );
				try	{
					if (item == null){
						item = this.findItemFromCMQuery( reportPath );
					}
				}catch (CMException cme){
					if ( ce.getErrorCode() == 1112 )
						throw ce;
					
					VM.log(CLASS, 1, "Couldn't find report as a cmPath: " + reportPath );
					try	{
						item = this.findItemFromCMQuery(getStoreIDQuery(reportPath));
						if ( null == item) {
							VM.log(CLASS, 1, "Couldn't find report as a storeId: " + reportPath);
						}
					}catch (CMException e){
						if ( ce.getErrorCode() == 1112 )
							throw ce;
						VM.log(CLASS, 1, "Couldn't find report as a storeId: " + reportPath);
					}
				}
						
				if ( null == item ) {
					throw firstException;
				}
			}
		}

		if (item != null) {
			VM.log(CLASS, 0, item+"");
			return item;
		} else {
			// Reached only when all three arguments are null.
			CMException ce = new CMException(1137,"Could not determine storeID for item from either the reportPath or reportSource.");
			VM.log(CLASS, 2, ce);
			throw ce;
		}
	}
	
	@Override
	public C8.PortalItem dereferenceShortcut(C8.PortalItem pi) throws CMException
	{
		// item type 55 is a shortcut; follow it until a non-shortcut is reached
		if (55 == pi.itemType)
		{
			// The shortcut's source path is resolved through find; anything but exactly one result
			// is error 1160.
			C8.PortalItem[] originals = find(pi.sourcePath);
			if (null == originals || 1 != originals.length)
			{
				throw new CMException(1160, "Portal item for shortcut was not retrieved.");
			}
			pi = originals[0];
			// Recursion follows chains of shortcuts; a cycle among shortcuts would not end.
			return dereferenceShortcut(pi);
		}
		return pi;
	}

	/**
	 * Prefixes recognised by find to pick the lookup kind.
	 */
	public static final String CMPATH = "cm:";

	public static final String SOURCEPATH = "source:";

	public static final String STOREID = "store:";
	
	public ICMQueryMachine getQueryMachine(){
		return queryMachine;
	}



}
