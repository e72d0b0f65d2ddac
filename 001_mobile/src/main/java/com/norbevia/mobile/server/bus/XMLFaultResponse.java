package com.norbevia.mobile.server.bus;

import org.dom4j.Element;

/**
 * The XMLFaultResponse class are the wrapper around the responses given when a fault is received
 * from Norbevia Server 
 *
 */
public class XMLFaultResponse implements IFaultResponse{
	
	/**
	 * camHeader XML header tag
	 */
	public static final String VIEWER_CAM_HEADER = "camHeader";
	
	/**
	 * detail XML detail tag
	 */
	public static final String VIEWER_FAULT_DETAIL = "detail";
	
	Element camHeader;
		
	String faultCode;
		
	String faultDetail;
	
	XMLFaultResponse(Element response){
		camHeader = response.element(VIEWER_CAM_HEADER);
		
		// The fault element may not be immediately under the specified
		// element, it could be in the detail element under the specified element
		// Using selectSingle node finds the faultDetail element no matter where it is under the non
		// optional response element
		Element soapFault = (Element) response.selectSingleNode("*[local-name()='faultEnvelope']//*[local-name()='Fault']");

		if (soapFault != null) {
			// Assumes a Fault always carries detail/exception; if it does not, the next line
			// throws NullPointerException.
			Element exception = (Element) soapFault.selectSingleNode("*[local-name()='detail']//*[local-name()='exception']");
			faultCode = exception.elementText("errorCode");
			faultDetail = exception.asXML();
		}
	}

	public String getFaultString() {
		return faultDetail;
	}

	/**
	 * Either the QE-DEF-0313 code in the fault detail or a promptInfo under the CAM header marks
	 * an authentication fault.
	 */
	public boolean isAuthenticationFault() { 
		// promptInfo in the CAM header means authentication is required
		Element promptingInfo = null;
		
		if (camHeader != null)
			promptingInfo = (Element) camHeader.selectSingleNode("*[local-name()='CAM']//*[local-name()='exception']//*[local-name()='promptInfo']");
		
		// The && binds tighter than ||, so promptingInfo alone is enough to return true.
		return (null != faultDetail) && (faultDetail.indexOf("QE-DEF-0313") != -1) || (promptingInfo != null);
	}
	
	public String getFaultCode() {
		return faultCode;
	}
}
