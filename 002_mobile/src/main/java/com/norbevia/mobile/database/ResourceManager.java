package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * This object will provide access to the rendered resources stored in a database on the server.
 */
public class ResourceManager {
    /**
     * The class we represent
     */
    private static Class<ResourceManager> CLASS = ResourceManager.class;

    // member variables
    private final SQLResourceDAO resourceDAO;
    private final BlobManager blobManager;
    private final IConfiguration scconfig;

    /**
     * Create a new instance
     * 
     * @param database
     *            The database connection to use
     * @param blobManager
     *            The blob manager to use
     * @param scconfig
     *            The server configuration
     */
    public ResourceManager(ISQLDatabase database, BlobManager blobManager,
            IConfiguration scconfig)
    {
        // The DAO is built here from the database, so every resource query in this class goes
        // through the same ISQLDatabase, while blob storage goes through the supplied BlobManager.
        resourceDAO = new SQLResourceDAO(database);
        this.blobManager = blobManager;
        this.scconfig = scconfig;
    }

    /**
     * Get connection for wrapping resource/blob operations in a transaction.
     * 
     * @return the connection
     * @throws CMException
     *             if there is a database error
     */
    public Connection getTransactionConnection() throws CMException {
        // A connection obtained here belongs to the caller, who must hand it back through
        // releaseTransactionConnection once the wrapped resource and blob work is done.
        return resourceDAO.getTransactionConnection();
    }

    /**
     * Release connection.
     * 
     * @param connection
     *            The connection used for resource/blob operations wrapped in a transaction.
     */
    public void releaseTransactionConnection(Connection connection) {
        resourceDAO.releaseTransactionConnection(connection);
    }
    
    /**
     * Insert a resource.
     * 
     * @param renderID
     *            The identifier of the render, as provided by the database.
     * @param path
     *            The resource path.
     * @param hash
     *            The hash identifying the resource.
     * @param blob
     *            The blob data.
     * @param format
     *            The resource format, from RenderData.FORMAT_*
     * @throws CMException
     *             if there is a database error
     */
    public void insertResource(int renderID, String path, String hash, byte[] blob, int format, int height,
            int width) throws CMException
    {
        // The resource row is written before the blob, and both calls pass a null connection, so
        // each write stands on its own and a failed blob insert leaves the resource row behind.
        resourceDAO.insertResource(renderID, path, hash, format, height, width, null);
        // The blob is stored under the resource hash, which is the key that
        // getResourceBytes(String) later reads it back with.
        blobManager.insertBlob(hash, blob, renderID, null);
    }

    /**
     * Insert a resource and save it in a blob.
     * 
     * @param renderID
     *            The identifier of the render, as provided by the database.
     * @param path
     *            The resource path.
     * @param hash
     *            The hash identifying the resource.
     * @param blob
     *            The blob data.
     * @param format
     *            The resource format, from RenderData.FORMAT_*
     * @param height
     *            The height of the resource.
     * @param width
     *            The width of the resource.
     * @param blobID
     *            The blob the resource was saved to.
     * @param objectIndex
     *            The object index within all relevant objects in the blob.
     * @param pageIndex
     *            The page index within all relevant pages in the blob.
     * @throws CMException
     *             if there is a database error.
     */
    public void insertResource(int renderID, String path, String hash, byte[] blob, int format, int height,
            int width, int blobID, int objectIndex, int pageIndex) throws CMException
    {
        // The combined commit is off by default; only when the configuration turns it on do the
        // resource row and the blob share one connection and one commit.
        boolean combinedCommit = scconfig.getBoolean("Reports.CombinedResourceBlobCommit", false);

        Connection connection = null;
        if (combinedCommit) {
            try {
                // If no transactional connection can be had, the failure is only logged and the
                // connection stays null, so both inserts still run, each on its own connection as
                // in the default path.
                connection = resourceDAO.getTransactionConnection();
            } catch (CMException cme) {
                String msg = "failed to obtain connection";
                VM.log(CLASS, 0, msg, cme);
            }
        }

        // The row keeps blobID, objectIndex and pageIndex, which readers filter on (a page's VM
        // database is found by PAGE_INDEX), with or without a transactional connection.
        try {
            if (connection == null) {
                resourceDAO.insertResource(renderID, path, hash, format, height, width, blobID, objectIndex, pageIndex);
            } else {
                resourceDAO.insertResource(renderID, path, hash, format, height, width, blobID, objectIndex, pageIndex, connection);
            }
            blobManager.insertBlob(hash, blob, renderID, connection);
        } catch (CMException cme) {
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (Exception e) {
                    VM.log(CLASS, 0, "rollback failed", e);
                }
                try {
                    resourceDAO.releaseTransactionConnection(connection);
                } catch (Exception e) {
                    VM.log(CLASS, 0, "connection close failed", e);
                }
            }
            throw cme;
        }

        // The commit step only runs with a real transactional connection; a null connection means
        // the inserts already went through the default path and there is nothing to commit or
        // release.
        if (combinedCommit && connection != null) {
            // we have a transactional connection; we need to commit
            try {
                connection.commit();
            } catch (SQLException se) {
                String msg = "resource/blob insert failed";
                VM.log(CLASS, 0, msg, se);
                try {
                    // A rollback failure is only logged, so the caller always sees the original
                    // commit error in the thrown CMException.
                    connection.rollback();
                } catch (Exception e) {
                    VM.log(CLASS, 0, "rollback failed", e);
                }
                VM.log(CLASS, 0, msg, se);
                // Error code 1126 is the same code SQLBlobDAO raises when a blob chunk cannot be
                // parameterized.
                throw new CMException(1126, msg, se);
            } finally {
                // The finally block runs on success and on failure, so the connection is always
                // handed back to the DAO here, even after a rollback.
                try {
                    connection.commit();
                } catch (Exception e) {
                    VM.log(CLASS, 0, "final commit failed", e);
                }
                try {
                    // The connection is released in the same place whichever way the commit went,
                    // so callers never need to release it themselves.
                    resourceDAO.releaseTransactionConnection(connection);
                } catch (Exception e) {
                    VM.log(CLASS, 0, "connection close failed", e);
                }
            }
        }
    }

    /**
     * Saves a resource without a blob.
     * 
     * @param renderID
     *            The ID of the render.
     * @param path
     *            The path of the resource.
     * @param hash
     *            The hash of the resource.
     * @param format
     *            The format of the resource.
     * @param height
     *            The height of the resource.
     * @param width
     *            The width of the resource.
     * @param connection
     *            The open connection
     * @throws CMException
     *             if there is a database error.
     */
    public void insertResource(int renderID, String path, String hash, int format, int height, int width,
            Connection connection) throws CMException
    {
        // This overload writes only the resource row; whoever supplies the connection owns it and
        // decides when to commit it.
        resourceDAO.insertResource(renderID, path, hash, format, height, width, connection);
    }
    
    /**
     * Saves a resource without a blob.
     * 
     * @param renderID
     *            The ID of the render.
     * @param path
     *            The path of the resource.
     * @param hash
     *            The hash of the resource.
     * @param format
     *            The format of the resource.
     * @param height
     *            The height of the resource.
     * @param width
     *            The width of the resource.
     * @param blobID
     *            The unique identifier of the blob where the bytes are stored of this resource.
     * @param objectIndex
     *            The object index of the resource, within all the other relavent objects, within the blob.
     * @param pageIndex
     *            The page index within all relevant pages in the blob.
     * @throws CMException
     *             if there is a database error.
     */
    public void insertResource(int renderID, String path, String hash, int format, int height, int width,
            int blobID, int objectIndex, int pageIndex) throws CMException
    {
        // This row records where the bytes sit inside an existing blob, so nothing is written to
        // the blob store here.
        resourceDAO.insertResource(renderID, path, hash, format, height, width, blobID, objectIndex, pageIndex);
    }

    /**
     * Insert a list of external resources. Nothing is done if the list is empty.
     * 
     * @param rr
     *            The resources to insert.
     * @throws CMException
     *             if there is a database error.
     */
    public void insertExternalResources(List<ResourceRow> rr) throws CMException {
        // An empty list is skipped so the DAO is never asked to run an insert with no rows; a null
        // list throws NullPointerException.
        if (rr.size() > 0) {
            resourceDAO.insertExternalResources(rr);
        }
    }

    /**
     * Test to see if a hash corresponds to a resource in the user's page set.
     * 
     * @param hash
     *            The hash to search for.
     * @param userID
     *            The ID of the relavent user.
     * @return true if the hash is in user cookie's page set.
     * @throws CMException
     *             if there is a database error.
     */
    public boolean resourceHashIsInUsersInbox(String hash, int userID) throws CMException {
        return resourceDAO.resourceHashIsInUsersInbox(hash, userID);
    }

    /**
     * Looks up the resources for a connection ID whose format is one of the given formats; this
     * method only passes the arguments through to the DAO.
     */
    public ResourceRow[] getResourceList(int connectionID, int[] formats) throws CMException {
        return resourceDAO.getResourceList(connectionID, formats);
    }

    /**
     * Retrieve a resource, through the hash.
     * 
     * @param hash
     *            the hash of the resource.
     * @return The ResourceRow (without blob) that was found, or null if none.
     * @throws CMException
     *             if there is a db error
     */
    public ResourceRow getResource(String hash) throws CMException {
        return resourceDAO.getResource(hash);
    }

    /**
     * Retrieve a resource, through the record information.
     * 
     * @param renderID
     *            The identifier of the render that created the resource, as provided in the database.
     * @param blobID
     *            The ID of the blob.
     * @param format
     *            The format of the resource, defined in <code>ResourceRow</code>.
     * @param objectIndex
     *            The index of the object within the relevant objects in the blob.
     * @param page
     *            The index of the page within the relevant pages in the blob.
     * 
     * @return The ResourceRow (without blob) that was found, or null if none.
     * @throws CMException
     *             if there is a DB error
     */
    public ResourceRow getResource(int renderID, int blobID, int format, int objectIndex, int page)
            throws CMException
    {
        return resourceDAO.getResource(renderID, blobID, format, objectIndex, page);
    }
    
    /**
     * Retrieve a resource, through the path and render id.
     * 
     * @param path
     *            the path of the resource.
     * @param renderId
     *            the ID of render the resource is from.
     * @return The ResourceRow (without blob) that was found, or null if none.
     * @throws CMException
     *             if there is a db error
     */
    public ResourceRow getResource(String path, int renderId) throws CMException {
        return resourceDAO.getResource(path, renderId);
    }
    
    /**
     * Perform a lookup of a resource. Relies on a renderID, a rendered path and a hash.
     * 
     * @param renderId
     *            the ID of render the resource is from.
     * @param path
     *            the rendered path of the resource
     * @param hash
     *            the hash of the resource.
     * @return The ResourceRow (without blob) that was found, or null if none.
     * @throws CMException
     *             if there is a database error.
     */
    public ResourceRow getResource(int renderId, String path, String hash) throws CMException {
        return resourceDAO.getResource(renderId, path, hash);
    }

    /**
     * Get the resource from the blob.
     * 
     * @param hash
     *            the hash of the resource.
     * @return The bytes of the resource.
     * @throws CMException
     *             if there is a database error.
     */
    public byte[] getResourceBytes(String hash) throws CMException {
        // The blob is found by the resource hash alone, so resources that share a hash also share
        // the same bytes.
        return blobManager.getBlob(hash);
    }
    
    /**
     * Get the bytes of a resource from a blob.
     * 
     * @param renderID
     *            The identifier of the render that created the resource, as provided in the database.
     * @param blobID
     *            The ID of the blob.
     * @param format
     *            The format of the resource, defined in <code>ResourceRow</code>.
     * @param objectIndex
     *            The index of the object within the relevant objects in the blob.
     * @param page
     *            The index of the page within the relevant pages in the blob.
     * @return The bytes of the resource inside the blob, or null if the resource is not found.
     * @throws CMException
     *             if there is a database error.
     */
    public byte[] getResourceBytes(int renderID, int blobID, int format, int objectIndex, int page)
            throws CMException
    {
        // The row lookup is needed first because blob bytes are keyed by hash, not by render,
        // blob, object and page.
        ResourceRow resource = resourceDAO.getResource(renderID, blobID, format, objectIndex, page);
        if (resource == null) {
            // A missing resource row gives null rather than an exception, so callers must check
            // the result.
            return null;
        }
        // The hash stored on the row is what links the resource to its blob chunks in MOB_BLOBS.
        return blobManager.getBlob(resource.getHash());
    }

    /**
     * Get the maximum ID of a blob for a specific render
     * 
     * @param renderID The ID of the specified render
     * @return The maximum ID of a blob for a render
     * @throws CMException if there is a database error
     */
    public int getMaxBlobID(int renderID) throws CMException {
        return resourceDAO.getMaxBlobID(renderID);
    }
    
    /**
     * Inserts a row with a hash.
     * 
     * @param hash
     *            The hash to insert.
     * @param format
     *            The format for this item.
     * @throws CMException
     *             if there is a db error.
     */
    public void insertResource(String hash, int format) throws CMException {
        resourceDAO.insertResource(hash, format);
    }

    /**
     * Deletes a list of resources, identified by their page and render ID.
     * 
     * @param renderID
     *            The ID of the render containing the resource.
     * @param pageIndex
     *            The page the resource is in.
     * @throws CMException
     *             if there is a db error.
     */
    public void removeResource(int renderID, int pageIndex) throws CMException {
        resourceDAO.removeResource(renderID, pageIndex);
    }

    /**
     * Checks if there is a resource based on hash that is part of the UI theme.
     * 
     * @param hash
     *            The hash of the resource.
     * @return true if there is a resource with this hash that is part of a UI theme.
     * @throws CMException
     *             if there is a db error.
     */
    public boolean isUIThemeResource(String hash) throws CMException {
        return resourceDAO.isUIThemeResource(hash);
    }

    /**
     * Link resources to the old render ID to the new render.
     * 
     * @param oldRenderID
     *            The render ID the content currently resides in.
     * @param newRenderID
     *            The render ID the content should be updated to.
     * @throws CMException
     *             if there is a database error.
     */
    public void updateResourceRenderReferences(int oldRenderID, int newRenderID) throws CMException {
        resourceDAO.updateResourceRenderReferences(oldRenderID, newRenderID);
    }
}
