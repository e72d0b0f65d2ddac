package com.norbevia.mobile.database;

import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.monitoring.InteractiveReportMonitoringController;
import com.norbevia.mobile.vm.VM;

import java.util.Date;
import java.util.List;

/**
 * Coordinates render rows, the per-user inbox links in user_render and the portal items. A render
 * is removed physically or marked deleted only when at most one user links to it.
 */
public class RenderManager {
    private static final Class CLASS = RenderManager.class;

    @SuppressWarnings("PMD.UnusedPrivateField")
    public enum PageOutputType {
        DB(1), // BI Server formatted in database

        CCSHTML(2), // BI Server formatted html redirected to CWMS
        CCSHTMLI(4), // BI Server formatted html embedded in main page

        VIEWERHTML(8),//Server formatted html embeded in main page
        ACTIVEREPORTHTML(16),
        CWLIVEREPORT(32),
        ;

        private int mask;

        PageOutputType(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }
    };

    private final IRenderDAO renderDAO;
    private final IUserRenderDAO userRenderDAO;

    private final PortalItemManager portalItemManager;
    private final InteractiveReportMonitoringController monitoringController;

    public RenderManager(ISQLDatabase database, PortalItemManager portalItemManager, InteractiveReportMonitoringController aMonitoringController){
        this.renderDAO = new SQLRenderDAO(database);
        this.userRenderDAO = new SQLUserRenderDAO(database);

        this.portalItemManager = portalItemManager;
        this.monitoringController = aMonitoringController;
        }

    public RenderManager(ISQLDatabase database, PortalItemManager portalItemManager){
        this(database, portalItemManager, null);
    }

    public IRenderRow[] browseRenders(int userID, List<Integer> supportedOutputFormats) throws CMException {
        return renderDAO.browseRenders(userID, false, supportedOutputFormats);
    }

    /**
     * Returns immediately when no monitoring controller was provided, as with the two-argument
     * constructor.
     */
    private void cancelAndWaitUntilRenderIsNoLongerInProgress(int aRenderID){
        if (null == monitoringController) {
            return;
        }

        // Only a render that is still running is cancelled. If monitoring is not configured the
        // check is skipped entirely and deletion goes ahead without waiting.
        if (!RenderWatcher.isRenderComplete(aRenderID, 0)) {
            monitoringController.promoteToCanceledRequestByUser(aRenderID);
            // Polls every 10 ms with no timeout, so the caller blocks until the watcher reports
            // completion. An interrupt is swallowed and polling continues.
            do {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e){
                    // We try again
                }
                
            } while (!RenderWatcher.isRenderComplete(aRenderID, 0));
        }
    }
    
    /**
     * Removes the user's link to a previous render, or strips output type bits from it.
     * 
     * @param previousRender
     * @param userID
     * @param newOutputTypeMask
     * @throws CMException
     */
    private void updateRenderMask(IRenderRow previousRender, int userID, int newOutputTypeMask) throws CMException {
        int prevRenderId = previousRender.getIntField(RenderField.RENDERID);

        // A userID of -1 means a system scan rather than a user, so it always takes the branch
        // that rewrites the shared render's mask instead of removing one user's link.
        if (this.userRenderDAO.getUserCount(prevRenderId) > 1 && userID != -1) {
            this.userRenderDAO.delete(userID, prevRenderId);
        } else {
            // If the previous render only had one user (or we are scanning) then
            // update the render and remove the old specified mask.
            this.renderDAO.updateRenderRow(new RenderRow()
                .setField(RenderField.OUTPUT_TYPE_MASK, newOutputTypeMask)
                .setField(RenderField.RENDERID, prevRenderId)
            );
        }
    }
    
    public void deleteRender(int renderID, int userID) throws CMException {
        VM.log(CLASS, 0, "deleting render " + renderID + " for user " + userID);

        // Find out who else is in the user_render table
        IRenderRow render = this.renderDAO.loadRender(renderID);
        if (render != null) {
            // Only the last remaining user, or the -1 scan, may remove the render itself.
            // Otherwise just this user's inbox link is dropped, and other users keep the render.
            if (this.userRenderDAO.getUserCount(renderID) > 1 && userID != -1) {
                // Just delete our link, others are using the render
                this.userRenderDAO.delete(userID, renderID);
            } else {
                // Cancellation must finish before the row and its portal item are removed, so that
                // a running render does not write to a deleted record.
                cancelAndWaitUntilRenderIsNoLongerInProgress(renderID);
                // User count <= 1, burn the cache
                this.renderDAO.deleteRender(renderID, userID);
                // The portal item id is read from the row loaded before deletion, because the
                // render no longer exists at this point.
                this.portalItemManager.deletePortalItem(render.getIntField(RenderField.PORTALITEM_ID));
            }
            
        }
    }
    
    public void softDeleteRender(int renderID, int userID) throws CMException {
        VM.log(CLASS, 0, "soft-deleting render " + renderID + " for user " + userID);

        // Find out who else is in the user_render table
        IRenderRow render = this.renderDAO.loadRender(renderID);
        
        if (render != null) {
            if (this.userRenderDAO.getUserCount(renderID) > 1 && userID != -1) {
                // Just delete our link, others are using the render
                this.userRenderDAO.delete(userID, renderID);
            } else {
                // As in deleteRender, any running render is stopped first. Here the row is kept
                // and only its status changes to DELETED.
                cancelAndWaitUntilRenderIsNoLongerInProgress(renderID);

                // User count <= 1, burn the cache
                try{
                    IRenderRow row = new RenderRow()
                            .setField(RenderField.RENDERID, renderID)
                            .setField(RenderField.STATUS, RenderState.DELETED.getCode());
                    this.renderDAO.updateRenderRow(row);
                } catch (CMException ex){
                    VM.log(CLASS, 2, "Problem soft-deleting render with: " + ex.getErrorCode() + " render: " + renderID, ex);
                }
            }
        }
    }

    /**
     * 
     * @param ownerID
     * @param targetUserIDs
     * @param cmPath
     * @param outputTypeMask
     * @param sourceCode
     * @param drillParams
     * @throws CMException
     */
    public void deletePreviousRenders(int ownerID, int[] targetUserIDs, String cmPath, int outputTypeMask, int sourceCode, String drillParams, String burstValue, SavedOutputType savedOutputType) throws CMException {
        // When target users are given, the owner's own renders are not processed. The owner is
        // only used when the array is null or empty.
        if (targetUserIDs != null && targetUserIDs.length > 0) {
           for (int i=0; i<targetUserIDs.length; i++){
               deletePreviousRenders(targetUserIDs[i], cmPath, outputTypeMask, sourceCode, drillParams, burstValue, savedOutputType);
           }
        } else {
           deletePreviousRenders(ownerID, cmPath, outputTypeMask, sourceCode, drillParams, burstValue, savedOutputType);
        }
    }

    /**
     * deletePreviousRenders
     * 
     * This method will delete previously rendered items in a users inbox for the
     * same object, saved output, cmPath, and drill parameters specified, provided
     * that those items match the output format mask. Renders whose mask is a
     * superset of the requested mask only lose the matching output type bits.
     * 
     * @param userID
     * @param cmPath
     * @param outputTypeMask
     * @param sourceCode
     * @param drillParams
     * @param savedOutputType
     * @throws CMException
     */
    public void deletePreviousRenders(int userID,  
                                      String cmPath, 
                                      int outputTypeMask, 
                                      int sourceCode, 
                                      String drillParams, 
                                      String burstValue, 
                                      SavedOutputType savedOutputType) throws CMException {
        
        // Passes -1 and all known output formats so every prior render for this path, drill
        // parameters, burst value and saved output type comes back. Filtering by mask happens in
        // the loop.
        List<IRenderRow> previousRenders = this.renderDAO.getPreviousRenders(cmPath, userID, -1, drillParams, burstValue, savedOutputType, OutputTypeManager.getInstance().getAllOutputFormats());
        
        for (IRenderRow previousRender : previousRenders) {
            // Render has been found, check to see that we have a matching format
            int mask = previousRender.getIntField(RenderField.OUTPUT_TYPE_MASK);
            
            // Handle case where mask is 0 or less: treat it as if it was unspecified
            // (flatten all the output types).
            if (mask <=0) {
                // The substituted mask takes part in both bit tests below, so a render with no
                // usable mask is compared as if it carried every type used for unspecified output.
                mask = OutputTypeManager.getInstance().getOutputTypesForUnspecified();
            }
        
            // A stored mask that is a subset of the request (every stored bit also requested) is
            // fully superseded and soft-deleted. Example: stored 2, request 6 gives 2 & 6 == 2, so
            // it is deleted.
            if (((mask & outputTypeMask) == mask)) {
                // Existing render has a mask that is a complete subset of the new render request (or a render mask that
                // is marked as flattened). This render matches the request so we can remove the previous render
                VM.log(CLASS, 0, "Trying to delete previous renders with id: " + previousRender.getIntField(RenderField.RENDERID));
                softDeleteRender(previousRender.getIntField(RenderField.RENDERID), userID);
            } else if ((mask & outputTypeMask) == outputTypeMask) {
                // Existing render has a mask that is a complete superset of the new render
                // remove the existing render output mask bits that match the new render mask
                updateRenderMask(previousRender, userID, (mask & ~outputTypeMask));
            }
        }
    }

    public List<RenderStatus> findRenderStatusByRenderId(int renderID) throws CMException {
        return this.renderDAO.findRenderStatusByRenderId(renderID);
    }    

    /**
     * Each expired render is removed with userID -1, so it is deleted regardless of how many users
     * still link to it. Null entries are skipped.
     */
    public void flushOldRenders(int maxAgeDays) throws CMException {
        Integer[] oldRenders = this.renderDAO.getExpiredRenders(maxAgeDays);
        for (int i = 0; i < oldRenders.length; i++) {
            if (oldRenders[i] != null) {
                this.deleteRender(oldRenders[i], -1);
            }
        }
    }

    public IRenderRow getDashboard(int userID) throws CMException {
        return this.renderDAO.getDashboard(userID);
    }

    public int getDashboardID(int userID) throws CMException {
        IRenderRow row = this.renderDAO.getDashboard(userID);
        // 0 is returned when the user has no dashboard render.
        return (row != null ? row.getIntField(RenderField.RENDERID) : 0);
    }
    
    public void updateDashboardForPortalItem(int ownerID, String cmPath, int portalItemID) throws CMException {
       IRenderRow render = this.renderDAO.getDashboard(ownerID);
       if (render != null) {
           String reportPath = render.getStringField(RenderField.CMPATH);
           // The stored path is dereferenced first, so a dashboard row whose CMPATH is null throws
           // here. A null cmPath argument simply fails to match.
           if (reportPath.equals(cmPath)) {
              portalItemManager.updateUserPortalItem(ownerID, portalItemID, 0);
           }
       }
    }

    public IRenderRow getLatestDrillTargetRender(int userID, String storeID, String drillParams) throws CMException {
        return this.renderDAO.getLatestDrillTargetRender(userID, storeID, drillParams);
    }

    public int getRenderSize(int renderID) throws CMException
    {
        return this.renderDAO.getRenderSize(renderID);
    }

    public IRenderRow[] getReportRecentRenders(int userID, String storeID) throws CMException {
        return this.renderDAO.getReportRecentRenders(userID, storeID);
    }

    public IRenderRow[] getReportSavedRenders(int userID, String storeID) throws CMException {
        return this.renderDAO.getReportSavedRenders(userID, storeID);
    }

    /**
     * updateUserDashboardPortalItem
     * 
     * @param ownerID The user to update the portal item for
     * @param cmPath The cmPath of the source report for the portal item
     * @param portalItemID The portal item that is new
     * @param targetUserIDs IDs of users to update
     * @throws CMException
     */
    protected void updateUserDashboardPortalItem(int ownerID, String cmPath, int portalItemID, int[] targetUserIDs) throws CMException {
        // Update the owner, or each target user if any are specified
        if (targetUserIDs != null && targetUserIDs.length > 0) {
            for (int i=0; i<targetUserIDs.length; i++){
                updateDashboardForPortalItem(targetUserIDs[i], cmPath, portalItemID);
            }
        } else {
            updateDashboardForPortalItem(ownerID, cmPath, portalItemID);
        }
    }
    
    /**
     * The dashboards are updated before the render row is inserted, so a failed insert still
     * leaves the dashboard portal items updated.
     */
    public IRenderRow insertRender(int outputTypeMask, int ownerID, String label, String storeID, String cmPath, String sourcePath, String description, int sourceCode, String drillParams, String burstValue, String saveName, int portalItemID, String baseDoc, String smallThumb, String mediumThumb, String largeThumb, int portalItemType, SavedOutputType savedOutputType, Date creationDate, int[] targetUserIDs, String execId) throws CMException {
        // Update users dashboard with this report
        updateUserDashboardPortalItem(ownerID, cmPath, portalItemID, targetUserIDs);

        PortalItemRow portalItem = new PortalItemRow(portalItemID, label, storeID, cmPath, sourcePath, description, portalItemType);
        // The returned row only carries the portal item fields in memory, through
        // setPortalItemInfo. No portal item is written by this call.
        IRenderRow newRender = this.renderDAO.insertRender(outputTypeMask, ownerID, sourceCode, drillParams, burstValue, portalItemID, baseDoc, smallThumb, mediumThumb, largeThumb, savedOutputType, creationDate, execId);
        newRender.setPortalItemInfo(portalItem);
        return newRender;
    }
    
    public IRenderRow insertRender(int[] targetUserIDs, IRenderRow row) throws CMException {
        // Update users dashboard with this report
        updateUserDashboardPortalItem(row.getIntField(RenderField.OWNER_ID), row.getStringField(RenderField.CMPATH), row.getIntField(RenderField.PORTALITEM_ID), targetUserIDs);        
        return this.renderDAO.insertRender(row);
    }
    
    public void insertRenderIntoInbox(IRenderRow render, int userID) throws CMException {
        int renderStatus = render.getIntField(RenderField.STATUS);
        // Older matching renders are cleared only for finished renders (complete, error or
        // available). A render still in progress is linked without removing earlier ones.
        if (renderStatus== RenderState.COMPLETE.getCode() || renderStatus== RenderState.ERROR.getCode() || renderStatus== RenderState.AVAILABLE.getCode()) {
            // The new render's own mask decides which earlier renders are removed or trimmed. This
            // runs before the insert below, so the new render is not yet linked to the user.
            deletePreviousRenders(userID, render.getStringField(RenderField.CMPATH), render.getIntField(RenderField.OUTPUT_TYPE_MASK),
                                  render.getIntField(RenderField.SOURCECODE), render.getStringField(RenderField.DRILLPARAMS), 
                                  render.getStringField(RenderField.BURST_VALUE), SavedOutputType.parse(render.getSavedOutputType()));    
        }
        
        // Put the render into the users inbox
        this.userRenderDAO.insert(userID, render.getIntField(RenderField.RENDERID));
    }

    public IRenderRow loadRender(int renderID) throws CMException {
        return this.renderDAO.loadRender(renderID);
    }

    public boolean renderIsInUsersInbox(int renderID, int userID) throws CMException {
        return this.renderDAO.renderIsInUsersInbox(renderID, userID);
    }

    public void setRenderLastViewed(int renderID, int userID) throws CMException {
        this.renderDAO.setRenderLastViewed(renderID, userID);
    }

    public void updateRenderRow(IRenderRow render) throws CMException {
        this.renderDAO.updateRenderRow(render);
    }

    public IRenderRow[] getRendersBySource(int sourceID) throws CMException {
        return this.renderDAO.getRendersBySource(sourceID);
    }
}
