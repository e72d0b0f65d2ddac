/*
 * Serves the contents of a stored report render to a client: page HTML, page thumbnails, dashboard
 * images, embedded images, a small session stub, and any other resource saved with the render.
 * handleRequest passes the request to handleRequestImpl. That method takes the part of the path
 * after "/renders/<n>" and picks a branch by matching it against path patterns. The render itself
 * is named by the renderId parameter and is checked against the user's inbox first. Page and
 * irot.htm HTML get meta tags from the Pre and Post meta builders, which injectMeta splices in
 * ahead of the page's first meta element. Each branch returns either an SCResponse or a raw value
 * that BaseHandler.buildResponse wraps using the request format.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.DBHistoryLogger;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderManager;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.html.C8UrlHelper;
import com.norbevia.mobile.server.bus.PermissionRetrieverImpl;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ReportRenderer;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.html.HTMLTokenizer;
import com.norbevia.mobile.standardedition.InputStreamFactory;
import com.norbevia.mobile.standardedition.StringUtil;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RenderHandler extends BaseHandler {
    /**
     * Class token passed to VM.log to tag this handler's log lines.
     */
    private static Class<RenderHandler> CLASS = RenderHandler.class;

    /**
     * Collaborators are supplied by the constructor and held for the handler's lifetime, and every
     * ReportRenderer built for a request receives these same configuration, stream factory, temp
     * store and database objects.
     */
    private SCConfiguration m_scconfig;
    private IC8Configuration m_c8config;
    private InputStreamFactory m_isf;
    private IPersistenceStore m_tmp;
    private IMobileDatabase m_database;
    
    /**
     * Token in web-app page HTML that is replaced with the gateway alias before the page is
     * returned.
     */
    public static String WEBCONTENT_PLACEHOLDER = "WEBCONTENT";
    
    public RenderHandler(SCConfiguration scconfig, IC8Configuration c8config, InputStreamFactory isf, IPersistenceStore tmp, IMobileDatabase mdb)
    {
        m_scconfig = scconfig;
        m_c8config = c8config;
        m_isf = isf;
        m_tmp = tmp;
        m_database = mdb;
    }
    
    private Object handleRequestImpl(ISCRequest request) throws CMException 
    {
        // Example: for the full path "/renders/42/pages/3", group 2 is "42" and group 3 is
        // "/pages/3", which becomes path. The number in the path is not used as the render id. If
        // nothing matches, path stays null.
        Pattern pattern = Pattern.compile("\\/renders(\\/(\\d+)(\\/?(.*)$))");
        Matcher matcher = pattern.matcher( request.getPathInfo()[SCRequest.PathVars.PATHPARAMS_FULLPATH.getParamType()]);
        String path = null;
        
        if( matcher.find() )
        {
            path = matcher.group(3);
        }
        
        Hashtable args = request.getParameters();
        String[] renderParam = {"renderId"};

        // The render comes from the renderId parameter. A missing parameter leaves renderId at -1,
        // which skips the inbox check. A non-numeric value makes parseInt throw
        // NumberFormatException.
        final String rendId = request.getStringParameter( renderParam, null );

        int renderId = -1;
        if( rendId != null )
            renderId = Integer.parseInt( rendId );

        // check if the render is actually in the user's inbox
        if (  (renderId != -1) ) 
        {
            // A render that is not in this user's inbox is refused: the failure is logged at level
            // 3 and reported as error 1165.
            final boolean isRenderInInbox = m_database.renderIsInUsersInbox(renderId, request.getSession().getUserId());
            if( ! isRenderInInbox )
            {
                VM.log(CLASS, 3, "render " + renderId + " is not in users " + request.getSession().getUserId() + " inbox");
                throw new CMException(1165, "This item is not available on the server.  Perhaps it was deleted?");
            }
        }
        
        final String format = request.getFormat();
        final String mimetype = request.getMimeType();
        
        // Built once so the page branch can supply the gateway alias and the resource branch the
        // gateway web-content URL.
        final C8UrlHelper urlHelper = new C8UrlHelper(m_c8config.getC8GatewayUrl(), m_c8config.getC8DispatcherUrl());
        
        // The thumbnail and dashboard patterns are tested before the general page pattern, so
        // those more specific paths are decided first. Each pattern is accepted with or without
        // the "/report/content" prefix.
        if( StringUtil.isMatch( path, "/pages\\/\\d+\\/thumb") || StringUtil.isMatch( path, "/report/content/pages\\/\\d+\\/thumb") )
        {
           ReportRenderer rr = new ReportRenderer( m_scconfig, m_database, m_isf, m_c8config, m_tmp );
           return SCResponse.fromBytes( rr.getThumbnail( renderId ), mimetype );
        }
        else if( StringUtil.isMatch( path, "/pages\\/\\d+\\/dashboard") || StringUtil.isMatch( path, "/report/content/pages\\/\\d+\\/dashboard"))
        {
           ReportRenderer rr = new ReportRenderer( m_scconfig, m_database, m_isf, m_c8config, m_tmp );
           return SCResponse.fromBytes( rr.getDashboard( renderId ), mimetype );
        }
        else if( StringUtil.isMatch( path, "/pages\\/\\d+") || StringUtil.isMatch( path, "/report/content/pages\\/\\d+"))
        {
           // The page number comes from the "page" parameter and defaults to 1. renderSize is the
           // render's total page count and is sent to the client as PageCount.
           int page = args.get("page") == null ? 1 : Integer.valueOf ( (String)args.get("page") ).intValue();
           ReportRenderer rr = new ReportRenderer( m_scconfig, m_database, m_isf, m_c8config, m_tmp );
           IRenderRow render = m_database.loadRender(renderId);
           int renderSize = render.getIntField(RenderRow.RenderField.RENDERSIZE);
           
           String pageFormat = format;
           				
            // A request for html is served as viewerhtml when fidelity is enabled for the
            // session's platform and the render's item type, and the render's output mask includes
            // viewer HTML. Otherwise it stays html.
            if( pageFormat.equalsIgnoreCase("html") )
            {
                boolean isFidelity = OutputTypeManager.getInstance().isFidelityEnabled(
                                          request.getSession().getPlatformID(), render != null ? render.getIntField(RenderRow.RenderField.PORTALITEM_TYPE) : 50 );
                boolean hasViewerOutput = OutputTypeManager.getInstance().isOutputEnabled(
                                             render.getIntField( RenderRow.RenderField.OUTPUT_TYPE_MASK ), RenderManager.PageOutputType.VIEWERHTML );
           
                   if( isFidelity && hasViewerOutput )
                   {
                        pageFormat = "viewerhtml";
                   }
            }
            
            byte[] htmlBytes = rr.getPage(request.getSession(), request, renderId, pageFormat, page);
            
            // if the html output is empty, fall back to the viewerhtml output
            if( ( htmlBytes == null || htmlBytes.length == 0 ) && pageFormat.equalsIgnoreCase("html") )
            {
            	pageFormat = "viewerhtml";
                htmlBytes = rr.getPage( request.getSession(), request, renderId, pageFormat, page );
            }
                
            DBHistoryLogger logger = new DBHistoryLogger( m_database );
    
            // A null result after both tries is error 1000. An empty but non-null array passes on
            // and yields an empty page, since there is no meta element to inject before.
            if( htmlBytes == null )
            {
               throw new CMException( 1000, "Report result is null" );
            }
           
            try
            {
                // UTF-8 is supported on every Java platform, so the UnsupportedEncodingException
                // below is wrapped unchecked rather than declared.
                String html = new String( htmlBytes, "UTF-8" );
                
                // Page HTML gets only the per-user tags (page count, max pages, dashboard,
                // favourite, permissions). The render's title, timestamp and other static tags are
                // added only on the irot.htm path below.
                StringBuilder meta = getPreCaspianRP1FP1DynamicMetaTags(request, renderSize, renderId, render);
                
                StringBuilder htmlBuilder = injectMeta(html, meta);
                
                String res = htmlBuilder.toString();
               
                // For web-app sessions, the gateway and dispatcher tokens in the HTML, plus
                // WEBCONTENT, are replaced with concrete URLs from the configuration in one pass.
                if( request.getSession().isWebApp() )
                {
                    Map<String, String> replacementPairs = HTMLTokenizer.getPageTokenReplacements(m_c8config.getC8GatewayUrl(),
                                                                                                  m_c8config.getC8DispatcherUrl());                
                    replacementPairs.put(WEBCONTENT_PLACEHOLDER, urlHelper.getGatewayAlias());
                    
                    res = CMStringHelper2.replaceAll( res, replacementPairs );
                }
                
                // Activity code 7 is recorded for the user and render only after the page was
                // built, so failures above throw before anything is logged.
                logger.logActivity(request.getSession().getUserId(), 7, renderId, "");
                return SCResponse.fromHtml( res );
            }
            catch( UnsupportedEncodingException use )
            {
                throw new RuntimeException( use.getMessage(), use );
            }
        }
        else if( StringUtil.isMatch( path, "/images\\/\\d+") )
        {
            // The blob id comes from the blobId parameter, not from the number in the path, and
            // must be numeric.
            int blobId = Integer.valueOf( (String)args.get("blobId") ).intValue();
            ReportRenderer rr = new ReportRenderer( m_scconfig, m_database, m_isf, m_c8config, m_tmp );
            return SCResponse.fromBytes( rr.getResource( renderId, blobId, format ), mimetype );
        }
        else if( StringUtil.isMatch( path, "/session\\/(.*?)") )
        {   
           // Only the json format is answered; any other format returns null. The reply is an XML
           // document holding just the render id, e.g. renderId 42 gives a render element with
           // id="42".
           if(!format.equals("json"))
               return null;
           request.getSession().sanityCheck();
        
           final XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
           final StringWriter     sw    = new StringWriter();
        
           try 
           {
              final XMLStreamWriter xmlw = xmlof.createXMLStreamWriter( sw ); 
        
              xmlw.writeStartDocument();
              xmlw.writeStartElement( "render" );
              xmlw.writeAttribute("id", Integer.toString(renderId));
              xmlw.writeEndElement();
              xmlw.close();
        
              return sw.toString();
           }
           catch( XMLStreamException xse )
           {
              throw new RuntimeException( xse.getMessage(), xse );
           }
        }
        else
        {
           // Any other path is treated as a stored resource. The first matching prefix is
           // stripped, longest first, so "/report/content/img/a.png" becomes "img/a.png" rather
           // than "content/img/a.png".
           String tempPath = null;
           String[] paths = {"/report/content/pages/", "/report/content/", "/report/", "/pages/"};
           for (String p: paths)
           {
                if (path.startsWith(p))
                {
                    tempPath = path.substring(p.length());
                    break;
                }
           }
           // database might store the resource path with or without a leading '/'
           ResourceRow res = m_database.getResource(tempPath, renderId);
           if (res == null) res = m_database.getResource(tempPath.substring(1), renderId);
           if (res == null) res = m_database.getResource("/" + tempPath, renderId);
           String dUrl = null;
           if (res != null)
           {
               // A resource with a download URL is answered with a cacheable redirect. For web-app
               // sessions, the URL's tokens are first turned back into real gateway web-content
               // URLs.
               dUrl = res.getDownloadURL();
               if (dUrl != null)
               {
                   if(request.getSession().isWebApp())
                   {
                       dUrl = HTMLTokenizer.performReverseUrlTokenReplacement(dUrl, urlHelper.getGatewayWebContentURL());
                   }
                   SCResponse resp = SCResponse.fromRedirect(dUrl, request.getMimeType());
                   resp.setAllowResponseCaching( true );

                   return resp;
               }
               else
               {
                   // Without a download URL, the content is read from the database by the
                   // resource's hash.
                   byte[] bytes = m_database.getResourceBytes(res.getHash());
                   // An irot.htm resource is injected like a page but gets the full meta set: the
                   // per-user tags plus the render's static tags, including hasmorepages taken
                   // from the HAS_MORE_PAGES field.
                   if (path.endsWith("irot.htm"))
                   {
                       IRenderRow render = m_database.loadRender(renderId);
                       int renderSize = render.getIntField(RenderRow.RenderField.RENDERSIZE);
                       StringBuilder meta = buildReportMetaInfo(request, renderSize, renderId, render);
                       try
                       {
                           StringBuilder htmlBuilder = injectMeta(new String(bytes, "UTF-8"), meta);
                           return SCResponse.fromHtml(htmlBuilder.toString());
                       }
                       catch( UnsupportedEncodingException use )
                       {
                           throw new RuntimeException( use.getMessage(), use );
                       }
                       
                   }
                   // Other stored bytes are returned with the request's MIME type, and null bytes
                   // give a null result.
                   if(bytes != null)
                       return SCResponse.fromBytes(bytes, request.getMimeType());
                   else
                       return null;
               }
           }
           else
           {
              // Error code 1109 marks a resource with no matching row under any of the three path
              // forms.
              throw new CMException( 1100 + 9, "resource not found " + tempPath + " render:" + renderId );
           }
        }

        
    }

    /**
     * Builds the per-user meta tags, each a self-closing meta element with content before name.
     * Example: a 12-page render with no Reports.MaxPages setting gives PageCount 12 and MaxPages
     * -1.
     */
    private StringBuilder getPreCaspianRP1FP1DynamicMetaTags(ISCRequest request, int renderSize, int renderId, IRenderRow render)
    throws CMException
    {
        // these are dynamic params to send to the client
        StringBuilder meta = new StringBuilder();  
                
        // number of total pages
        meta.append( String.format("<meta content=\"%d\" name=\"%s\"/>", renderSize, "PageCount") );
        
        // add the configured maximum page count
        int maxPages = m_scconfig.getInt("Reports.MaxPages", -1);
        meta.append( String.format("<meta content=\"%d\" name=\"%s\"/>", maxPages, "MaxPages") );
        
        // is the current render slated to be the dashboard?
        IRenderRow db = m_database.getDashboard( request.getSession().getUserId() );
        
        // The dashboard tag is added only when the user has a dashboard and its render id equals
        // this one.
        if( db != null && renderId == db.getIntField(RenderRow.RenderField.RENDERID) )
            meta.append( String.format("<meta content=\"true\" name=\"%s\"/>",  "dashboard") );
        
        // what are the favourites?
        PortalItemRow[] favs = m_database.listFavourites( request.getSession().getUserId() );
        
        // Favourites are matched by CM path. The first match adds one favourite tag and ends the
        // scan, so duplicate favourites add nothing more.
        if( favs.length > 0 )
        {
            for( PortalItemRow pir : favs )
            {
                if( pir.getCMPath() != null && pir.getCMPath().equals( render.getCMPath() ) )
                {
                    meta.append( String.format("<meta content=\"true\" name=\"%s\"/>",  "favourite") );
                    break;
                }
            }
        }
        
        // permissions of the current user for the current render
        String permissions = PermissionRetrieverImpl.permissionsMetaElement(m_database, request.getSession(), renderId);
        meta.append(permissions);
        
        return meta;
    }
    
    /**
     * Appends the render's static tags to meta, with name before content: hasmorepages, Title,
     * Timestamp (the current time at the call), sourceCode, RenderID, StoreID and SourcePath, plus
     * BURSTVALUE only when that field is set. Title, Timestamp, SourcePath and BURSTVALUE are
     * XML-encoded before insertion.
     */
    public static final void getPostCaspianRP1FP1DynamicMetaTags( StringBuilder meta, IRenderRow render, boolean hasNextPage )
    {
        String timestampString = CMStringHelper2.formatDateTime(Calendar.getInstance());
        meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "hasmorepages", hasNextPage) );

        meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "Title", XMLHelper.encodeXml(render.getDisplayableLabel()) ) );
        meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "Timestamp", XMLHelper.encodeXml(timestampString) ));
        meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "sourceCode", Integer.toString(render.getIntField(RenderRow.RenderField.SOURCECODE)) ) );
        meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "RenderID", Integer.valueOf(render.getIntField(RenderRow.RenderField.RENDERID)) ) );
        meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "StoreID", render.getStringField(RenderRow.RenderField.STOREID) ) );
        meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "SourcePath", XMLHelper.encodeXml(render.getStringField(RenderRow.RenderField.SOURCEPATH)) ) );
        if ( render.isSet( RenderRow.RenderField.BURST_VALUE ) )
        {
            meta.append( String.format("<meta name=\"%s\" content=\"%s\"/>", "BURSTVALUE", XMLHelper.encodeXml(render.getStringField(RenderRow.RenderField.BURST_VALUE)) ) );
        }
    }
    

    
    /**
     * Full tag set for stored irot.htm pages: the per-user tags come first, then the static tags
     * are appended to the same builder.
     */
    private StringBuilder buildReportMetaInfo(ISCRequest request, int renderSize, int renderId, IRenderRow render ) throws CMException
    {        
        StringBuilder meta = getPreCaspianRP1FP1DynamicMetaTags(request, renderSize, renderId, render);
        
        getPostCaspianRP1FP1DynamicMetaTags( meta, render, render.getBooleanField(RenderRow.RenderField.HAS_MORE_PAGES) );
       
        return meta;
    }
    
    /**
     * create a new string builder with meta injected in the first spot in 
     * the html that meta appears
     */
    private StringBuilder injectMeta(String html, StringBuilder meta)
    {
        // Example: for "<head><meta charset='x'/>" the first "<meta" is at index 6, so the result
        // is "<head>", then the new tags, then the original meta element. HTML with no meta
        // element is copied unchanged and the tags are dropped.
        int i = html.indexOf("<meta");
        StringBuilder htmlBuilder = new StringBuilder(html.length() + meta.length());
        if (i != -1)
        {
            htmlBuilder.append(html.substring(0, i));
            htmlBuilder.append(meta);
            htmlBuilder.append(html.substring(i));            
        } 
        else
        {
            htmlBuilder.append(html);            
        } 
        return htmlBuilder;
    }

    public String getName() {return "render";}

    /**
     * The session argument is unused; the session is taken from the request.
     */
    public SCResponse handleRequest(SCUserSession nouse, ISCRequest request ) throws Exception
    {                
        return BaseHandler.buildResponse(handleRequestImpl( request ), request.getFormat() );
    }
}
