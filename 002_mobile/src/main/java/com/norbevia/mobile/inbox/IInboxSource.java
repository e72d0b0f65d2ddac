package com.norbevia.mobile.inbox;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VMRender;

/**
 * Source of renders and their metadata for the inbox, with optional sync, listener and lease
 * behaviour.
 */
public interface IInboxSource 
{
	/**
	 * Receives change notices after a source is given one through setListener.
	 */
	public static interface Listener
    {
        public void inboxChanged(boolean isSkipped);
        
        // Called when changes detected on the inbox and Inbox is determined
        // as accurate
        public void inboxIsAccurate();
    }
	
	/**
	 * Step count a task monitor can expect from getRender.
	 */
	public static final int GET_RENDER_TOTAL_STEPS = 3;		
    // in case you are implementing a new inbox source, increase "total steps" as needed			
    
	public void refresh(ITaskMonitor waitDialogUI) throws CMException;
	
	/**
	 * IDs returned here are the ones getMetadata and getRender accept. Implementations differ on
	 * empty: DemoInbox and EmptyInbox give a zero-length array, FileSystemReadOnlyInbox gives
	 * null.
	 */
	public int[] listRenders();
	
	/**
	 * Each implementation here returns null for an unknown ID.
	 */
	public Render getMetadata(int renderID);
	
    /**
     * Retrieves the first page of the render with the specified ID.
     * 
     * @param renderID The render ID.
     * @param taskMonitor Task Monitor used to display progress on progress dialog
     * @return The render.
     */		
	public VMRender getRender(int renderID, ITaskMonitor taskMonitor) throws CMException;

	
    /**
     * Retrieves the page (if applicable) of the render with the specified ID.
     * 
     * @param renderID The render ID.
     * @param pageIndex The page index.
     * @param taskMonitor Task Monitor used to display progress on progress dialog
     * @return The render.
     */		
	public VMRender getRender(int renderID, int pageIndex, ITaskMonitor taskMonitor) throws CMException;

	
   /**
	 * Checks if a rendering (of the requested type) is available locally on the device
	 */
	
	public boolean checkIfRenderExists(int renderID, int pageIndex);
	
   /**
     * Assigns a listener to be notified when changes are detected
     * on the inbox
     */
    public void setListener(Listener listener);
    
    
   /**
    *  Retrieves the synchronization method for this inbox
    *  @return Synchronization Type
    */

    public String getSyncMethod();
    
   /*
    * Defines whether the Inbox should enforce leases
    */
    
    public boolean enforceLeases();

   /**
    * Checks if a render has a status request associated with it
    */
    public int getRequestedRenderStatus(int renderID);
    
    /**
     * Clear out the render status
     */
    public void clearRequestedRenderStatus();

    
}
