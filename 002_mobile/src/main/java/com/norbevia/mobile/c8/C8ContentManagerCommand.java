package com.norbevia.mobile.c8;

import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.contentmanager.coordinator.ActiveCMControl;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.Tracking;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.transport.FormRequestProcessor;

import org.dom4j.Element;

/**
 * Subclass of BIBusCommand that specializes it for the content manager, used
 * for fetching the content manager endpoint and setting default settings like
 * autoRetry and the request context.
 */
public abstract class C8ContentManagerCommand extends C8BIBusCommand
{

	private boolean continueOnError = false;
	private boolean dispatcherTrustedProcess = false;

	/**
	 * Sets the autoRetry property to false as default
	 */
	public C8ContentManagerCommand()
	{
		// Retrying is off by default; subclasses that want it must turn it on after this
		// constructor runs.
		setAutoRetry(false);
	}

	/**
	 * Overrides the search for the correct ServerConnection to use for this
	 * specific implementation, in this case, the Content Manager endpoint
	 * 
	 * @return The content manager ServerConnection
	 */
	protected ServerConnection fetchServerConnection()
	{
		return DispatcherConnectionManager.getContentManagerConnection();
	}

	/**
	 * @return The request context specific to the Content Manager (for example,
	 *         the nodeID). This is defaulted to the ID of the Content Manager
	 */
	protected String fetchRequestContext()
	{
		// Every content manager request carries the content manager node ID as its context unless
		// a subclass overrides this.
		return NodeIdGuidMapper.getContentManagerNID().getPath();
	}

	/**
	 * Set the flag to indicate whether a soap exception is acceptable or not
	 * 
	 * @param value Set to true if continue on soap fault is acceptable
	 */
	public void setContinueOnError(boolean value)
	{
		continueOnError = value;
	}

	/**
	 * Returns the acceptable level of soap faults for the operation
	 * 
	 * @return True if continue on soap fault is acceptable, false otherwise
	 */
	boolean isContinueOnError()
	{
		return continueOnError;
	}

	@Override
	protected void addExtraHTTPHeaders(ServerConnection connection)
	{
		// Add the http SOAPAction header
		connection.addRequestHeader("SOAPAction",
				FormRequestProcessor.CONTENT_MANAGER_SERVICE);
	}

	protected void addExtraSOAPHeaders()
	{
		// The flag is used once: it is cleared below, so a second send without setting it again
		// goes out as a normal request.
		if (dispatcherTrustedProcess)
		{
			// Mark the CAM element nil and identify the dispatcher in CAM protect
			Element cam = getRequestCAMElement();
			// The CAM element is marked nil and the service ID "DISP" is put in CAM protect
			// instead.
			cam.addAttribute(SOAPEnvelope.XSI_NIL, "true"); //$NON-NLS-1$
			Element camProtect = getRequestEnvelope()
					.getCAMProtect();
			camProtect.addElement(BIBusEnvelope.BUS_CAMPROT_SERVICEID)
					.addText("DISP");
			// Reset trusted process flag
			dispatcherTrustedProcess = false;
		}
	}

	/**
	 * Add Session and Request types of trackingIDs to the request envelope.
	 * 
	 * @param sessionBaseName
	 *            the string to be used to start session tracking IDs
	 */
	protected void addSessionRequestIds(String sessionBaseName)
	{
        BIBusEnvelope requestEnv = getRequestEnvelope();
		Element trackingElement = requestEnv.getTracking();
		Tracking trackingInstance = Tracking.getInstance();
		trackingInstance.setSessionContext(trackingElement, 
                sessionBaseName + trackingInstance.getRequestIDBaseName());
		trackingInstance.setRequestContext(trackingElement);
	}
    
    /**
     * Check if the fault code in the response document indicates that the
     * Content Manager is inactive. Faults that may affect the availability of
     * the Content Manager are reported to the Active CM Control class.
     * @return true if the Content Manager is inactive.
     */
    protected boolean checkForInactiveCM()
    {
        // Returns false whenever there is no fault detail or no exception errorCode, so ordinary
        // faults are not reported as an inactive CM.
        Element detailElement = getResponseEnvelope().getFaultDetail();
        if  ( detailElement == null )
        {
            // No fault detail in the response
            return false;
        }

        // Make a quick optimized check for the action error code.
        Element errorCodeElement = (Element)detailElement
            .selectSingleNode( "*[local-name() = 'exception']/errorCode" ); //$NON-NLS-1$
        if ( errorCodeElement == null )
        {
            // No error code in the fault detail.
            return false;
        }
        String errorCodeText = errorCodeElement.getText();

        // This runs before the standby test, so cmStoreNotAvailable is still reported to
        // ActiveCMControl even though it returns false here.
        checkCmControl(errorCodeText);

        if ("cmInStandByMode".equals(errorCodeText))
            return true;

        return false;
    }

	private void checkCmControl(String errorCodeText)
	{
		// If either of these faults is returned then notify
		// ActiveCMControl as it could affect the availability
		// of the CM.
		if  ("cmInStandByMode".equals(errorCodeText) 
			|| "cmStoreNotAvailable".equals(errorCodeText))
		{
		    ActiveCMControl.getInstance().soapFaultNotify();
		}
	}
}
