package com.norbevia.mobile.vm;

import com.norbevia.mobile.model.data.Render;

import java.util.Date;

/**
 * A "mailbox", can be a single item on the inbox or act as a
 * container for the read or unread section of it
 * 
 * 
 */
public final class InboxItem
{
    /** Internal flag to indicate that the item has been rendered already */
    public static final int ITEM_RENDER = 1;

    /** Internal flag to indicate that the item has been opened already */
    public static final int ITEM_OPENED = 2;

    /** Internal flag to indicate that the item has failed */
    public static final int ITEM_FAILED = 8;

    private Render        metadata;

    private Date                ts;

    private String              label;

    private int                 flags;

    public Render getMetadata()
    {
        return metadata;
    }

    public Date getHeaderTime()
    {
        return ts;
    }

    public String getLabel()
    {
        return label;
    }

    public int getFlags()
    {
        return flags;
    }

    public InboxItem(Render metadata)
    {
        this.metadata = metadata;
        // Throws a NullPointerException if the metadata is null; the label is copied once and not
        // refreshed later.
        this.label = metadata.label; // save the report label initially
    }

    /**
     * Container items carry only a timestamp or a label; their metadata stays null.
     */
    protected InboxItem(Date ts)
    {
        this.ts = ts;
    }

    protected InboxItem(String label)
    {
        this.label = label;
    }

    /**
     * Replaces all flags at once; to combine ITEM_ values, OR them together.
     */
    protected void setFlags(int flags)
    {
        this.flags = flags;
    }
}
