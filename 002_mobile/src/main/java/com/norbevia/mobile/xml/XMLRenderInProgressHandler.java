package com.norbevia.mobile.xml;

import com.norbevia.mobile.model.data.InProgressObject;
import com.norbevia.mobile.vm.VM;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Fills an InProgressObject supplied by the caller rather than creating one, so the values land in
 * the caller's object.
 */
public class XMLRenderInProgressHandler extends XMLResponseHandler
{
	private static Class CLASS = XMLRenderInProgressHandler.class;
	
	private final static int STATE_INPROGRESS			= 8;
	private final static int STATE_INPROGRESS_STATUS	= 9;
	private final static int STATE_INPROGRESS_P64GUID	= 10;
	private final static int STATE_INPROGRESS_PPS_TRACKING = 11;

	// Render in progress structure, filled in while parsing
	private InProgressObject inProgress;
	
	public XMLRenderInProgressHandler(InProgressObject inProgress)
	{
		addStateTransition("renderInProgress", 1, STATE_INPROGRESS);
		addStateTransition("status", STATE_INPROGRESS, STATE_INPROGRESS_STATUS);
		addStateTransition("pp64guid", STATE_INPROGRESS, STATE_INPROGRESS_P64GUID);
		addStateTransition("pps_tracking", STATE_INPROGRESS, STATE_INPROGRESS_PPS_TRACKING);
		this.inProgress = inProgress;
	}
	
	// Render in progress handlers
	public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		super.onStateHandlerStartState(state, attrs);
	}
	
	public void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{
		super.onStateHandlerEndState(state, characters);

		// Store the render in progress properties
		switch (state)
		{
		case STATE_INPROGRESS_STATUS:
			// Got a status for a render, that is in progress
			inProgress.setStatus(characters);
			// Check that the status is a known value.

			if (!inProgress.getStatus().equals("inProgress")
					&& !inProgress.getStatus().equals("notInProgress"))
			{
				VM.log(CLASS, 3, "Inalid render status from renderInProgress. Got status: "
							+ characters);
			}
			break;
		
		case STATE_INPROGRESS_P64GUID:
			// Got a node ID for render in progress
			inProgress.setNodeID(characters);
			break;
		
		case STATE_INPROGRESS_PPS_TRACKING:
			// Got a tracking value for render in progress
			inProgress.setTrackingVal(characters);
			break;
		}
	}
	

}
