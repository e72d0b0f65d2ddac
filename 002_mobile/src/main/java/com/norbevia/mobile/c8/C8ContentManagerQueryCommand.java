package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Subclass of C8ContentManagerCommand specialized for the C8 query call.
 */
public class C8ContentManagerQueryCommand extends C8ContentManagerCommand
{
	protected static final QName BUS_QUERY = new QName(
			"query", BUS_NAMESPACE);
	private static final QName BUS_QUERYRESPONSE = new QName(
			"queryResponse", BUS_NAMESPACE);

	private String m_queryObjectName;
	/**
	 * Properties are held in a HashSet, so duplicates are dropped and the order of the properties
	 * array is not fixed.
	 */
	private Collection<String> m_propertyElements = new HashSet<String>();
	/**
	 * LinkedHashMap keeps the order in which sort keys are added, which is their sort priority;
	 * adding a property a second time changes its order but keeps its original position.
	 */
	private LinkedHashMap<String, String> m_sortElements = new LinkedHashMap<String, String>();
	private Collection<String> m_parentPropertyElements = new HashSet<String>();
	private List<C8CMClass> m_resultList;
	private Element m_queryResponse = null;
	private boolean m_mimeDataEncoding = false;
	private String m_refPropName;

	/**
	 * The constructor with objectName (package, account, group ,role, etc.).
	 * 
	 * @param objectName
	 *            - The name of the object query (e.g. "package")
	 */
	public C8ContentManagerQueryCommand(String objectName)
	{
		super();
		this.m_queryObjectName = objectName;
	}
    
	/**
	 * Creates a query element using the query's BUS_NAMESPACE and adds it to
	 * the request's body element with the 'search' query elements.
	 */
	@Override
	protected void executeImpl(Element bodyElement) throws CMException
	{
		Element queryElement = bodyElement.addElement(BUS_QUERY);
        // Tracking IDs are set after the query element exists, but they go into the envelope's
        // tracking header, not the body.
        addSessionRequestIds( "query" );
		addSearchElements(queryElement);
	}

	/**
	 * Populates the xml tree for the specified request.
	 * 
	 * @param queryElement the query element to fill
	 */
	protected void addSearchElements(Element queryElement)
	{
		Element searchElement = queryElement.addElement("search");
		searchElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
		searchElement.setText(m_queryObjectName);

		Element propertiesElement = queryElement.addElement("properties");
		propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		// The count is taken while adding items, so the arrayType matches what was written, for
		// example "propEnum[3]" for three properties.
		int itemCount = 0;
		Iterator<String> it = m_propertyElements.iterator();
		while (it.hasNext())
		{
			String propertyName = it.next();
			Element itemElement = DocumentHelper.createElement("item");
			itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS
					.getPrefix()
					+ ":propEnum");
			itemElement.setText(propertyName);
			propertiesElement.add(itemElement);
			++itemCount;
		}
		propertiesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum[" + itemCount + "]");

		Element sortByElement = queryElement.addElement("sortBy");
		sortByElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		itemCount = 0;
		Iterator<Map.Entry<String, String>> it1 = m_sortElements.entrySet().iterator();
		while (it1.hasNext())
		{
			Map.Entry<String, String> pairs = it1.next();
			String propertyName = pairs.getKey();
			String sortOrder = pairs.getValue();
			Element itemElement = sortByElement.addElement("item");
			itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS
					.getPrefix()
					+ ":sort");
			Element orderElement = itemElement.addElement("order");
			orderElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":orderEnum");
			orderElement.setText(sortOrder);
			Element propNameElement = itemElement.addElement("propName");
			propNameElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
			propNameElement.setText(propertyName);
			++itemCount;
		}
		sortByElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BIBusEnvelope.NS_BUS.getPrefix() + ":sort[" + itemCount + "]");
		
		/*Options are marked nil when none were added */
		Element optionsElement = queryElement.addElement("options");
		if(addOptions(optionsElement))
		{
			optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":queryOptions");
		}
		else
		{
			optionsElement.addAttribute(SOAPEnvelope.XSI_NIL, "true");
		}
	}

	private boolean addOptions(Element optionsElement)
	{
		boolean added = false;
		/*Request MIME data encoding */
		if (m_mimeDataEncoding) 
		{
			Element dataEncodingElement = optionsElement.addElement("dataEncoding");
			dataEncodingElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":encodingEnum");
			dataEncodingElement.setText("MIME");
			added = true;
		}
		
		/*Request properties of the referenced objects*/
		if (!m_parentPropertyElements.isEmpty())
		{
			// Reference properties are added only when parent properties exist; m_refPropName is
			// written as is, even when it was never set.
			addRefProps(optionsElement);
			added = true;
		}
		return added;
	}

	private void addRefProps(Element optionsElement)
	{
		Element refPropsElement = optionsElement.addElement("refProps");
		refPropsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		// All parent properties go into a single refProp item that refers to one reference
		// property name.
		Element refPropsItem = refPropsElement.addElement("item");
		refPropsItem.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS
				.getPrefix()
				+ ":refProp");
		
		Element propertiesElement = refPropsItem.addElement("properties");
		propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		Iterator<String> iter = m_parentPropertyElements.iterator();
		while (iter.hasNext())
		{
			String propertyName = iter.next();
			Element itemElement = DocumentHelper.createElement("item");
			itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS
					.getPrefix()
					+ ":propEnum");
			itemElement.setText(propertyName);
			propertiesElement.add(itemElement);
		}
		
		Element refPropNameElement = refPropsItem.addElement("refPropName");
		refPropNameElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
		refPropNameElement.setText(m_refPropName);

	}

	/**
	 * Reads the queryResponse element of the response and creates a
	 * C8CMClass object for each element of its queryResult.
	 */
	
	@Override
	@SuppressWarnings("unchecked")
	protected void handleResponseImpl(Element bodyElement) throws CMException
	{
		m_queryResponse = bodyElement.element(BUS_QUERYRESPONSE);

		// Unlike the CAM command, there is no null check here, so a response without queryResponse
		// or queryResult fails with a NullPointerException.
		Element queryResult = m_queryResponse.element("queryResult");
		List classList = queryResult.elements();
		Iterator it = classList.iterator();
		m_resultList = new ArrayList<C8CMClass>(classList.size());
		while (it.hasNext())
		{
			Element anElement = (Element) it.next();
			m_resultList.add(new C8CMClass(anElement));
		}
	}

	/**
	 * 
	 * @return m_resultList
	 * @throws CMException
	 */
	public List<C8CMClass> getResultList() throws CMException
	{
		checkCommandExecuted();
		return m_resultList;
	}

	/**
	 * 
	 * @param result the result list to use
	 */
	public void setResultList(List<C8CMClass> result)
	{
		// Setting a non-null list makes the command count as executed without any response.
		m_resultList = result;
	}

	public boolean isResultEmpty() throws CMException
	{
		checkCommandExecuted();
		return m_resultList.size() == 0;
	}

	/**
	 * Checks whether the command has been executed or not.
	 * 
	 * @throws CMException
	 */
	private void checkCommandExecuted() throws CMException
	{
		// An empty result list counts as executed; only null means no response has been handled
		// yet.
		if (m_resultList == null)
			throw new CMException(1162,
					"The Query command has not been executed");
	}

	/**
	 * Gets the size of the m_resultList.
	 * 
	 * @return the number of results
	 * @throws CMException
	 */
	public int getResultSetSize() throws CMException
	{
		checkCommandExecuted();
		return m_resultList.size();
	}

	/**
	 * Gets the first CMClass from m_resultList.
	 * @return the first result
	 * @throws CMException
	 * @throws NoSuchElementException
	 */
	public C8CMClass getFirstResultClass() throws CMException,
			NoSuchElementException
	{
		Iterator<C8CMClass> it = getResultList().iterator();
		if (it.hasNext())
			return it.next();
		else
			throw new NoSuchElementException();
	}

    /**
     * Set the search objectName to the query
     * (package, account, group ,role, etc.).
     * @param objectName The name of the object to query
     */
	public void setQueryObject(String objectName)
	{
		m_queryObjectName = objectName;
	}
	
	public String getQueryObjectName(){
		return m_queryObjectName ;
	}

	/**
	 * Add a property to return in the query results
	 * @param propertyName The name of the property to return
	 */
	public void addQueryPropertyName(String propertyName)
	{
		m_propertyElements.add(propertyName);
	}

    /**
     * Adds the query propertyName to be used to sort the query result by ascending order 
     * @param propertyName The name of the property by which results are to be sorted
     */
	public void addSortPropertyName(String propertyName)
	{
	    addSortPropertyName(propertyName, "ascending");
	}

    /**
     * Adds the queryPropertyValue to be used to sort the query result.
     * @param propertyName The name of the property by which results are to be sorted
     * @param sortOrder It's a string formatted "ascending" or "descending" for the sort order and also maps the propName with order
     */
	public void addSortPropertyName(String propertyName, String sortOrder)
	{
		// The sort order is written into the request as given and is not checked against ascending
		// or descending.
		m_sortElements.put(propertyName, sortOrder);
	}

	public void addQueryParentProperty(String propertyName)
	{
		m_parentPropertyElements.add(propertyName);
	}
	
	public void addRefPropName(String name)
	{
		m_refPropName = name;
	}

	public Element getQueryResponseElement()
	{
		return m_queryResponse;
	}

	public void setMimeDataEncoding()
	{
		m_mimeDataEncoding = true;
	}
}
