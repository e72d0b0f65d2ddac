/*
 * Mutable holder for one row of the resources table. It carries the resource and render IDs, path,
 * hash, format, blob position (blob ID, object index, page index), height, width, a download URL
 * and, optionally, the blob bytes. A row can be built from a JDBC result set by column position,
 * from a path and hash, or from render, path, hash, format and URL. Several setters return the row
 * itself so calls can be chained.
 */
package com.norbevia.mobile.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Implements a DTO object holding a row of the resources table.
 */
public final class ResourceRow {
    private int resourceID;
    private int renderID;
    private String path;
    private String hash;
    /**
     * None of the constructors fill this field, so it stays null until setBlobValue stores the
     * caller's array reference.
     */
    private byte[] blobValue;
    private int format;
    private int blobID;
    private int objectIndex;
    private int pageIndex;
    private int height;
    private int width;
    private String m_downloadURL;

    public ResourceRow() {
    }

    /**
     * Reads columns 1 to 11 by position, so the query's select list must keep this order. A SQL
     * NULL in an integer column comes back as 0.
     */
    public ResourceRow(ResultSet rs) throws SQLException {
        resourceID = rs.getInt(1);
        renderID = rs.getInt(2);
        path = rs.getString(3);
        hash = rs.getString(4);
        format = rs.getInt(5);
        blobID = rs.getInt(6);
        objectIndex = rs.getInt(7);
        pageIndex = rs.getInt(8);
        height = rs.getInt(9);
        width = rs.getInt(10);
        m_downloadURL = rs.getString(11);
    }

    /**
     * All int fields stay 0 and the download URL stays null.
     */
    public ResourceRow(String path, String hash) {
        this.path = path;
        this.hash = hash;
    }

    public ResourceRow(int renderId, String path, String hash, int format, String downloadURL) {
        this.renderID = renderId;
        this.path = path;
        this.hash = hash;
        this.format = format;
        this.m_downloadURL = downloadURL;
    }
    
    public int getResourceID() {
        return resourceID;
    }

    public int getRenderID() {
        return renderID;
    }

    /**
     * Returns this for chaining, e.g. new ResourceRow(p, h).setRenderID(7).setFormat(2).
     */
    public ResourceRow setRenderID(int renderID) {
        this.renderID = renderID;
        return this;
    }

    public String getPath() {
        return path;
    }
    
    public ResourceRow setPath(String path) {
        this.path = path;
        return this;
    }

    public String getHash() {
        return hash;
    }

    public ResourceRow setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public void setBlobValue(byte[] blobValue) {
        this.blobValue = blobValue;
    }

    public byte[] getBlobValue() {
        return blobValue;
    }

    public int getFormat() {
        return format;
    }

    public ResourceRow setFormat(int format) {
        this.format = format;
        return this;
    }

    public int getBlobID() {
        return blobID;
    }

    public int getObjectIndex() {
        return objectIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getDownloadURL() {
        return m_downloadURL;
    }
    
    public ResourceRow setDownloadURL(String downloadURL) {
        this.m_downloadURL = downloadURL;
        return this;
    }
}
