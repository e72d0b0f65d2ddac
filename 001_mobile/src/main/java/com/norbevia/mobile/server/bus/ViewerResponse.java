/*
 * Parses one text reply from the viewer into a status, working and fault details, paging and
 * release links, an optional indirect content URL and any HTML part. The constructor does all
 * parsing once: it cuts out the response XML block and reads its status. It builds a working
 * delegate only for working statuses and a fault delegate only for the fault status, while the
 * secondary-request delegate is built whenever the XML parses. Callers check isWorkingStatus or
 * isFaultStatus before the wait, cancel or fault getters, which forward to delegates that are
 * otherwise null.
 */
package com.norbevia.mobile.server.bus;

import java.io.IOException;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ViewerResponse implements IWorkingResponse, IFaultResponse {
    public static final String VIEWER_STATUS= "status";

    private String status; //CogICS Status

    private boolean validXMLResponse; //(if the response was xml, and was valid)
    private boolean indirectContent; // if the response is indirect (ala REST like)
    private IWorkingResponse workingDelegate;
    private IFaultResponse    faultDelegate;
    private String m_htmlResponse;
    private XMLSecondaryRequests m_secondaryRequestDelegate;
    private String m_contentURL;

    public ViewerResponse(String responseText) {
        responseText = responseText.trim();
        validXMLResponse = true;
        indirectContent = false;
            Element response;
        int startResponse = responseText.indexOf("<response>");
        int endResponse = responseText.indexOf("</response>");
        if(startResponse != -1 && endResponse != -1) {
            try {
                String xmlString = responseText;
                // When text follows the closing tag, only the span from <response> to the end of
                // </response> is parsed; for example "<response>…</response><html>…" parses just
                // the first part.
                if ((endResponse + "</response>".length()) != responseText.length()) {
                    xmlString = responseText.substring(startResponse, endResponse + "</response>".length());
                }
                response = Utilities.parseText(xmlString).getRootElement();
                if ( response == null ) {
                    validXMLResponse = false;
                    return;
                }
                Element status = response.element(VIEWER_STATUS);
                if(status != null) {
                    this.status = status.getText();
                }
                // Status is set just above, so these checks see the parsed value; with no status
                // element both return false and neither delegate is built.
                if (isWorkingStatus())
                    workingDelegate = new XMLWorkingResponse(response);
                if (isFaultStatus())
                    faultDelegate = new XMLFaultResponse(response);

                 m_secondaryRequestDelegate  = new XMLSecondaryRequests(response);

                // An activereportURL element means the report body must be fetched separately from
                // that relative URL.
                Element activeReportURL = response.element("activereportURL");
                if (activeReportURL != null) {
                     m_contentURL = activeReportURL.getText();
                    indirectContent = true;
                }
            } catch (DocumentException e) {
                // Any DocumentException marks the reply invalid, which ends the polling loop in
                // ViewerService.processViewerResponse.
                validXMLResponse = false;
            }
        }else {
            validXMLResponse = false; //invalid response format 
        }

        // The HTML part runs from the first "<html" to the end, whether or not the XML was valid,
        // so one reply may carry both.
        int htmlResponse = responseText.indexOf("<html");
        if(htmlResponse != -1) {
            m_htmlResponse = responseText.substring(htmlResponse);
        }
    }

    public void setHTMLResponse(String htmlResponse)
    {
        m_htmlResponse = htmlResponse;
    }

    public String getHTMLResponse() throws IOException {
        return m_htmlResponse;
    }

    public boolean isPromptPage() {
        return "prompting".equals(getStatus());
    }

    public boolean isIndirectContent() {
        return indirectContent;
    }

    /**
     * The next-page link can exist only when the XML parsed; otherwise this returns false.
     */
    public boolean hasNextPage() {
       if(m_secondaryRequestDelegate != null) {
           String res = m_secondaryRequestDelegate.getSecondaryRequestResponse(XMLSecondaryRequests.NEXT_PAGE);
           return (res != null);
       }
        return false;
    }
    public String getNextPageRequest() {
        if(m_secondaryRequestDelegate != null) {
            String res = m_secondaryRequestDelegate.getSecondaryRequestResponse(XMLSecondaryRequests.NEXT_PAGE);
            return res;
        }
         return null;
     }
    public Hashtable<String, String> getWaitFormFields() {
        return workingDelegate.getWaitFormFields();
    }

    public Hashtable<String, String> getCancelFormFields() {
        return workingDelegate.getCancelFormFields();
    }

    public String getStatus() {
        return this.status;
    }


    public boolean isWorkingStatus() {
        if(status == null)
            return false;
        // "working" matches in any case, but "stillWorking" only with this exact casing.
        return status.equalsIgnoreCase("working") || status.equals("stillWorking");
	}

    public boolean isFaultStatus() {
        if(status == null)
            return false;
        return status.equalsIgnoreCase("fault");
	}

	public String getWaitUrl() {
		return workingDelegate.getWaitUrl();
	}

	public String getCancelUrl() {
		return workingDelegate.getCancelUrl();
	}

	public boolean isValidXMLResponse() {
		return this.validXMLResponse;
	}

    public String getContentURL() {
        return m_contentURL;
    }

    /***
     * Fault Info
     */

    public String getFaultString() {
        return faultDelegate.getFaultString();
    }

    public boolean isAuthenticationFault() {
        return faultDelegate.isAuthenticationFault();
    }

    public String getFaultCode() {
        return faultDelegate.getFaultCode();
    }

    /**
     * SecondaryRequests
     */

    public String getReleaseURL() {
        if(m_secondaryRequestDelegate != null) {
            String res = m_secondaryRequestDelegate.getSecondaryRequestResponse(XMLSecondaryRequests.RELEASE);
             return res;
        }
        return null;
    }
}
