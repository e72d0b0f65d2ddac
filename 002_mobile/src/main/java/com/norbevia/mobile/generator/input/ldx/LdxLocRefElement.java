package com.norbevia.mobile.generator.input.ldx;

/**
 * Collects a referenced ID and location reference for one object and discards both when the object
 * closes.
 */
public class LdxLocRefElement implements LdxHandler.FilterFSM {

	LdxSourceHandler m_handler = null;
	String m_ref = null;
	String m_locRef = null;

	public LdxLocRefElement(LdxSourceHandler handler) {
		super();
		m_handler = handler;
	}

	
	public void reset()
	{
		m_ref = null;
		m_locRef = null;
	}
	
	public void processEvent(int type) {
		switch (type) {
		
		//ID of the report object which is linked to a report view
		case 2200: //REF_LinkToReportView_OPEN
			m_handler.RecordTextNodeOn();
			break;
		case 2201: //REF_LinkToReportView_CLOSE
			// Recording is left on after these close events.
			m_ref = m_handler.getTextNode();
			break;
			
		//location identifier for reports view
		case 100050: //LocRef_LinkToReportView_OPEN
			m_handler.RecordTextNodeOn();
			break;
		case 100051: //LocRef_LinkToReportView_CLOSE
			m_locRef = m_handler.getTextNode();
			break;
			
		//clear the collected ID and locRef and leave this element
		case 3501: //OBJECT_CLOSE
			// The branch is empty, so collected values are never stored.
			if (m_ref != null && m_locRef != null) {
			}
			m_ref = null;
			m_locRef = null;
			
			m_handler.popFsm();
			break;
			
		}
	}
	
	/**
	 * Returns true only when locRef contains "/table" or "/block"; a null argument throws.
	 */
	private boolean shouldStore(String locRef) {
		//only store locRef objects which are containers
		if (locRef.indexOf("/table") < 0 && locRef.indexOf("/block") < 0)
			return false;
		return true;
	}
}
