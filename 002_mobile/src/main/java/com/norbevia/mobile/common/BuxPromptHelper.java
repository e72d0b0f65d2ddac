/*
 * Converts store IDs between an XML report element, a colon-separated string and a list, and
 * builds the store name used for prompt answers from request, report entry and store IDs.
 */
package com.norbevia.mobile.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class BuxPromptHelper
{
	public static List<String> getStoreIDs( Element node)
	{
		try
		{
			// The element is serialized and re-parsed as its own document so the absolute path
			// rooted at /document applies to it; a parse failure yields an empty list.
			Document doc = DocumentHelper.parseText(node.asXML());
			List nodes = doc.selectNodes("/document/pages/page/body/item/widget/extension/storeID");
			List<String> storeIDs = new ArrayList<String>();
			for (Iterator it = nodes.iterator(); it.hasNext(); ) {
				Node n = (Node)it.next();
				String storeID = n.getStringValue();
				storeIDs.add(storeID);
			}
			return storeIDs;
		}
		catch (DocumentException ex)
		{
		}
		return new ArrayList<String>();
	}
	
	public static List<String> getStoreIDs(String buxStoreIDs){
		List<String> storeIDs = new ArrayList<String>();
		String[] strings = CMStringHelper.split(buxStoreIDs, ':', true);
		for (int i = 0; i < strings.length; i++) {
			// Empty pieces are skipped, so only non-empty IDs reach the list.
			if (strings[i].length() == 0) {
				continue;
			}
			storeIDs.add(strings[i]);
		}
		return storeIDs;
	}
	
	public static String listToString(List<String> storeIDs){
		StringBuffer sb = new StringBuffer();
		// Each ID, the last included, is followed by a colon: ["a","b"] gives "a:b:", and an empty
		// list gives "".
		for(String storeID : storeIDs){
			sb.append(storeID);
			sb.append(":");
		}
		return sb.toString();
	}
	
	
	 /**
     * Return the unique store name for the prompt elements or top container containing elements in this report. This is the name 
     * that will be used for conversation state.
     */
	public static String getPromptAnswersStoreName(int requestID, int reportEntryID, String storeID)
	{
		// For requestID 3, reportEntryID 7 and storeID "x" the name is "r_3w_7s_x".
		StringBuffer storeName = new StringBuffer();
		storeName.append( "r_" );
		storeName.append( requestID );
		storeName.append( "w_" );
		storeName.append( reportEntryID );
		storeName.append( "s_" );
		storeName.append( storeID );
		return storeName.toString();

	}
}
