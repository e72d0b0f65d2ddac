/*
 * Runs reports and fetches saved or scheduled output by posting form fields to the dispatcher URL
 * through the injected stream factory. Requests carry the request's cookies and, except for the
 * wrapper fetches, one shared status listener. runReport and nextPage send a request and pass the
 * reply to processViewerResponse. That method parses it into m_viewerResponse, polls with the wait
 * fields while the viewer reports working, turns faults into exceptions and returns the report
 * body as a stream. m_viewerResponse keeps the latest reply, so hasNextPage, nextPage and
 * releaseReport act on the last run and must follow one.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMRuntimeException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.html.HTMLPromptPageHandler;
import com.norbevia.mobile.standardedition.InputStreamFactory;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

public class ViewerService {

    private static final Class CLASS = ViewerService.class;

    public static final String VIEWER_DEBUG_JAVASCRIPT = "false";
    private static final String PASSWORD = "password";
    private static final String PAZZWORD = "pazzword";

    private final ISCRequest request;
    /**
     * Extracted once at construction and sent with every run, poll, page and release request; the
     * wrapper methods use request.getCookies().getHash() instead.
     */
    private final Hashtable cookies;
    private String dispatcherUrl;
    private String gatewayUrl;

    private final IInputStreamFactory infact;
    private ViewerResponse m_viewerResponse;
    private ViewerHttpListener viewerHttpListner;
	private boolean useHtml5Prompts;
    private CancelChecker m_cancelChecker;

    public ViewerService(ISCRequest request, String dispatcherUrl, String gatewayUrl,
            IInputStreamFactory infact, boolean setHtml5Flag)
    {
        this.request = request;
        this.cookies = request.extractCookies();
        this.dispatcherUrl = dispatcherUrl;
        this.gatewayUrl = gatewayUrl;
        this.infact = infact;
        viewerHttpListner =  new ViewerHttpListener();
        useHtml5Prompts = setHtml5Flag;
    }

    public void setCancelChecker(CancelChecker cancelChecker)
    {
        m_cancelChecker = cancelChecker;
    }

    private boolean isValidUIAction(String action) {
        if (action == null) {
            return false;
        }
        // Matches case-insensitively; any of these means the client posted a full viewer form, so
        // its parameters are forwarded instead of the default run fields.
        return ((action.equalsIgnoreCase("authoredDrillThroughMobile")) ||
            (action.equalsIgnoreCase("drill")) ||
            (action.equalsIgnoreCase("nextPage")) ||
            (action.equalsIgnoreCase("back")) ||
            (action.equalsIgnoreCase("forward")) ||
            (action.equalsIgnoreCase("run")) ||
            (action.equalsIgnoreCase("view")) ||
            (action.equalsIgnoreCase("authoredDrillThrough2")) ||
            (action.equalsIgnoreCase("reportAction"))
        );
    }

    public IRunResponse runReport(Map<String, String> reportMeta, boolean prompt) throws CMException, IOException, SAXException
    {
        // Rejects a null metadata map, or a CMPath value equal to the empty string, with code
        // 1101.
        if(reportMeta == null || "".equals(reportMeta.get("CMPath") + ""))
        {
            throw new CMException(1101, "Missing path to report");
        }
        String url = dispatcherUrl;

        Hashtable<String, String> formFields = new Hashtable<String, String>();
         String action = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_UI_ACTION, null);
            // A missing ui action parameter gives null, which isValidUIAction rejects, so the
            // default run fields are used.
            addFormFields(formFields, action, reportMeta.get("CMPath"), request.getParameters(), prompt);

        InputStream in = infact.create(url, "", cookies, formFields, request.getCookiesHandler(), viewerHttpListner);
        return processViewerResponse(in, reportMeta);
    }

    /**
     * Reads the whole reply into a string and closes the stream, since the reply is kept as text;
     * an empty reply throws CMRuntimeException 1177. The new ViewerResponse replaces the previous
     * one, and during polling the same runResponse is passed back in and returned.
     */
    protected  IRunResponse buildFromViewerResponse(InputStream in, IRunResponse runResponse, Map<String, String> reportMeta) throws IOException, SAXException {
        if(runResponse == null) {
            runResponse = new RunResponse();
        }
        String outputString = CMStringHelper2.streamToString(in);
        if (in != null)
            in.close();
        if (outputString.length() == 0)
            throw new CMRuntimeException(1177);

        m_viewerResponse = new ViewerResponse(outputString);
        if(m_viewerResponse.getHTMLResponse() != null) { //if the response has XHTML content - fill the payload object

            if (m_viewerResponse.isPromptPage()) {

                // Prompt-page HTML is rewritten by HTMLPromptPageHandler: its UTF-8 bytes are
                // parsed and the handler writes into an in-memory buffer sized to the input.
                byte[] responseBytes = (m_viewerResponse.getHTMLResponse()).getBytes("UTF-8");
                InputStream inStream = new ByteArrayInputStream(responseBytes);

                HTMLPromptPageHandler handler =
                	new HTMLPromptPageHandler(gatewayUrl, dispatcherUrl, reportMeta, request.getSession().isWebApp());

                ByteArrayOutputStream outStream = new ByteArrayOutputStream(responseBytes.length);
                OutputStreamWriter outWriter = new OutputStreamWriter(outStream, "UTF-8");
                handler.setOutStreamWriter(outWriter);

                handler.doParse(inStream, null);
                // The writer must be flushed before the buffer is read, or buffered characters
                // would be missing from the rewritten HTML.
                outWriter.flush();
                outWriter.close();

                m_viewerResponse.setHTMLResponse(outStream.toString("UTF-8"));
            }

            // The prompt flag is set only when the reply had HTML; otherwise runResponse keeps its
            // earlier flag.
            runResponse.setIsPromptPage(m_viewerResponse.isPromptPage());
         }
        return runResponse;
     }


    protected IRunResponse processViewerResponse(InputStream  in, Map<String, String> reportMeta) throws CMException, IOException, SAXException {
        IRunResponse runResponse = buildFromViewerResponse(in, null, reportMeta);

        in = getViewerResponseInputStream();
        // A non-null stream means the first reply already carried content, as HTML or through a
        // content URL, so no polling is done.
        if(in == null) {
            // Each pass checks for cancellation, posts the wait form fields of the latest reply
            // and reparses; the loop ends once the reply is invalid XML or no longer working.
            while(m_viewerResponse.isValidXMLResponse() && m_viewerResponse.isWorkingStatus()) {
                //check to see if we have been asked to cancel
                if (m_cancelChecker != null)
                {
                    m_cancelChecker.checkCancel();
                }

                Hashtable<String, String> formFields = m_viewerResponse.getWaitFormFields();
                String url = dispatcherUrl;

                in = infact.create(url, "", cookies, formFields, request.getCookiesHandler(), viewerHttpListner);
                runResponse = buildFromViewerResponse(in, runResponse, reportMeta);
            }
            in = getViewerResponseInputStream();
        }
        // The content stream is opened before faults are checked, so the finally block closes it
        // as the exception leaves: an authentication fault becomes CMException 1112, any other an
        // IOException carrying the fault string.
        if (m_viewerResponse.isValidXMLResponse() && m_viewerResponse.isFaultStatus()) {
            try {
                if (m_viewerResponse.isAuthenticationFault())
                    throw new CMException(1112);
                else
                {
                    throw new IOException(m_viewerResponse.getFaultString());
                }
            }
            finally {
                if(in != null) {
                    in.close();
                }
            }

        }
        // The stream is null when the final reply had neither HTML nor a content URL.
        runResponse.setRunOutput(in);
        return runResponse;
    }

    private InputStream getViewerResponseInputStream() throws IOException {
        // Indirect content is fetched from the dispatcher URL with the relative content URL
        // appended and no form fields; otherwise any HTML part is served from memory.
        if(m_viewerResponse.isIndirectContent()) {
            String url = dispatcherUrl;
            url +=  m_viewerResponse.getContentURL();
            InputStream in = infact.create(url, "", cookies, null, request.getCookiesHandler(), viewerHttpListner);
            return in;

        } else if (m_viewerResponse.getHTMLResponse() != null) {
            return CMStringHelper2.stringToInputStream(m_viewerResponse.getHTMLResponse());
        }

        return null;
    }

    protected void addFormFields(Hashtable<String, String> formFields, String action, String cmPath, Hashtable parameters, boolean prompt) {
        if (isValidUIAction(action)) {
            addPostedFormFields(formFields, cmPath, parameters);
        } else {
            addDefaultFormFields(formFields, cmPath, prompt);
        }
    }


    private void addDefaultFormFields(Hashtable<String, String> formFields, String cmPath, boolean prompt )
    {
        formFields.put("b_action", "norbeviaViewer");
                formFields.put("run.outputFormat", "HTML");
                formFields.put("cv.responseFormat", "mobileData");
                formFields.put("cv.debugjs", VIEWER_DEBUG_JAVASCRIPT);
                formFields.put("cv.useAjax", "false");

                formFields.put("ui.action", "run");
                formFields.put(CMUrlConstants.PARAM_VIEWER_UI_OBJECT[0], cmPath == null ? "" : CMUrlHelper.encodeUrl(cmPath));
                formFields.put("ui.name", "Report");

                formFields.put("run.prompt", prompt ? "true" : "false" );

                formFields.put("_ContextBlockSize", "30000");

                formFields.put("HTML5PromptControls",useHtml5Prompts ? "true" : "false");
    }

    /**
     * Forwards each request parameter except b_action in any case and keys starting mob_.
     * run.prompt 0 or 1 becomes false or true, cv.responseFormat mobileView becomes mobileData,
     * and cv.id _THIS_ becomes _NS_. An empty object parameter is filled with cmPath. Keys and
     * values are URL-encoded before storage.
     */
    private Hashtable<String, String> addPostedFormFields(Hashtable<String, String> formFields, String cmPath, Hashtable parameters)
    {
        Iterator keysEnum = parameters.keySet().iterator();
        while(keysEnum.hasNext()) {
            String key = (String)keysEnum.next();

            if (key.equalsIgnoreCase("b_action")) {
                continue;
            }

            if(key.startsWith("mob_")) {
                continue;
            }

            String value = (String) parameters.get(key);

            if ((key.equalsIgnoreCase("run.prompt"))) {
                if (value.equals("0")) {
                    value = "false";
                }
                else if (value.equals("1")) {
                    value = "true";
                }
            }

            if ((key.equalsIgnoreCase("cv.responseFormat")) && (value.equals("mobileView"))) {
                value = "mobileData";
            }

            if ((key.equalsIgnoreCase("cv.id")) && (value.equals("_THIS_"))) {
                value = "_NS_";
            }

            if ((key.equalsIgnoreCase(CMUrlConstants.PARAM_VIEWER_UI_OBJECT[0])) && (value.isEmpty())) {
                value = cmPath == null ? "" : cmPath;
            }

            // A key ending in pazzword has that word replaced, so "p1.pazzword" is sent as
            // "p1.password".
            if(key.endsWith(PAZZWORD)) {
                int currentIndex = key.indexOf(PAZZWORD);
                StringBuffer buffer = new StringBuffer();
                buffer.append(key.substring(0, currentIndex));
                buffer.append(PASSWORD);
                key = buffer.toString();
            }
            formFields.put(
                    CMUrlHelper.encodeUrl(key),
                    CMUrlHelper.encodeUrl(value)
            );
        }

        // Put after the loop so these fixed fields override any posted values of the same name.
        formFields.put("b_action", "norbeviaViewer");
        formFields.put("_ContextBlockSize", "30000");

        formFields.put("HTML5PromptControls", useHtml5Prompts ? "true" : "false");

        // Unless the response format is exactly HTML, the reply is forced to mobileData with HTML
        // run output, overriding posted values.
        if ((formFields.get("cv.responseFormat") == null) ||
                !"HTML".equals(formFields.get("cv.responseFormat"))) {
            formFields.put("cv.responseFormat", "mobileData");
            formFields.put("run.outputFormat", "HTML");
        }

        return formFields;
    }

    /**
     * Returns 2 when the latest reply has a next-page link and 1 otherwise, including before any
     * run.
     */
    public int  hasNextPage() {
        if(m_viewerResponse != null && m_viewerResponse.hasNextPage()) {
        return 2;
        }
        return  1;
    }

    public IRunResponse nextPage(Map<String, String> reportMeta, int pageIndex) throws CMException, IOException, SAXException {

        // The next-page link is a query string whose pairs are posted back as form fields.
        String nextPageRequest = m_viewerResponse.getNextPageRequest();
        Hashtable<String, String> formFields = crackURLParameters(nextPageRequest);

        InputStream in = infact.create(dispatcherUrl, "", cookies, formFields, request.getCookiesHandler(), viewerHttpListner);
         return processViewerResponse(in, reportMeta);
    }

    public boolean hasResponse() {
        return (m_viewerResponse != null);
    }

    private Hashtable<String, String> crackURLParameters(String queryString) {

        // Splits on & and then at the first =, so "a=1&b&c=x=y" gives a=1 and c=x=y. Tokens
        // without = are dropped, values are not decoded, and a repeated key keeps its last value.
        StringTokenizer tokenizer = new StringTokenizer(queryString, "&");
        Hashtable<String, String> formFields  = new Hashtable<String, String>();

         while(tokenizer.hasMoreElements()) {
             String token = tokenizer.nextToken();
             int eqIdx = token.indexOf("=");
             if(eqIdx != -1) {
                 String key = token.substring(0, eqIdx);
                 String value = token.substring(eqIdx+ 1);
                 formFields.put(key, value);
             }
         }
        return formFields;
    }

    public String getWrapperHtmlForScheduledReports(String storeID) {
        // An id not already in storeID(...) form is wrapped, so abc becomes storeID('abc').
        if (!storeID.startsWith("storeID(")) {
            storeID = "storeID('" + storeID + "')";
        }

        String url = dispatcherUrl;

        Hashtable<String, String> formFields = new Hashtable<String, String>();

        formFields.put("b_action", "norbeviaViewer");
        formFields.put("cv.responseFormat", "mobileScheduled");
        formFields.put("ui.action", "mobileScheduled");
        formFields.put("cv.webcontent", CMUrlHelper2.getWebRoot(gatewayUrl));
        formFields.put("cv.debugjs", VIEWER_DEBUG_JAVASCRIPT);
        formFields.put("cv.id", "_THIS_");
        formFields.put(CMUrlConstants.PARAM_VIEWER_UI_OBJECT[0], storeID == null ? "" : storeID);

        try {
            // Uses the request's cookie hash and no listener, and decodes the whole reply as
            // UTF-8; IOException and CMException are rethrown unchecked.
            InputStream in = infact.create(url, "", request.getCookies().getHash(), formFields, request.getCookiesHandler(), null);
            String viewerWrapper = new String(InputStreamFactory.slurpStream(in), "UTF8");
            return viewerWrapper;
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (CMException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /*
     * Asks the Viewer to view the given saved output and returns its HTML wrapper.
     */
    public byte[] getWrapperHtmlFromViewerForSavedOutput(ISCRequest request, String storeID) {
        String url = dispatcherUrl;

        if (!storeID.startsWith("storeID(")) {
            storeID = "storeID('" + storeID + "')";
        }

        Hashtable<String, String> formFields = new Hashtable<String, String>();

        formFields.put("b_action", "norbeviaViewer");
        formFields.put("run.outputFormat", "HTML");
        formFields.put("cv.responseFormat", "mobileView");
        formFields.put("ui.action", "view");
        formFields.put("cv.webcontent", CMUrlHelper2.getWebRoot(gatewayUrl));
        formFields.put("cv.debugjs", VIEWER_DEBUG_JAVASCRIPT);
        formFields.put("cv.id", "_THIS_");
        formFields.put("cv.header", "false");
        formFields.put(CMUrlConstants.PARAM_VIEWER_UI_OBJECT[0], storeID == null ? "" : storeID);
        formFields.put("_ContextBlockSize", "30000");
        try {
            // Cookies come from the request argument, which shadows the field; the raw reply bytes
            // are returned.
            InputStream in = infact.create(url, "", request.getCookies().getHash(), formFields, request.getCookiesHandler(), null);
            return infact.slurp(in);
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
          catch (CMException e)
          {
              throw new RuntimeException(e.getMessage(), e);

          }
    }


    public void releaseReport() {
        try {
            // Posts the release link of the latest reply and reads its response fully, discarding
            // it; with no link it only logs at level 3.
            String releaseURL = m_viewerResponse.getReleaseURL();
            if (releaseURL != null) {
                Hashtable<String, String> formFields = crackURLParameters(releaseURL);
                InputStream in = infact.create(dispatcherUrl, "", cookies, formFields, request.getCookiesHandler(), viewerHttpListner);
                InputStreamFactory.slurpStream(in);
           }
            else {
                VM.log(ViewerService.class, 3, "Release URL not found");
            }

        }
        catch (IOException io) {
            throw new RuntimeException(io.getMessage(), io);
         }
    }
}
