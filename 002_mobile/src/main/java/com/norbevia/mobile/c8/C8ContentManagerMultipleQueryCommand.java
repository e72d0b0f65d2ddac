/*
 * Combines several single query commands into one query request, with one requests item per
 * sub-query, and flattens the classes from every returned queryResult into one list. Sub-queries
 * must be added before execution, since the request is built from the list at that point; the
 * result list is only appended to, so it grows with each handled response.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.Tracking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class C8ContentManagerMultipleQueryCommand extends C8ContentManagerCommand
{	
	/**
	 * Empty rather than null before any response, and getResultList returns it without any
	 * executed check.
	 */
	private final List<C8CMClass> m_resultList = new ArrayList<C8CMClass>();
	
	private final List<C8ContentManagerQueryCommand> m_subQueries = new ArrayList<C8ContentManagerQueryCommand>();
	
	protected static final QName BUS_QUERY = new QName("query", BUS_NAMESPACE);
	private static final QName BUS_QUERYRESPONSE = new QName("queryResponse", BUS_NAMESPACE);
	
	public void addQuery(C8ContentManagerQueryCommand query){
		m_subQueries.add(query);
	}
	
	public List<C8ContentManagerQueryCommand> getQueryCommands(){
		return m_subQueries;
	}
	
	@Override
	protected void executeImpl(Element bodyElement) throws CMException {
		addSessionRequestIds("query");
		
		Element e = bodyElement.addElement(BUS_QUERY);
		Element reqE = e.addElement("requests");
		reqE.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		// The declared length comes from the sub-query count, so two sub-queries give
		// queryRequest[2], matching the items written below.
		reqE.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":queryRequest[" + m_subQueries.size() + "]");

		Iterator<C8ContentManagerQueryCommand> it = m_subQueries.iterator();
		while(it.hasNext()){
			C8ContentManagerQueryCommand qc = it.next();
			Element itemE = reqE.addElement("item");
			itemE.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":queryRequest");
			
			// Let the sub query build its request, then move its children into the item
			Element bq = DOM4JUtil.df.createElement(BUS_QUERY);
			// The sub-query adds its own query element under bq, so its search, properties, sortBy
			// and options children are taken from that inner element.
			qc.executeImpl(bq);
			List els = bq.element(BUS_QUERY).elements();
			
			Iterator it2 = els.iterator();
			while(it2.hasNext()){
				Element el = (Element) it2.next();
				// Detaching first is needed because dom4j refuses to add a node that still has a
				// parent.
				el.detach();
				itemE.add(el);
			}
		}
		
	}
	
	@Override
	protected void addSessionRequestIds(String sessionBaseName)
	{
        BIBusEnvelope requestEnv = getRequestEnvelope();
		Element trackingElement = requestEnv.getTracking();
		Tracking trackingInstance = Tracking.getInstance();
		trackingInstance.setSessionContext(trackingElement, 
                sessionBaseName + trackingInstance.getRequestIDBaseName());
		trackingInstance.setRequestContext(trackingElement);
	}

	public final List<C8CMClass> getResultList() throws CMException {
		return m_resultList;
	}
	
	@Override
	protected void handleResponseImpl(Element bodyElement) throws CMException
	{
	    Element m_queryResponse = bodyElement.element(BUS_QUERYRESPONSE);
	    Element rE = m_queryResponse.element("returns");
	    List items = rE.elements("item");
	    
	    Iterator it = items.iterator();
	    while(it.hasNext()){
	    	Element item = (Element) it.next();
	    	// Items holding two and three classes give five entries, in item order.
	    	List classList = item.element("queryResult").elements();
	    	Iterator it2 = classList.iterator();
	    	while (it2.hasNext()) {
				Element classItem = (Element) it2.next();
		    	m_resultList.add(new C8CMClass(classItem));
			}
	    }
	}
}
