/*
 * Runs reports, drills and paging through the CCS conversation API, and sends prompt, tree-prompt,
 * save-state and release requests to RDS over HTTP. A report or drill run creates a connector and
 * a content provider and persists the resulting Conversation. The conversation is stored in the
 * conversations table under the persisted state string held in conversationSavedState. hasNextPage
 * and nextPage look the conversation up by that string and reuse the provider and connector
 * fields, so a run must come first on the same instance. Direct HTTP calls build a URL from baseU,
 * open it through infact with the request's cookies and optional form fields, and parse XML
 * replies with DOM4JUtil. Static helpers count prompt items, drop prompts already answered, and
 * merge drill prompt answers into existing ones.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.ccs.content.ContentProvider;
import com.norbevia.ccs.exceptions.CCSGeneralException;
import com.norbevia.ccs.service.Norbevia8Connector;
import com.norbevia.ccs.service.CommandSession;
import com.norbevia.ccs.service.Conversation;
import com.norbevia.ccs.service.ManagedAttachment;
import com.norbevia.ccs.service.SoapParms;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.standardedition.HttpClientInputStream;
import com.norbevia.mobile.standardedition.RDSErrorSimplifier;
import com.norbevia.mobile.standardedition.SEPathHelper;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.URI;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CCSService
{
    /* Class for logging */
    private static final Class CLASS = CCSService.class;
    /**
     * Base URL for RDS requests; paths such as "/promptDescription/report/" are appended to it,
     * and saveState prefixes it to relative redirect URIs.
     */
    private String baseU;
    /**
     * Opens every direct HTTP request, given the URL, cookies, form fields and the request's
     * cookie handler; the stream it returns is closed by this class or handed to the caller.
     */
    private final IInputStreamFactory infact;
    /**
     * Supplies the cookies read in the constructors, the cookie handler for HTTP calls, and the
     * request copies used to fill the CCS bus headers.
     */
    private final ISCRequest request;
    
    // Parameters for the drill service
    private final String contextId;
    /**
     * Drill direction passed to beginDrill together with contextId; null in the two non-drill
     * constructors.
     */
    private final String direction;
    /**
     * Set to -1 by the constructors that do not run a drill.
     */
    private final int widgetId;
    /**
     * When true, runReport adds the form field prompt=false; only the report-running constructor
     * can set it.
     */
    private final boolean ignoreOptionalPrompts;
    
    // For session state
    private final Hashtable cookies;
    /**
     * Cookie objects built from the cookie table, or null when there are no cookies; passed to
     * ContentProvider.getProvider for each run.
     */
    private final Cookie[] cookieArray;
    
    // For the new CCS
    private String conversationSavedState;
    /**
     * Maps a persisted conversation state string to its live Conversation; runs and pages add an
     * entry under each new state string, and lookups use conversationSavedState or an explicit
     * state string.
     */
    Hashtable conversations = new Hashtable(1); 
    /**
     * Set by runReportThroughCCS and runDrillUpDownReport; nextPage calls it without setting it,
     * so one of those runs must precede paging.
     */
    ContentProvider provider;
    /**
     * Created in establishCCSConnection only when no cached conversation exists for the current
     * state; it persists conversations and recovers them for drills.
     */
    Norbevia8Connector connector;
    
    //managed attachment 
    ManagedAttachment managedAttachment;


    // Markers for persistent object state status reporting
    protected static final String COMPLETE = "complete";
    /**
     * Polling loops in runDrillUpDownReport and nextPage keep calling checkDataStatus until this
     * property of the conversation equals COMPLETE.
     */
    protected static final String STATUS_KEY = "status";

    // Variables to track async request
    private String redirectURI = null; // To save the redirectURI for asynch CCS
    
    /**
     * With the pre-increment in describePrompts, the first RDS-ERR-1018 gives 1 and retries, and
     * the second gives 2 and rethrows, so at most two requests are made for that error.
     */
    private static final int MAX_REPEATS = 2;
    /**
     * Static, so it is shared by every instance and thread; needRetry reads and clears it under
     * the class lock.
     */
    private static boolean firstTime = true;

    /**
     * Returns true on the first call since the class was loaded and false on every later call,
     * because nothing in this class sets firstTime back to true; describePrompts therefore retries
     * an empty prompt reply at most once per process.
     */
    public synchronized static boolean needRetry()
    {
        boolean isReCall = firstTime;
        if (firstTime)
        {
            firstTime = false;
        }
        return isReCall;
    }


    /*
     * Construct a CCSService object to do tasks other than run reports or queries 
     */
    public CCSService(ISCRequest request, Hashtable cookies, String baseU, IInputStreamFactory infact)
    {
        this.request = request;
        // Cookies are read from the request; extractCookies gives an empty table when the request
        // is null or its cookies can't be read.
        this.cookies = extractCookies(request);
        // Built after the table so both hold the same cookies; an empty table yields a null array.
        this.cookieArray = makeCookieArray(this.cookies);
        this.baseU = baseU;
        this.infact = infact;
        // A null contextId marks a non-drill service; isDrillUpDown tests exactly this field.
        this.contextId = null;
        this.direction = null;
        this.widgetId = -1;
        this.ignoreOptionalPrompts = false;
    }


    /*
     * Construct a CCSService object to run a drill
     */    
    public CCSService(ISCRequest request, Hashtable cookies, String baseU, IInputStreamFactory infact, String direction, String drillContext,
        int widgetId, String stateData) throws CMException 
    {
        this.request = request;
        this.cookies = extractCookies(request);
        this.cookieArray = makeCookieArray(this.cookies);
        this.infact = infact;
        this.contextId = drillContext;
        this.direction = direction;
        this.widgetId = widgetId;
        this.ignoreOptionalPrompts = false;

        // restoreState only records the state string; runDrillUpDownReport later recovers the
        // conversation from it through the connector.
        if (stateData != null) 
        {
            restoreState(stateData);    
        }

        // Assigned after restoreState, which does not read baseU.
        this.baseU = baseU;
    }

    
    /*
     * Construct a CCSService object to run a report
     */
    public CCSService(ISCRequest request, Hashtable cookies, String baseU, IInputStreamFactory infact, boolean ignoreOptionalPrompts)
    {
        this.request = request;
        this.cookies = extractCookies(request);
        this.cookieArray = makeCookieArray(this.cookies);
        this.baseU = baseU;
        this.infact = infact;
        this.contextId = null;
        this.direction = null;
        this.widgetId = -1;
        this.ignoreOptionalPrompts = ignoreOptionalPrompts;
    }


    /**
     * Builds and logs the RDS URL and the form fields, but runs the report through
     * runReportThroughCCS with a storeID search path, passing fmt and the prompt answers directly.
     */
    public IRunResponse runReport(String storeID, String promptAnswers, String fmt) throws IOException
    {
        String url;

        try
        {
            // For storeID "i1" and fmt "PDF" this gives baseU +
            // "/pagedReportData/report/i1?fmt=PDF"; a null fmt leaves off the query.
            url = baseU + "/pagedReportData/report/" + storeID + ((fmt != null) ? "?fmt=" + fmt : "");
            VM.log(CLASS, 0, "runReport Calling RDS with " + url);
    
            Hashtable formFields = new Hashtable();
            if (promptAnswers != null)
            {
                formFields.put("xmlData", promptAnswers);
                VM.log(CLASS, 0, "xmlData:\n" + promptAnswers + "\n");
            }
            if (ignoreOptionalPrompts)
            {
                formFields.put("prompt", "false");
            }

            VM.log(CLASS, 0, "url: " + url + "\n");
            // The search path has the form storeID("i1") for storeID "i1".
            IRunResponse rr = runReportThroughCCS("storeID(\"" + storeID + "\")", fmt, promptAnswers);
    
            return rr;
        }
        catch (NullPointerException e)
        {
            // A NullPointerException raised in this block surfaces as an IOException labelled as
            // an invalid report path.
            throw new IOException("Invalid report path/id " + e.getMessage());
        }
    }


    /**
     * Connects, builds a provider for the search path, turns the decoded prompt XML into
     * PromptValue parameters and starts a "NEW" data retrieval. It then persists the conversation
     * and returns its attachment stream. When the provider returns no conversation, the provider's
     * first input stream is returned instead.
     */
    private IRunResponse runReportThroughCCS(String searchPath, String fmt, String promptAnswers) throws IOException
    {
        try
        {
            IRunResponse rr = new RunResponse();
            CommandSession session = new CommandSession();
            Conversation c;

            // Must run first so that the connector field is set before getProvider uses it.
            establishCCSConnection();

            // Create ContentProvider
            provider = ContentProvider.getProvider(searchPath, connector, cookieArray, session);
            // Starts from the provider's bus header; retrieveDataContent returns the conversation
            // that is actually kept.
            c = new Conversation(provider.getBiBusHeader());

            // Prompt answers arrive URL-encoded; getPromptsFromXML returns null parameters for a
            // null or empty decoded string.
            String decoded = CMUrlHelper.decodeUrl(promptAnswers);
            com.norbevia.ccs.content.PromptValue[] params = getPromptsFromXML(decoded);
            c = provider.retrieveDataContent("NEW", null, null, null, null, params, true, false, c, false);

            // Store the conversation to the conversations collection
            if (c != null)
            {
                // The persisted state string becomes both conversationSavedState and the table
                // key, so hasNextPage and nextPage find this conversation.
                conversationSavedState = connector.persistConversation( c );
                conversations.put(conversationSavedState, c);
                managedAttachment = c.getAttachment();

                // Without an attachment the response is returned with no run output set.
                if (managedAttachment != null) 
                { 
                    rr.setRunOutput(managedAttachment.getStream());
                }
            }
            else 
            {
                // Used only when retrieveDataContent returned no conversation; nothing is stored
                // in the conversations table then.
                rr.setRunOutput(provider.getInputStreams()[0]);
            }

            return rr;
        }
        
        catch(CCSGeneralException e)
        {
            // Builds the IOException message from the error message and the simplified source
            // trace, XML-decoding each trace line and ending each with a newline.
            StringBuffer sb = new StringBuffer();
            sb.append(e.getMessage() + "\n");
            String[] trace = RDSErrorSimplifier.simplifyTrace(e.getSourceTrace());
            
            for (int i = 0; i < trace.length; i++) 
            {
                sb.append(XMLHelper.xmlDecode(trace[i]));
                if (!trace[i].endsWith("\n")) 
                { 
                    sb.append("\n");
                }
            }
            
            String srcTrace = sb.toString();
            
            throw new IOException(srcTrace);
        }

        catch (Exception e)
        {
            // Any other failure keeps only its localized message.
            throw new IOException(e.getLocalizedMessage());
        }
    }


    /**
     * Runs with no output format; when output exists, redirectURI is kept so releaseReport can use
     * it.
     */
    public IRunResponse runReport(String storeID, String promptAnswers) throws IOException
    {
        IRunResponse rr = runReport(storeID, promptAnswers, (String) null);

        // Save the asynch URI info in case we need to cancel it
        if (rr.getRunOutput() != null) 
        { 
            redirectURI = getRedirectURI();
        }

        return rr;
    }


    /**
     * True only for a service built with the drill constructor and a non-null drill context.
     */
    public boolean isDrillUpDown()
    {
        return (contextId != null) ? true : false;
    }


    /**
     * Requires conversationSavedState, set from the drill constructor's stateData or
     * setSavedStateData. Recovers that conversation and rebuilds the provider from the
     * conversation's stored "searchPath" property, then starts the drill with contextId and
     * direction. It polls until complete, retrieves the drill output, persists the result and
     * returns the attachment stream.
     */
    public IRunResponse runDrillUpDownReport() throws IOException
    {
        try
        {
            IRunResponse rr = new RunResponse();
            CommandSession session = new CommandSession();
            Conversation c;

            establishCCSConnection();
            // The conversation comes from the connector's persisted store, not from the
            // conversations table.
            c = connector.recoverAsynchConversation(conversationSavedState);

            // Reconstruct the search path used by the original run operation
            String searchPath = (String) c.getProperty("searchPath");
            
            provider = ContentProvider.getProvider(searchPath, connector, cookieArray, session);
            c = provider.restoreConversation(c);
            connector.beginDrill(c, contextId, direction, session); 
            
            // Poll until the report exists
            while (!c.getProperty(STATUS_KEY).equals(COMPLETE))
            {
                // The loop exits only when the status equals COMPLETE; a null status throws in the
                // loop test and is reported as a drill failure.
                c = provider.checkDataStatus(c);
            }

            // once its completed, unzip and retrieve the report.
            provider.retrieveDrillOutput(c);

            // The new state string replaces conversationSavedState before the table entry is added
            // under it, so later paging uses the drilled conversation.
            setSavedStateData(connector.persistConversation(c));
            conversations.put(conversationSavedState, c);

            managedAttachment = c.getAttachment();

            if (managedAttachment != null) 
            {
                rr.setRunOutput(managedAttachment.getStream());
            }

            return rr;
        }

        catch (Exception e)
        {
            // Every failure, including one in connecting or polling, is reported as an IOException
            // prefixed with "Drill failed".
            throw new IOException("Drill failed " + e.getMessage());
        }
    }


    /**
     * Returns 0 when there is no stored conversation, no SECONDARY_COMMANDS list or a property
     * that is not an ArrayList. It returns 2 when the list contains "NEXT", and 1 for a list
     * without it.
     */
    public int hasNextPage()
    {
        Conversation c = null;
        
        if (conversationSavedState != null) 
        {
            c = (Conversation) conversations.get(conversationSavedState);
        }

        if (c == null) 
        {
            return 0;
        }

        try 
        {
            // If we have available commands, check for the existence of a next page command
            ArrayList<String> commands = (ArrayList<String>) c.getProperty("SECONDARY_COMMANDS");

            if (commands == null) 
            {
                return 0;
            }

            return (commands.contains("NEXT")) ? 2 : 1;
        }
        
        catch (ClassCastException e)
        {
            return 0;
        }
    }


    public IRunResponse nextPage(String dispatcherUrl, String stateData) throws IOException
    {
        // Uses the provider and connector fields left by the last run or drill; the dispatcherUrl
        // argument is not read here.
        try
        {
            InputStream _is;
            if (stateData == null)
            {
                // A null stateData means the current conversation; the caller can pass an older
                // state string to page from that conversation instead.
                stateData = conversationSavedState;
            }

            Conversation c = (Conversation) conversations.get(stateData);
            if (c == null)
            {
                // This IOException is caught below and rethrown with its toString text as the
                // message.
                throw new IOException("Missing conversation information");
            }

            c = provider.nextPage(c);
            
            // Poll until the page is complete
            while ( !COMPLETE.equalsIgnoreCase(( String ) c.getProperty( STATUS_KEY )) ) { 
                // equalsIgnoreCase treats a null status as not complete, so a missing status keeps
                // the loop polling.
                c = provider.checkDataStatus(c);
            }
    
            managedAttachment = c.getAttachment();

            // Store the conversation to the conversations collection
            conversationSavedState = connector.persistConversation(c);
            // The advanced conversation is stored under its new state string, which also replaces
            // conversationSavedState; the entry under the old string stays in the table.
            conversations.put(conversationSavedState, c);
            // A page without an attachment yields a response whose stream is null.
            _is = ((managedAttachment != null)  ? managedAttachment.getStream() : null);
            
            return new RunResponse(_is);
        }

        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }


    public Element describePrompts(C8.PortalItem item, String promptAnswers, boolean reprompt) throws IOException, CMException
    {
        // The storeID is appended to the promptDescription URL through safeAppendPath.
        String u = SEPathHelper.safeAppendPath(baseU + "/promptDescription/report/", item.storeID);
        
        VM.log(CLASS, 0, "describePrompts Calling RDS with " + u);

        InputStream in = null;
        Element promptAnswersEl = null;
        Hashtable formFields = null;
        try
        {
            // Answers are parsed only when the text contains "promptAnswers"; if parsing fails,
            // the catch below leaves formFields null, so prompts are fetched without answers and
            // not normalized.
            if (promptAnswers != null && promptAnswers.indexOf("promptAnswers") > -1)
            {
                promptAnswersEl = DOM4JUtil.read(promptAnswers);
                formFields = new Hashtable();
                // Unlike getPromptResponseElement, this path URL-encodes xmlData itself before it
                // goes into the form fields.
                formFields.put("xmlData", URLEncoder.encode(promptAnswers, "UTF-8"));
                if (reprompt)
                {
                    formFields.put("reprompt", "true");
                }
                VM.log(CLASS, 0, "reprompt: " + reprompt);
                if (VM.wouldLog(CLASS, 0))
                {
                    VM.log(CLASS, 0, "xmlData:\n" + DOM4JUtil.prettyPrint(promptAnswers) + "\n");
                }
            }
        }
        catch (Exception ioe)
        {
            VM.log(CLASS, 2, "Couldn't domify prompts: promptAnswers: " + promptAnswers, ioe);
        }

        // Counts RDS-ERR-1018 failures; the loop repeats only through the continue statements
        // below.
        int repeatCount = 0;
        while(true)
        {
            try 
            {
                in = infact.create(u, "", cookies, formFields, request.getCookiesHandler(), null);

                
                // A fresh stream is opened on each pass, and the finally block closes it before
                // any retry.
                Element promptsEl = DOM4JUtil.read(in);
                // An empty prompt list is retried only if needRetry still returns true, which
                // happens once per process; later empty replies are returned as they are.
                if (!hasPromptItems(promptsEl) && needRetry())
                {
                    VM.log(CLASS, 2, "retry the RDS call for empty prompt items received!");
                    continue;
                }
                else
                {
                    // Only a reply with a prompts child is normalized, which removes prompts
                    // already answered in promptAnswersEl, and labelled.
                    Element pEl = promptsEl.element("prompts");
                    if (pEl != null)
                    {
                        promptsEl = normalizePrompts(promptAnswersEl, promptsEl);
                        pEl = promptsEl.element("prompts");
                        if (pEl != null)
                        {
                            // The item's default name is URL-encoded as UTF-8 before it becomes
                            // the label attribute.
                            DOM4JUtil.addAttribute(pEl, "label", URLEncoder.encode(item.defaultName, "UTF-8"));
                            DOM4JUtil.addAttribute(pEl, "storeid", item.storeID);
                        }
                        // Detaching separates the returned element from the document it was read
                        // into.
                        promptsEl.detach();
                    }
                    if (VM.wouldLog(CLASS, 0))
                    {
                        VM.log(CLASS, 0, "Normalized prompts:\n" + DOM4JUtil.prettyPrint(promptsEl) + "\n");
                    }

                    return promptsEl;
                }
            }
            catch (IOException e)
            {
                // An RDS-ERR-1020 reply becomes CMException 1112, the same mapping saveState uses.
                if (e.getMessage().indexOf("RDS-ERR-1020") != -1)
                {
                    throw new CMException(1112);
                }
                else if (e.getMessage().indexOf("RDS-ERR-1018") != -1)
                {
                    // First occurrence: repeatCount becomes 1, which is below 2, so the request is
                    // retried; a second occurrence gives 2 and the IOException is rethrown.
                    if (++repeatCount < MAX_REPEATS)
                    {
                        VM.log(CLASS, 2, "retry the RDS call for RDS-ERR-1018 error:", e);
                        continue;
                    }
                    else
                    {
                        throw e;
                    }
                }
                else
                {
                    throw e;
                }
            }
            catch (Exception e)
            {
                // Non-IO failures, such as XML parse errors, are logged and rethrown as
                // IOException with the exception text.
                VM.log(CLASS, 2, e);
                throw new IOException(e.toString());
            }
            finally
            {
                // Runs on every pass, including before a continue, so no attempt leaves its stream
                // open.
                if (in != null)
                {
                    in.close();
                }
            }
        }
    }


    public Element getPromptResponseElement(String path, String xmlData) throws IOException
    {
        // The result starts with baseU, so the Map overload uses it as given and does not prefix
        // baseU again.
        String u = baseU + path;

        HttpClientInputStream in = null;

        try {
            Hashtable formFields = null;
            if (xmlData != null) 
            {
                formFields = new Hashtable();
                // encoded once, by the overload below
                formFields.put("xmlData", xmlData);
    
                if (VM.wouldLog(CLASS, 0))
                {
                    VM.log(CLASS, 0, "xmlData:\n" + DOM4JUtil.prettyPrint(xmlData) + "\n");
                }
            }

            // The "source" attribute is already set by the overload below
            Element el = getPromptResponseElement(u, formFields);
            
            if (VM.wouldLog(CLASS, 0))
            {
                VM.log(CLASS, 0, "Response from RDS:\n" + DOM4JUtil.prettyPrint(el) + "\n");
            }
            
            return el;
        }

        catch (Exception e)
        {
            VM.log(CLASS, 2, e);
            throw new IOException(e.toString());
        }

        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }


    /**
     * A path already starting with baseU is used as given; any other path is appended to baseU.
     * The form data is URL-encoded and posted, and the reply is parsed as XML and tagged with the
     * request URI.
     */
    public Element getPromptResponseElement( String path, Map formData ) throws IOException {
            
        String u = path;
        if (! path.startsWith( baseU )) 
        {
            u = SEPathHelper.safeAppendPath( baseU, path );
        }

        VM.log(CLASS, 0, "getPromptResponseElement Calling RDS with " + u);

        HttpClientInputStream in = null;

        try 
        {
            Hashtable formFields = null;
            if (formData != null)
            {
                formFields = new Hashtable();
                for (Iterator it = formData.keySet().iterator(); it.hasNext(); ) 
                {
                    String key = (String)it.next();
                    String value = (String)formData.get(key);
                    // A value that repeats its own field, for key "k" and value "a&k=b", encodes
                    // to "a%26k%3Db"; the replace restores "&k=" to give "a&k=b", so the server
                    // receives the field twice.
                    if(value.contains(key + "="))
                    {
                        String encodedValue = URLEncoder.encode(value, "UTF-8");
                        encodedValue = encodedValue.replaceAll("%26" + key + "%3D", "&" + key + "=");
                        formFields.put(URLEncoder.encode(key, "UTF-8"), encodedValue);
                    }
                    else
                    {
                        // Plain values have both key and value URL-encoded as UTF-8.
                        formFields.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
                    }
                    VM.log(CLASS, 0, "formData - key: " + key + " value: " + formFields.get(key) + "\n");
                }
            }

            in = (HttpClientInputStream) infact.create(u, "", cookies, formFields, request.getCookiesHandler(), null);
            // The whole reply is read into a string first, so it can be logged as-is when it is
            // not valid XML.
            String result = new String(infact.slurp(in), "UTF-8");
            try 
            {
                Element el = DOM4JUtil.read(result);
            
                if (VM.wouldLog(CLASS, 0))
                {
                    VM.log(CLASS, 0, "Response from RDS:\n" + DOM4JUtil.prettyPrint(el) + "\n");
                }
    
                // The source attribute records the URI of the HTTP method actually used, which
                // needs infact to return an HttpClientInputStream.
                DOM4JUtil.addAttribute(el, "source", in.getHttpMethod().getURI().toString());
    
                return el;
            }
            
            catch (Exception ee)
            {
                VM.log(CLASS, 2, "Did not receive an expected XML response from RDS!  Response from RDS:\n" + result + "\n");
                throw ee;
            }
        }

        catch (Exception e)
        {
            /*
             * For the disconnection case, return an empty element without logging.
             */
            if(e.getMessage().indexOf("RDS-ERR-1051")>-1)
            {
                // For RDS-ERR-1051 the caller gets an element with no attributes, so it also lacks
                // the source attribute.
                return DOM4JUtil.createElement("", new HashMap(0));
            }
            else
            {
                VM.log(CLASS, 2, e);
                throw new IOException(e.toString());
            }
        }

        finally
        {
            if (in != null)
            {
                // Closes the reply stream whether parsing succeeded or failed.
                in.close();
            }
        }
    }


    /**
     * The returned stream stays open; the caller owns it and must close it.
     */
    public InputStream askCCSDirectly(String path, Hashtable formFields) throws IOException
    {
        VM.log(CLASS, 0, "askCCSDirectly Calling RDS with " + path);
        try
        {
            String uri = SEPathHelper.safeAppendPath(baseU, path);
            InputStream in = infact.create(uri, "", cookies, formFields, request.getCookiesHandler(), null);
            return in;
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }


    /**
     * Same request as askCCSDirectly but with a full URI and no logging; any failure is rethrown
     * as IOException with the exception text.
     */
    private InputStream openUri(String uri, Hashtable formFields) throws IOException
    {
        try
        {
            return infact.create(uri, "", cookies, formFields, request.getCookiesHandler(), null);
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }


    /**
     * Returns an empty response when redirectURI is null. Otherwise the
     * "/rds/sessionOutput/conversationID/" part of it plus "/release" is appended to dispatcherUrl
     * and opened, and the open stream becomes the run output for the caller to close.
     */
    public IRunResponse releaseReport(String dispatcherUrl) throws IOException
    {
        IRunResponse rr = new RunResponse();

        if (redirectURI != null)
        {
        	// For redirectURI "/x/rds/sessionOutput/conversationID/abc" this keeps
        	// "/rds/sessionOutput/conversationID/abc", and the request goes to that path plus
        	// "/release".
        	String conversationID = redirectURI.substring( redirectURI.indexOf( "/rds/sessionOutput/conversationID/" ) );

            if (conversationID != null)
            {
                String uri = SEPathHelper.safeAppendPath(dispatcherUrl, conversationID + "/release");
                VM.log(CLASS, 0, "askCCSDirectly Calling RDS with " + uri);

                try
                {
                    InputStream in = infact.create(uri, "", cookies, new Hashtable(), request.getCookiesHandler(), null);
                    rr.setRunOutput(in);
                }
                catch (Exception e)
                {
                    throw new IOException(e.toString());
                }
            }
        }

        return rr;
    }


    /**
     * The parameter shadows the redirectURI field; the field is not read or changed here.
     */
    public InputStream saveState(String redirectURI) throws CMException
    {
        try
        {
            if (redirectURI == null)
            {
                throw new IOException("Invalid redirection URI " + redirectURI);
            }

            int index = redirectURI.indexOf("/sessionOutput/conversationID/");
            if (index == -1)
            {
                throw new IOException("Invalid redirection URI " + redirectURI);
            }

            // Keeps the part from "/sessionOutput/conversationID/" onward; it is used only when
            // the URI is relative.
            String conversationID = redirectURI.substring(index);
            if (conversationID == null)
            {
                throw new IOException("Invalid redirection URI " + redirectURI);
            }

            URI httpURI = new URI(redirectURI, false);
            String redirectedURI = redirectURI;

            // A relative "/rds/sessionOutput/conversationID/abc" becomes baseU +
            // "/sessionOutput/conversationID/abc"; an absolute URI is used unchanged. Both then
            // get "/saveState" appended.
            if (httpURI.isRelativeURI())
            {
                redirectedURI = baseU + conversationID;
            }

            InputStream ccsInputStream;
            ccsInputStream = null;
            String uri = redirectedURI + "/saveState";

            VM.log(CLASS, 0, "save state with " + uri);

            Hashtable formFields = new Hashtable();
            ccsInputStream = openUri(uri, formFields);

            // Check if the input stream is empty or not, or java.io.Exception will
            // be thrown and won't be able to return back a RDS-ERR-1112
            PushbackInputStream response = new PushbackInputStream(ccsInputStream);
            // Reads one byte to test for an empty reply; -1 turns into CMException 2005 carrying
            // the "No content" message.
            int test = response.read();

            if (test < 0)
            {
                throw new IOException("No content returned from RDS server.");
            }

            // Puts the tested byte back so the caller reads the reply from its first byte.
            response.unread(test);
            return response;
        }
        catch (IOException e)
        {
            String msg = e.getMessage();
            // RDS-ERR-1020 maps to CMException 1112; every other IOException, including the
            // validation errors above, maps to 2005 with its message.
            if (msg.indexOf("RDS-ERR-1020") != -1)
            {
                throw new CMException(1112);
            }
            else
            {
                throw new CMException(2005, msg);
            }
        }
    }


    /**
     * Only records the state string; no request is made until a drill or page uses it.
     */
    public void restoreState(String stateData) throws CMException
    {
        setSavedStateData(stateData);
    }


    /**
     * Posts the URL-encoded prompt answers to the tree-prompt URL for the given conversation id
     * and returns the parsed XML reply; any failure is logged and rethrown as IOException.
     */
    public Element treePromptNode(String promptAnswers, String conversationId) throws IOException
    {
        String u = SEPathHelper.safeAppendPath(baseU + "/treepromptnode/conversationID/", conversationId);
        VM.log(CLASS, 0, "treePromptNode Calling RDS with " + u);

        InputStream in = null;
        try
        {
            Hashtable formFields = null;
            if (promptAnswers != null)
            {
                formFields = new Hashtable();
                formFields.put("xmlData", URLEncoder.encode(promptAnswers, "UTF-8"));
                if (VM.wouldLog(CLASS, 0))
                {
                    VM.log(CLASS, 0, "xmlData:\n" + DOM4JUtil.prettyPrint(promptAnswers) + "\n");
                }
            }
            in = infact.create(u, "", cookies, formFields, request.getCookiesHandler(), null);
            // The reply is parsed straight from the stream, which the finally block closes
            // afterwards.
            Element promptsEl = DOM4JUtil.read(in);
            if (VM.wouldLog(CLASS, 0))
            {
                VM.log(CLASS, 0, "Response from RDS:\n" + DOM4JUtil.prettyPrint(promptsEl) + "\n");
            }
            return promptsEl;
        }
        catch (Exception e)
        {
            VM.log(CLASS, 2, e);
            throw new IOException(e.toString());
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }


    /**
     * When a conversation is cached under the current state, the existing connector is kept.
     * Otherwise a new connector is created, connected, and given bus headers from two separate
     * copies of the request. The Conversation built at the end stays local; callers rely only on
     * the connector field.
     */
    private void establishCCSConnection() throws CCSGeneralException, CMException
    {
        Conversation c = null;
        
        if (conversationSavedState != null)
        {
            c = (Conversation) conversations.get(conversationSavedState);
        }

        // Avoid official creation of a conversation if we already have it
        if (c == null)
        {
            connector = new Norbevia8Connector();
            connector.connectToReportServer();
            connector.populateCCSBiBusFromRS(request.createRequestCopy());
            connector.populateSDKBiBus(request.createRequestCopy());
            c = new Conversation(connector.getNorbeviaRSService());
        }

    }


    /**
     * Returns null for null or empty XML. Otherwise it parses the string and reads the prompt
     * values of the root element through SoapParms. A parse failure becomes a CCSGeneralException
     * with REQUEST_ERROR and 400.
     */
    private com.norbevia.ccs.content.PromptValue[] getPromptsFromXML(String xmlData) throws CCSGeneralException
    {
        try
        {
            if ((null == xmlData) || (xmlData.length() == 0)) 
            {
                return null;
            }
    
            SAXReader reader = new SAXReader();

            // Do not resolve external entities or DTDs
            try
            {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (SAXException e)
            {
                // A parser that rejects one of these features only logs it, and reading goes ahead
                // with that parser's defaults.
                VM.log(CLASS, 2, e);
            }

            /*
             * Use InputSource to avoid issues when there is an encoding in the
             * string
             */
            InputSource src = new InputSource(new StringReader(xmlData));
            // Reading from a StringReader means an encoding named in the XML declaration does not
            // change how the characters are read.
            org.dom4j.Document dataDoc = reader.read(src);

            return SoapParms.getPromptParms(dataDoc.getRootElement(), "promptValues", true);
        }

        catch (DocumentException e)
        {
            throw new CCSGeneralException("REQUEST_ERROR", e, 400);
        }
    }


    /**
     * Collects the text of every name element whose parent promptValues counts as answered. That
     * is when the parent lacks a required or empty attribute, or has empty="false" or
     * required="false". A parent with required="true" and empty="true" is the only kind left out.
     * A null element gives an empty array.
     */
    private static String[] alreadyAnswered(Element aEl) throws Exception
    {
        if (aEl == null)
        {
            return new String[0];
        }
        Document doc = aEl.getDocument();
        if (doc == null)
        {
            // An element with no document is made the root of a new one so the // XPath can run
            // over it.
            doc = DOM4JUtil.df.createDocument(aEl);
        }
        List n = doc.selectNodes("//*[local-name()='name']");
        List result = new ArrayList(n.size());
        Iterator it = n.iterator();

        while (it.hasNext())
        {
            Element name = (Element) it.next();
            Element promptValues = name.getParent();
            Attribute required = promptValues.attribute("required");
            Attribute empty = promptValues.attribute("empty");
            promptValues.attribute("autosubmit");

            if (empty == null || required == null)
            {
                result.add(name.getText());
            }
            else
            {
                if (empty.getText().equals("false"))
                {
                    result.add(name.getText());
                }
                else if (required.getText().equals("false"))
                {
                    result.add(name.getText());
                }
            }
        }

        return (String[]) result.toArray(new String[result.size()]);
    }


    // Return true if there are prompts.
    public static boolean hasPromptItems(Element promptDescription)
    {
        // A null description counts as having no prompts.
        if (promptDescription == null)
        {
            return false;
        }
        Document doc;
        if (promptDescription.getDocument() == null)
        {
            doc = DOM4JUtil.df.createDocument(promptDescription);
        }
        else
        {
            doc = promptDescription.getDocument();
        }
        // Counts item elements at any depth in the whole document, not only under
        // promptDescription.
        boolean hasPromptItems = promptItemCount(doc) > 0;
        boolean canFinish = true;
        if (hasPromptItems == false)
        {
            // canFinish is only logged when there are no items and its text is not "true"; it
            // never changes the result, and a missing canFinish element defaults to true.
            canFinish = getTagValue(doc, "canFinish", "true", canFinish);
            if (canFinish == false)
            {
                VM.log(CLASS, 3, "hasPromptItem == false && canFinish == false");
            }
        }
        return hasPromptItems;
    }


    //Count the items in a <prompts>... element
    public static int promptItemCount(Document doc)
    {
        // local-name() matches item elements in any namespace.
        return doc.selectNodes("//*[local-name()='item']").size();
    }


    /**
     * Copy the parameter of name and parameterValues from the drillPrompt xml into promptAnswers,
     * return the new xml.
     * If drillPrompt has no prompt answers, return promptAnswers.
     * If promptAnswers is null, return drillPrompt
     */
    public static String mergeDrillPrompts(String promptAnswers, String drillPrompt) throws Exception
    {
        // Either string is parsed only if it contains "promptAnswers". Names counted as answered
        // in the drill XML are removed from the answers, and then every drill promptValues element
        // is moved under a copy of the answers root. With answers p1,p2 and drill p2, the result
        // holds p1 from the answers and p2 from the drill.
        Element promptAnswersEl = null;
        Element drillPromptEl = null;
        if (promptAnswers != null && promptAnswers.indexOf("promptAnswers") > -1)
        {
            promptAnswersEl = DOM4JUtil.read(promptAnswers);
        }
        if (drillPrompt != null && drillPrompt.indexOf("promptAnswers") > -1)
        {
            drillPromptEl = DOM4JUtil.read(drillPrompt);
        }
        if (promptAnswersEl == null)
        {
            return drillPrompt;
        }
        if (drillPromptEl == null)
        {
            return promptAnswers;
        }

        // The drill element is cloned so alreadyAnswered works on a copy; removeDuplicatedPrompts
        // returns a new root built from a clone of the answers.
        promptAnswersEl = removeDuplicatedPrompts((Element) drillPromptEl.clone(), promptAnswersEl);

        Document doc = DOM4JUtil.df.createDocument((Element) promptAnswersEl.clone());
        Element root = doc.getRootElement();
        Document drillDoc = DOM4JUtil.df.createDocument(drillPromptEl);
        List pn = drillDoc.selectNodes("//*[local-name()='promptValues']");
        Iterator it = pn.iterator();
        while (it.hasNext())
        {
            Element el = (Element) it.next();
            el.detach(); // Disconnects el from the drill xml
            root.add(el); // Adds el to the prompt xml
        }

        // The merged XML is returned as a string built from the copied answers root.
        return root.asXML();
    }


    public String getRedirectURI()
    {
        return redirectURI;
    }


    public void setRedirectURI(String uri)
    {
        redirectURI = uri;
    }


    public String getSavedStateData()
    {
        return conversationSavedState;
    }


    public void setSavedStateData(String state)
    {
        conversationSavedState = state;
    }


    public void pageCleanup() {
        // Delete managed attachment object
        if (managedAttachment != null) 
        { 
            managedAttachment.delete();
            managedAttachment = null;
        }    
    }


    /**
     * Compares only the first element with the given local name; with canFinish text "false" and
     * tagValue "true" the result is false, and with no such element the default is returned.
     */
    private static boolean getTagValue(Document doc, String tagName, String tagValue, boolean defaultResult)
    {
        boolean result = defaultResult;
        List pn = doc.selectNodes("//*[local-name()='" + tagName + "']");

        if (pn.size() > 0)
        {
            Element elCanFinish = (Element) pn.get(0);
            result = elCanFinish.getText().equals(tagValue);
        }
        return result;
    }
    
    /**
     * Works on a clone and returns the clone's root, or the original description unchanged when
     * nothing is answered. For each name element matching an answered name, the enclosing item,
     * two levels up, is removed from its parent. The break means each name element removes at most
     * one item.
     */
    private static Element normalizePrompts(Element promptAnswers, Element promptDescription) throws Exception
    {
        String[] answeredNames = alreadyAnswered(promptAnswers);
        if (answeredNames.length == 0)
        {
            return promptDescription;
        }
        Document doc = DOM4JUtil.df.createDocument((Element) promptDescription.clone());
        List pn = doc.selectNodes("//*[local-name()='name']");
        Iterator it = pn.iterator();

        while (it.hasNext())
        {
            Element el = (Element) it.next();
            for (int i = 0; i < answeredNames.length; i++)
            {
                if (el.getText().equals(answeredNames[i]))
                {
                    VM.log(CLASS, 0, "Already answered " + el.getText() + "; removing it from the prompts.");
                    // In a prompt description the name element sits one level below its item; a
                    // missing item or parent is logged and that name is skipped.
                    Element item = el.getParent().getParent();
                    if (item == null)
                    {
                        VM.log(CLASS, 2, "NULL ITEM!");
                        break;
                    }
                    Element parent = item.getParent();
                    if (parent == null)
                    {
                        VM.log(CLASS, 2, "NULL PARENT!");
                        break;
                    }
                    parent.remove(item);
                    break;
                }
            }
        }

        return doc.getRootElement();
    }
    
    /**
     * Unlike normalizePrompts, this removes the direct parent of each matching name element, the
     * promptValues block, from a clone of promptAnswers, and returns the clone's root.
     */
    private static Element removeDuplicatedPrompts(Element drillPromptAnswers, Element promptAnswers) throws Exception
    {
        String[] answeredNames = alreadyAnswered(drillPromptAnswers);
        if (answeredNames.length == 0)
        {
            return promptAnswers;
        }
        Document doc = DOM4JUtil.df.createDocument((Element) promptAnswers.clone());
        List pn = doc.selectNodes("//*[local-name()='name']");
        Iterator it = pn.iterator();

        while (it.hasNext())
        {
            Element el = (Element) it.next();
            for (int i = 0; i < answeredNames.length; i++)
            {
                if (el.getText().equals(answeredNames[i]))
                {
                    VM.log(CLASS, 0, "removed duplicated element " + el.getText() + " from the prompts.");
                    Element item = el.getParent();
                    Element parent = item.getParent();
                    parent.remove(item);
                }
            }
        }
        return doc.getRootElement();
    }

        /**
         * Returns the request's cookie hash, or an empty table when the request is null or reading
         * its cookies throws CMException.
         */
        private Hashtable<String, String> extractCookies(ISCRequest request) 
        {
            if (request == null) 
            {
                // No cookie information available
                return new Hashtable<String, String>();
            }

            try 
            {
                return request.getCookies().getHash();
            } 
            catch (CMException e)
            {
                return new Hashtable<String, String>();
            }
        }


    /**
     * Returns null for a null or empty table. Otherwise each entry becomes a Cookie with a null
     * domain, the key as its name and the value as its value, in the table's enumeration order.
     */
    private Cookie[] makeCookieArray(Hashtable cookies)
    {
        if (cookies == null || cookies.size() == 0) 
        {
            return null;
        }

        Cookie[] cookieArray = new Cookie[cookies.size()];
        int index = 0;

        for (Enumeration e = cookies.keys(); e.hasMoreElements(); ) 
        {
            String key = (String)e.nextElement();
            String value = (String)cookies.get(key);
            cookieArray[index++] = new Cookie(null, key, value); 
        }
        
        return cookieArray;
    }    

}
