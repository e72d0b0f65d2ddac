/*
 * Provides one shared, stateless inbox that holds nothing: every lookup returns null or false, and
 * the render list is empty. Refresh and listener registration do nothing, so callers can use it
 * wherever a source is needed but no renders exist.
 */
package com.norbevia.mobile.inbox;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VMRender;

public class EmptyInbox implements IInboxSource
{
    public static final IInboxSource instance = new EmptyInbox();

    /**
     * The private constructor makes the shared instance field the only way to get this class.
     */
    private EmptyInbox()
    {
        // singleton
    }

    @Override
    public Render getMetadata(int renderID)
    {
        return null;
    }

    /**
     * IInboxSource does not declare this overload, so it is reachable only through an EmptyInbox
     * reference.
     */
    public VMRender getRender(int renderID)
    {
        return null;
    }

    @Override
    public boolean checkIfRenderExists(int renderID, int pageIndex)
    {
        return false;
    }

    @Override
    public int[] listRenders()
    {
        // Returns an empty array, not null, so callers can loop over the result without a null
        // check.
        return new int[] {};
    }

    @Override
    public VMRender getRender(int renderID, ITaskMonitor taskMonitor)
    {
        return null;
    }

    @Override
    public VMRender getRender(int renderID, int pageIndex, ITaskMonitor taskMonitor)
    {
        return null;
    }

    @Override
    public void refresh(ITaskMonitor waitDialogUI) throws CMException
    {
        // nothing to do
    }

    @Override
    public void setListener(Listener listener)
    { ; }

    public String getSyncMethod()
    {
        // This sync method code differs from the "N" that the other sources here return.
        return "E";
    }

    /**
     * Also absent from IInboxSource; it reports no lease key support.
     */
    public boolean supportLeaseKey()
    { return false; }

    public boolean enforceLeases()
    { return false; }

    public int getRequestedRenderStatus(int renderID)
    { return 0; }

    public void clearRequestedRenderStatus()
    { ; }
}
