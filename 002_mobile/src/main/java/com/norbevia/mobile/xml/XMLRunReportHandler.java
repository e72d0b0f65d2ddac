/*
 * Builds a Render from a <render> element in a server response and attaches any <renderInProgress>
 * data to it. Opening <render> creates a new Render, each child's text is parsed into a field when
 * the child closes, and closing <render> discards the object if its ID is not positive. The
 * in-progress children write into that same Render's inProgress object, so a <renderInProgress>
 * block only takes effect after a valid <render>. Both callbacks call the base class first to keep
 * its response handling.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.vm.VM;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class XMLRunReportHandler extends XMLResponseHandler
{
	private static Class CLASS = XMLRunReportHandler.class;

	/**
	 * States 8 to 20 sit above the base handler's states 1 to 7.
	 */
	private final static int STATE_RENDER				= 8;
	private final static int STATE_RENDERID				= 9;
	private final static int STATE_LABEL				= 10;
	private final static int STATE_RENDERTIME			= 11;
	private final static int STATE_SIZE					= 12;
	private final static int STATE_CMPATH				= 13;
	private final static int STATE_SOURCEPATH			= 14;
	private final static int STATE_SOURCECODE			= 15;
	private final static int STATE_DESCRIPTION			= 16;
	// Also watch for render in progress tags
	private final static int STATE_INPROGRESS			= 17;
	private final static int STATE_INPROGRESS_STATUS	= 18;
	private final static int STATE_INPROGRESS_P64GUID	= 19;
	private final static int STATE_INPROGRESS_PPS_TRACKING = 20;

	// Render structure
	private Render m_render;
	
	public XMLRunReportHandler()
	{
		addStateTransition("render", 1, STATE_RENDER);
		addStateTransition("renderID", STATE_RENDER, STATE_RENDERID);
		addStateTransition("label", STATE_RENDER, STATE_LABEL);
		addStateTransition("renderTime", STATE_RENDER, STATE_RENDERTIME);
		addStateTransition("size", STATE_RENDER, STATE_SIZE);
		addStateTransition("cmPath", STATE_RENDER, STATE_CMPATH);
		addStateTransition("sourcePath", STATE_RENDER, STATE_SOURCEPATH);
		addStateTransition("sourceCode", STATE_RENDER, STATE_SOURCECODE);
		addStateTransition("description", STATE_RENDER, STATE_DESCRIPTION);
		
		// renderInProgress is registered from the response state as a sibling of render, not as a
		// child, which is why its values need an earlier render.
		addStateTransition("renderInProgress", 1, STATE_INPROGRESS);
		addStateTransition("status", STATE_INPROGRESS, STATE_INPROGRESS_STATUS);
		addStateTransition("pp64guid", STATE_INPROGRESS, STATE_INPROGRESS_P64GUID);
		addStateTransition("pps_tracking", STATE_INPROGRESS, STATE_INPROGRESS_PPS_TRACKING);
	}
	
	public Render getRender() {
		return m_render;
	}
	
	public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		super.onStateHandlerStartState(state, attrs);

		switch (state)
		{
		case STATE_RENDER:
			m_render = new Render();
			break;
		}
	}
	
	public void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{
		super.onStateHandlerEndState(state, characters);

		switch (state)
		{
		case STATE_RENDER:
			// An ID of zero or below, including the -1 given when <renderID> text does not parse,
			// drops the whole render, so getRender then returns null.
			if (m_render.renderID <= 0)
			{
				VM.log(CLASS, 2, "invalid render ID: " + m_render.renderID);
				m_render = null;
			}
			break;
			
		case STATE_RENDERID:
			m_render.renderID = CMStringHelper.parseInteger(characters, -1);
			break;
			
		case STATE_LABEL:
			m_render.label = characters;
			break;
			
		case STATE_RENDERTIME:
			m_render.renderTime = CMStringHelper.parseDateTime(characters);
			break;
			
		case STATE_SIZE:
			m_render.size = CMStringHelper.parseInteger(characters, -1);
			// Size and page count are both taken from the same <size> text, so "42" sets each of
			// them to 42.
			m_render.pageCount = CMStringHelper.parseInteger(characters, -1);
			break;
			
		case STATE_CMPATH:
			m_render.cmPath = characters;
			break;
			
		case STATE_SOURCEPATH:
			m_render.sourcePath = characters;
			break;
			
		case STATE_SOURCECODE:
			if (m_render != null) {
				m_render.sourceCode = CMStringHelper.parseInteger(characters, -1);
			}
			break;
			
		case STATE_DESCRIPTION:
			m_render.description = characters;
			break;
		
		// grab any in progress properties
		case STATE_INPROGRESS_STATUS:
			// Got a status for a render
			if (m_render == null)
			{
				// When no render is held, because none was sent or it was dropped for a bad ID,
				// the value is logged and ignored.
				VM.log(CLASS, 3, "got render status, but no renderID: " + characters);
				break;
			}
			m_render.inProgress.setStatus(characters);
			// Check that the status is a known value.

			if (!m_render.inProgress.getStatus().equals("inProgress")
					&& !m_render.inProgress.getStatus().equals("notInProgress"))
			{
				// An unknown status has already been stored by this point and is only logged.
				VM.log(CLASS, 3, "Inalid render status from renderInProgress. Got status: "
							+ characters);
			}
			break;
		
		case STATE_INPROGRESS_P64GUID:
			// Got a node ID for render in progress
			if (m_render == null)
			{
				VM.log(CLASS, 3, "got p64guid for render in progress, but no renderID: " + characters);
				break;
			}
			m_render.inProgress.setNodeID(characters);
			break;
		
		case STATE_INPROGRESS_PPS_TRACKING:
			// Got a tracking value for render in progress
			if (m_render == null)
			{
				VM.log(CLASS, 3, "got render tracking value, but no renderID: " + characters);
				break;
			}
			m_render.inProgress.setTrackingVal(characters);
			break;
			
		}
	}
	

}
