/*
 * Builds drill targets from the drill-definitions section of the ldx event stream. This outer
 * state machine waits for a drill element. It then pushes an inner DrillElement machine and sends
 * it the same event. The inner machine creates a generic element of kind 13 and a DrillTargetInfo
 * tagged with the current widget. It fills the info from the text recorded between name, param,
 * label, relative-path and path tags. On close it attaches the info to the element, registers both
 * with the document and pops back to the outer machine, which pops itself at the section end.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IGenericElement;

public class LdxDrillDefinitionsElement implements LdxHandler.FilterFSM {
	private LdxSourceHandler m_handler;
	private IDocument document;
	/**
	 * Shared with the inner DrillElement, which assigns and clears it; reset clears only this
	 * field.
	 */
	private IGenericElement m_currentDrillElement;
	/**
	 * Name and type are held here until PARAM_CLOSE pairs them, because NAME_CLOSE and PARAM_CLOSE
	 * arrive as separate events.
	 */
	private String m_paramName;
	private String m_paramType;
	
	public LdxDrillDefinitionsElement(LdxSourceHandler handler) 
	{
		m_handler = null;
		document = null;
		m_handler = handler;
		document = m_handler.getDocument();
	}

	public void reset()
	{
		m_currentDrillElement=null;
	}
	
	public void processEvent(int type) {
		switch (type) {
		//drill definition
		case 110018: //DRILL_ELEMENT
			m_handler.pushFsm(new LdxDrillDefinitionsElement.DrillElement(m_handler));
			// Re-sends the event after the push, so that the new top DrillElement gets
			// DRILL_ELEMENT and creates its element and info.
			m_handler.injectEvent(type);	
			break;
		
		//end sections
		case 110031: //DRILL_DEFINITIONS_ELEMENT_END
			// Ends the definitions section by removing this machine from the handler's stack.
			m_handler.popFsm();
			break;
		default:
			break;
		}
	}
	
	private class DrillElement implements LdxHandler.FilterFSM
	{
		
		private DrillTargetInfo m_currentDrillInfo;
		
	    public DrillElement(LdxSourceHandler handler) 
		{
			// The inner class has no fields of its own, so this writes the enclosing instance's
			// handler and document.
			m_handler = handler;
			document = m_handler.getDocument();
		}
		
	    public void reset(){
	    	m_currentDrillInfo = null;
	    }
	    
		public void processEvent(int type)
		{
			switch (type)
			{
			//collect the parameter name
			case 1100 : //NAME_OPEN
				m_handler.RecordTextNodeOn();
				break;
			case 1101 : //NAME_CLOSE
				// Empty text keeps whatever name is already stored.
				if (m_handler.getTextNode().length() > 0)
					m_paramName = m_handler.getTextNode();
				m_handler.RecordTextNodeOff();
				break;
			case 110004 : //PARAM_OPEN
				m_handler.RecordTextNodeOn();
				break;
			case 110005 : //PARAM_CLOSE
				if (m_handler.getTextNode().length() > 0)
					m_paramType = m_handler.getTextNode();
				
				// The pair is added even if either text was empty. Both fields are then reset to
				// "", so NAME "id" and PARAM "string" give ("id","string"), and a following PARAM
				// with no NAME gets "" as its name.
				m_currentDrillInfo.addParameter(m_paramName, m_paramType);
				m_paramName = "";
				m_paramType = "";
				m_handler.RecordTextNodeOff();				
				break;
			case 110006 : //LABEL_OPEN
				m_handler.RecordTextNodeOn();
				break;
			case 110007 : //LABEL_CLOSE
				if (m_handler.getTextNode().length() > 0)
					m_currentDrillInfo.setLabel(m_handler.getTextNode());
				m_handler.RecordTextNodeOff();
				break;
			case 110018 : //DRILL_ELEMENT
				// Opens a fresh element and info for each drill element; both stay live until
				// DRILL_ELEMENT_CLOSE.
				m_currentDrillElement = m_handler.createElement(13);
				m_currentDrillInfo = new DrillTargetInfo();	
				m_currentDrillInfo.setWidgetID(m_handler.getDocument().getCurrentWidget());
				break;
			case 110019 : //DRILL_ELEMENT_CLOSE
				//element
				m_currentDrillElement.addDrillInfo(m_currentDrillInfo);	
				//document
				document.addDrillElement(m_currentDrillElement);
				// Registers the info with the document as well as with the element.
				document.addDrillTarget(m_currentDrillInfo);
				
				// Cleared so that a later drill element starts from new objects.
				m_currentDrillInfo=null;
				m_currentDrillElement=null;
				// Returns control to the outer definitions machine.
				m_handler.popFsm();
				break;
			case 110020 : //REL_PATH_OPEN
				m_handler.RecordTextNodeOn();
				break;
			case 110021 : //REL_PATH_CLOSE
				if (m_handler.getTextNode().length() > 0)
					m_currentDrillInfo.setCMPath(m_handler.getTextNode());
				m_handler.RecordTextNodeOff();
				break;
			case 110024 : //PATH_OPEN
				m_handler.RecordTextNodeOn();
				break;
			case 110025 : //PATH_CLOSE
				if (m_handler.getTextNode().length() > 0)
					m_currentDrillInfo.addSearchPathObject(m_handler.getTextNode());
				m_handler.RecordTextNodeOff();
				break;
			}
		}
		
		
		
	}
	
}
