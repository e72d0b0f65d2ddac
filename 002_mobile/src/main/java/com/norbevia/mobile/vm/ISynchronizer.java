package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;

public interface ISynchronizer
{

    /**
     * Values returned by getSyncState; the numbering is part of the contract.
     */
    public static final int SYNCSTATE_NOT_AVAILABLE = 0;
    public static final int SYNCSTATE_NOT_SYNCING = 1;
    public static final int SYNCSTATE_SYNCING = 2;
    
    /**
     * Get a unique ID for the synchronizer (used to identify the inbox)
     */
    public String getSyncID(); 
    public int getSyncState();
    
    /**
     * Refresh the shadow inbox from the emulation inbox.
     * @throws CMException 
     */
    public void rebuildInbox() throws CMException;
}
