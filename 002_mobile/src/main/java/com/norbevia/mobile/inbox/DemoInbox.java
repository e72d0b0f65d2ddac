/*
 * Keeps an in-memory list of render metadata and render objects, filled through addRender, and
 * serves them through the IInboxSource lookups by render ID. Every lookup scans the list in
 * insertion order, and the first entry whose metadata ID matches wins. Page indexes are ignored,
 * refresh does nothing, and the listener is never stored, so no change is ever reported.
 */
package com.norbevia.mobile.inbox;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMRender;

import java.util.Enumeration;
import java.util.Vector;

public class DemoInbox implements IInboxSource
{
    /**
     * Passed to VM.log as the source tag for every log line from this class.
     */
    private final static Class CLASS = DemoInbox.class;

    /**
     * find reads meta.renderID, so an entry with null metadata would fail any lookup scan that
     * reaches it.
     */
    private static final class Entry
    {
        public final Render meta;
        public final VMRender object;
        public Entry(Render meta, VMRender object)
        {
            this.meta = meta;
            this.object = object;
        }
    }

    /**
     * Entries stay in insertion order, and duplicate IDs are allowed, so listRenders reports every
     * duplicate.
     */
    private final Vector /* of Entry */ entries;

    public DemoInbox()
    {
        entries = new Vector();
    }

    public VMRender getRender(int renderID, ITaskMonitor taskMonitor)
    {
        VM.log(CLASS, 0, "get render ID " + renderID);

        // A null monitor skips the progress text, and the lookup still runs.
        if (taskMonitor != null)
            taskMonitor.setDescriptions(CMIDs.OPEN_1, CMIDs.OPEN_2, CMIDs.OPEN_BUTTON);

        Entry entry = find(renderID);
        return entry == null ? null : entry.object;
    }

    /**
     * pageIndex is dropped, so every page of a render returns the same object.
     */
    public VMRender getRender(int renderID, int pageIndex, ITaskMonitor taskMonitor)
    {
        return getRender(renderID, taskMonitor);
    }

    public boolean checkIfRenderExists(int renderID, int pageIndex)
    {
        // Passing ITaskMonitor.NULL means the descriptions are set on that monitor and a log line
        // is still written.
        return getRender(renderID, pageIndex, ITaskMonitor.NULL) != null;
    }

    public Render getMetadata(int renderID)
    {
        VM.log(CLASS, 0, "get metadata " + renderID);

        Entry entry = find(renderID);
        return entry == null ? null : entry.meta;
    }

    public int[] listRenders()
    {
        VM.log(CLASS, 0, "list renders");

        // The array is sized to the current entry count, so entries with IDs 5 and 9 give {5, 9}.
        int[] result = new int[entries.size()];

        int i = 0;
        for (Enumeration e = entries.elements(); e.hasMoreElements(); )
        {
            Entry entry = (Entry) e.nextElement();
            result[i++] = entry.meta.renderID;
        }

        return result;
    }

    public void refresh(ITaskMonitor waitDialogUI) throws CMException
    {
        VM.log(CLASS, 0, "refresh");

        // nothing to do
    }

    public String getSyncMethod()
    {
        return "N";
    }

    public void setListener(Listener listener)
    {
        // nothing to do
    }

    public void addRender(Render meta, VMRender object)
    {
        // No duplicate check is made; a later entry with an existing ID is listed but never
        // returned by find.
        entries.addElement(new Entry(meta, object));
    }

    /**
     * Linear search returning null when no entry matches, including when the list is empty.
     */
    private Entry find(int renderID)
    {
        for (Enumeration e = entries.elements(); e.hasMoreElements(); )
        {
            Entry entry = (Entry) e.nextElement();
            if (entry.meta.renderID == renderID)
                return entry;
        }

        return null;
    }

    /**
     * No leases are enforced and every render reports status 0.
     */
    public boolean enforceLeases()
    { return false; }

    public int getRequestedRenderStatus(int renderID)
    { return 0; }

    public void clearRequestedRenderStatus()
    { ; }
}
