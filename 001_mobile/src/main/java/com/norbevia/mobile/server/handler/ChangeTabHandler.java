/*
 * Runs an existing rendering of a report again so that a different tab is shown, building on the
 * next-page handler it extends. Its parameter checks require the "reportAction" viewer action, a
 * source render ID and a non-empty tab ID. The handler looks up the render's portal item, switches
 * the stored render row to the generated-page output type, marks the row available and saves it.
 * It then runs the change-tab request through the report manager over a connection built from a
 * copy of the request. A completed prompt page is served as HTML from the temporary store;
 * otherwise a render response with progress information is returned.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;

public class ChangeTabHandler extends RunNextPageHandler
{
    public ChangeTabHandler( SCConfiguration configuration,
             IMobileDatabase database,
             IInputStreamFactory inputStreamFactory,
             IC8Configuration c8Configuration,
             IPersistenceStore tmpStore,
             IThreadPool threadPool )
    {
        super( configuration, database, inputStreamFactory, c8Configuration, tmpStore, threadPool );
    }
    
   
    
    @Override
    protected boolean validateParameters( ISCRequest request ) throws CMException
    {
        boolean valid = true;
        String action = request.getStringParameter( CMUrlConstants.PARAM_VIEWER_UI_ACTION, null ); 
        
        valid = action != null && action.equals( "reportAction" );

        String sourceId = request.getStringParameter( CMUrlConstants.PARAM_SOURCE_RENDER_ID, null ); 
        
        // All three checks must pass, because "&=" keeps an earlier failure in place. For example,
        // the action "reportAction", source ID "12" and tab ID "" give false.
        valid &= sourceId != null;
        
        String tabId = request.getStringParameter( CMUrlConstants.PARAM_TAB_ID, null );
        valid &= tabId != null && tabId.length() > 0;
        
        return valid;
    }
    
    
    @Override
    protected boolean validateRender(IRenderRow render, ISCRequest request )
    {
        
        //can't change the tab if the report is still available, pending or in progress
        
        if( render == null || request == null )
        {
            return false;
        }
        
        // A status equal to the available, in-progress or pending code is refused, and any other
        // status is accepted if a tab ID is present. An empty tab ID passes here because only null
        // is checked.
        int status = render.getIntField(RenderRow.RenderField.STATUS);
         
        if(status == RenderState.AVAILABLE.getCode()|| 
           status == RenderState.INPROGRESS.getCode() ||
           status == RenderState.PENDING.getCode())
        {
            return false;
        }
        
        String tabId = request.getStringParameter(CMUrlConstants.PARAM_TAB_ID, null );
        if(tabId == null)
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception {
        // The wait time defaults to the minimum value and is written back under the first name in
        // PARAM_WAITFOR, so later steps and the final response see an explicit value.
        String waitfor = request.getStringParameter(CMUrlConstants.PARAM_WAITFOR, CMUrlConstants.PARAM_WAITFOR_MIN_VALUE );
        request.setStringParameter(CMUrlConstants.PARAM_WAITFOR[0], waitfor);

        // The ID is -1 when the source render ID is missing, and the inherited validateRequest
        // turns it into the row used below.
        int renderID =  request.getIntParameter(CMUrlConstants.PARAM_SOURCE_RENDER_ID, -1 );
        IRenderRow renderRow = validateRequest(request, renderID);

        // look up the portal item of the existing rendering
        C8.PortalItem item = session.getC8PortalTree().findItem(null,  renderRow.getStringField(RenderRow.RenderField.CMPATH), null);
        if(item == null)
        {
            throw new CMException( 1000, "could find the portal item for render "  + renderID );
        }
        
        // The mask depends on the session platform and the item's type.
        int outputTypeMask =  OutputTypeManager.getInstance().getGeneratedPageOutputTypeForPlatform(session.getPlatformID(), item.itemType, false);
         
        //changetab and nexpage only support html output
        renderRow.setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, outputTypeMask);
        
        //set the status to 0 (available) so another request can be fired
        renderRow.setField(RenderRow.RenderField.STATUS,RenderState.AVAILABLE.getCode());
        // The row is saved before the run, so the stored row already has the new output type and
        // status.
        database.updateRenderRow(renderRow);
        
        
        C8Connection c8Connection = C8Connection.fromBiBusEnvelope( c8Configuration.getC8DispatcherUrl(),
                                                                    request.createRequestCopy() );
         
        
        // The updated row is returned, and any failure recorded on it is rethrown just below.
        renderRow = runRequest(  request, c8Connection, item, renderRow );
        
        if(renderRow.getException() != null)
        {
            throw renderRow.getException();
        }
        
        //If render has completed and is a prompt page we retrieve it from the temporary store
        int renderIDInt = renderRow.getIntField(RenderRow.RenderField.RENDERID);
        // Both conditions are needed; an incomplete render or a result that is not a prompt page
        // goes on to the normal render response.
        boolean isRenderComplete = RenderWatcher.isRenderComplete(renderIDInt, 0);
        boolean isPromptPage = renderRow.getBooleanField(RenderRow.RenderField.IS_PROMPT_PAGE);
        if(isRenderComplete && isPromptPage)
        {
            try
            {
                return SCResponse.fromHtml(obtainPromptPage(renderIDInt, this.tmpStore, session.isWebApp(),
                                                            c8Configuration.getC8GatewayUrl(), c8Configuration.getC8DispatcherUrl()));
            }
            catch (IOException e)
            {
                VM.log(ChangeTabHandler.class,3,"error retrieving prompt page from temporary store for render:"+renderRow.getIntField(RenderRow.RenderField.RENDERID));
                throw e;
            }
        }
            
        String response = generateRenderResponse( renderRow );
                
        // The response carries progress information for the render together with the wait time, in
        // the format the request asked for.
        return BaseHandler.buildResponse(addInProgToResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID), 
                                                             response, 
                                                             waitfor), 
                                         request.getFormat() );
    } 

    private IRenderRow runRequest(ISCRequest request, C8Connection c8Connection, C8.PortalItem item, IRenderRow renderRow )
        throws CMException
    {
        // The change-tab run always asks for "html" output, and the row passed in is the one saved
        // before the run.
        return reportManager.runChangeTab( "html",
            request,
            c8Connection,
            inputStreamFactory,
            item,
            true,
            renderRow );
    }
    
    
    
    @Override
    public String getName() {
        return "changeTabHandler";
    }
}
