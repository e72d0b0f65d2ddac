/*
 * Holds one temporary storage record: an id, creation and modification dates, an optional name and
 * a byte array of content. The id also serves as its path. created and id are fixed after
 * construction, while modified, tempName and content have setters.
 */
package com.norbevia.mobile.database;

import java.util.Date;

public class TempStorageObject {

    /**
     * When the object was created
     */
    private Date   created;

    /**
     * When the object was last modified
     */
    private Date   modified;

    private int    id;

    /**
     * Optional name of the object
     */
    private String tempName;

    /**
     * The stored content
     */
    private byte[] content;

    /**
     * The constructor does not set tempName, so it starts out null until setTempName is called.
     */
    public TempStorageObject(Date created, Date modified, int id, byte[] content) {
        this.created = created;
        this.modified = modified;
        this.id = id;
        this.content = content;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    /**
     * Returns the stored array itself, so a caller that changes its bytes changes this object's
     * content.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public Date getCreated() {
        return created;
    }

    public int getId() {
        return id;
    }

    /**
     * The path is derived from the id, so id 42 gives "42". It changes only if the id does, and
     * the id has no setter.
     */
    public String getPath() {
        return String.valueOf(this.id);
    }

    /**
     * The content bytes are left out, so logging an object never dumps its payload.
     */
    public String toString() {
        return " id/path: " + this.getId() + " created: " + created + " modified: " + modified
                + " tempName " + tempName;
    }
}
