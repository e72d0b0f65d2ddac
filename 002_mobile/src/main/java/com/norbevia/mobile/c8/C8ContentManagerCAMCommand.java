/*
 * Sends a CAM validate request by adding an action element to the request's CAM element, and turns
 * the query result of the response into a list of C8CMClass objects. The result accessors all go
 * through checkCommandExecuted, so they throw CMException 1162 until a response containing a
 * queryResponse element has been handled.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Subclass of C8ContentManagerCommand that adds a CAM validate action to the
 * request and collects the query results of the response.
 */
public class C8ContentManagerCAMCommand extends C8ContentManagerCommand
{

    protected static final QName BUS_QUERY = new QName("query", BUS_NAMESPACE);
    private static final QName BUS_QUERYRESPONSE = new QName("queryResponse", BUS_NAMESPACE);

    /**
     * Null until a response with a queryResponse element arrives.
     */
    private Element m_queryResponse = null;
    /**
     * Null means no result yet; a response with a null body or without queryResponse leaves it
     * unchanged.
     */
    private List m_resultList;
    private boolean m_mimeDataEncoding = false;

    @Override
    protected void executeImpl(Element bodyElement) throws CMException
    {
        // The body element is left untouched; the only change to the request is the validate
        // action inside the CAM element supplied by the superclass.
        Element camElement = super.getRequestCAMElement();
        addCAMActionElement(camElement);
    }

	private void addCAMActionElement(Element camElement)
	{
		Element actionElement = camElement.addElement("action");
		actionElement.setText("validate");
	}

    @SuppressWarnings("unchecked")
    @Override
    protected void handleResponseImpl(Element bodyElement) throws CMException
    {
        if(bodyElement == null)
        {
            return;
        }

        m_queryResponse = bodyElement.element(BUS_QUERYRESPONSE);
        if (m_queryResponse != null)
        {

            Element queryResult = m_queryResponse.element("queryResult");
            List classList = queryResult.elements();
            Iterator it = classList.iterator();
            // Rebuilt for each handled response, in document order: a queryResult with three child
            // elements yields three C8CMClass entries.
            m_resultList = new ArrayList(classList.size());
            while (it.hasNext())
            {
                Element anElement = (Element)it.next();
                m_resultList.add(new C8CMClass(anElement));
            }
        }
    }

    public List getResultList() throws CMException
    {
        checkCommandExecuted();
        return m_resultList;
    }

    public boolean isResultEmpty() throws CMException
    {
        checkCommandExecuted();
        return m_resultList.size() == 0;
    }

    /**
     * @throws CMException if no result list is available yet
     */
    private void checkCommandExecuted() throws CMException
    {
        if (m_resultList == null)
            throw new CMException(1162,
                "The Query command has not been executed");
    }

    public int getResultSetSize() throws CMException
    {
        checkCommandExecuted();
        return m_resultList.size();
    }

    public C8CMClass getFirstResultClass() throws CMException,
        NoSuchElementException
    {
        // Throws CMException when nothing has been handled yet, and NoSuchElementException when
        // the list is empty.
        Iterator it = getResultList().iterator();
        if (it.hasNext())
            return (C8CMClass)it.next();
        else
            throw new NoSuchElementException();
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
