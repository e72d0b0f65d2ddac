/*
 * Collects the reports listed in a search response into a vector and returns them as an array. A
 * <count> element pre-sizes the vector. Each <report> start creates a Report that its label,
 * cmPath and sourcePath children fill, and the report's end appends it and clears the current
 * slot. Both callbacks call the base class first.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.model.data.Report;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class XMLSearchHandler extends XMLResponseHandler
{
	private final static int STATE_COUNT 		= 8;
	private final static int STATE_REPORT		= 9;
	private final static int STATE_LABEL		= 10;
	private final static int STATE_CMPATH		= 11;
	private final static int STATE_SOURCEPATH	= 12;

	// Reports
	private Vector m_reports;
	private Report m_currentReport;


	public XMLSearchHandler()
	{
		// watch for the result count and the found reports
		addStateTransition("count", 1, STATE_COUNT);
		addStateTransition("report", 1, STATE_REPORT);
		addStateTransition("label", STATE_REPORT, STATE_LABEL);
		addStateTransition("cmPath", STATE_REPORT, STATE_CMPATH);
		addStateTransition("sourcePath", STATE_REPORT, STATE_SOURCEPATH);
		
		m_reports = new Vector();
		m_currentReport = null;
	}
	
	// Reports access ===================================================
	public Report[] getReportList()
	{
		// Builds a new array on each call, which is empty when no report was found.
		int count = (m_reports == null) ? 0 : m_reports.size();
		Report[] list = new Report[count];
		for (int i = 0; i < count; i++)
		{
			list[i] = (Report) m_reports.elementAt(i);
		}
		return list;
	}
	
	// Parsing handlers =================================================
	public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		super.onStateHandlerStartState(state, attrs);
		
		switch (state)
		{
		case STATE_REPORT:
			m_currentReport = new Report();
			break;
		}
	}
	
	public void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{
		super.onStateHandlerEndState(state, characters);
		
		switch (state)
		{
		case STATE_COUNT:
			int count = CMStringHelper.parseInteger(characters, -1);
			// A count below zero aborts the whole parse. For "20", the vector instead grows its
			// capacity to at least 20 without adding any elements.
			if (count < 0)
			{
				throw new SAXParseException("invalid count: " + characters, null);
			}
			if (m_reports == null)
			{
				m_reports = new Vector(count);
			}
			else
			{
				m_reports.ensureCapacity(count);
			}
			break;
			
		case STATE_REPORT:
			if (m_currentReport != null)
			{
				// Reports are kept in document order.
				m_reports.addElement(m_currentReport);
				m_currentReport = null;
			}
			break;

		case STATE_LABEL:
			// Child values outside an open report are ignored, because m_currentReport is null
			// between reports.
			if (m_currentReport != null)
			{
				m_currentReport.label = characters;
			}
			break;
			
		case STATE_CMPATH:
			if (m_currentReport != null)
			{
				m_currentReport.cmPath = characters;
			}
			break;
			
		case STATE_SOURCEPATH:
			if (m_currentReport != null)
			{
				m_currentReport.sourcePath = characters;
			}
			break;
		}
	}
}
