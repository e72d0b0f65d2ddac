/*
 * Serves stored render output as byte arrays. Pages, thumbnails, dashboards and resources are read
 * from the mobile database by render and blob format. Zoom images are produced by a new
 * SCReportPreviewer on each call and read back from the temporary store. Each database read turns
 * a missing blob into an empty array and wraps any exception in a CMException with code 1165, so
 * callers never get null. Only getPage checks the user's inbox and records the view, and two
 * static helpers translate between format names and numeric blob formats.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.standardedition.InputStreamFactory;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.util.Hashtable;

public class ReportRenderer {

    private static Class CLASS = ReportRenderer.class;
    protected final SCConfiguration configuration;
    protected final IMobileDatabase database;
    protected final IInputStreamFactory inputStreamFactory;
    protected final IC8Configuration c8Configuration;
    protected final IPersistenceStore tmpStore;

    public ReportRenderer(SCConfiguration configuration, IMobileDatabase database, IInputStreamFactory inputStreamFactory, IC8Configuration c8Configuration, IPersistenceStore tmpStore) {
        this.configuration = configuration;
        this.database = database;
        this.inputStreamFactory = inputStreamFactory;
        this.c8Configuration = c8Configuration;
        this.tmpStore = tmpStore;
    }

    /**
     * Caller pages are one-based; the decrement turns page 1 into index 0, both for the lookup and
     * in the error message.
     */
    public byte[] getPage(SCUserSession session, ISCRequest request, int renderID, String format, int page) throws CMException {
        page--;
        // The permission check comes first, so a user without the render in their inbox gets code
        // 1165 and no last-viewed update.
        if (!database.renderIsInUsersInbox(renderID, session.getUserId())) {
            throw new CMException(1165, "user does not have permission to view report");
        }
        // An unrecognised format maps to -1 and is passed to the database unchanged; a null format
        // throws from equals.
        int dataFormat = getOutputFormatAsBlobFormat(format);
        // The view is recorded before the fetch, so it is stored even if reading the page then
        // fails.
        database.setRenderLastViewed(renderID, session.getUserId());
        try {
            byte[] blob = database.getResourceBytes(renderID, -1, dataFormat, -1, page);
            if (blob == null) {
                return new byte[0];
            } else {
                return blob;
            }
        } catch (Exception e) {
            throw new CMException(1165, "problem getting render page: " + page, e);
        }
    }

    public byte[] getThumbnail(int renderID, int page) throws CMException {
        try {
            // Format 6 is the value getOutputFormatAsBlobFormat returns for thumb.
            byte[] blob = database.getResourceBytes(renderID, -1, 6, -1, page);
            if (blob == null) {
                return new byte[0];
            } else {
                return blob;
            }
        } catch (Exception e) {
            throw new CMException(1165, "problem getting render thumbnail", e);
        }
    }

    public byte[] getThumbnail(int renderID) throws CMException {
        // Delegates with page -1.
        return getThumbnail(renderID, -1);
    }

    public byte[] getDashboard(int renderID) throws CMException {
        try {
            // Uses blob format 14, which neither format helper names, and -1 for the page.
            byte[] blob = database.getResourceBytes(renderID, -1, 14, -1, -1);
            if (blob == null) {
                return new byte[0];
            } else {
                return blob;
            }
        } catch (Exception e) {
            throw new CMException(1165, "problem getting render dashboard", e);
        }
    }

    public byte[] getResource(String hash) throws CMException {
        try {
            // Looks the resource up by hash alone, with no render ID.
            byte[] blob = database.getResourceBytes(hash);
            if (blob == null) {
                return new byte[0];
            } else {
                return blob;
            }
        } catch (Exception e) {
            throw new CMException(1165, "problem getting resource", e);
        }
    }

    public byte[] getResource(int renderID, int blobID, String format) throws CMException {
        try {
            // The format name is converted by VM.getBlobFormatFromFormat, not by this class's
            // getOutputFormatAsBlobFormat.
            byte[] blob = database.getResourceBytes(renderID, blobID, VM.getBlobFormatFromFormat(format), -1, -1);
            if (blob == null) {
                return new byte[0];
            } else {
                return blob;
            }
        } catch (Exception e) {
            throw new CMException(1165, "problem getting resource", e);
        }
    }

    public byte[] getZoomImage(int renderID, Hashtable cookies, int pageIndex, String scenePath, String nodePath, int targetWidth, int imageType, int direction) throws CMException {
        // Each zoom request builds a fresh previewer with a null first argument; nothing is kept
        // between calls.
        SCReportPreviewer previewer = new SCReportPreviewer(null, renderID, pageIndex, database, inputStreamFactory, configuration, c8Configuration, tmpStore);
        try {
            // The previewer's return value is used as the key into tmpStore, and the stored stream
            // is read fully into memory; only IOException is converted here.
            return InputStreamFactory.slurpStream(tmpStore.get(previewer.loadZoomImage(cookies, pageIndex, scenePath, nodePath, targetWidth, imageType, direction)));
        } catch (IOException ioe) {
            throw new CMException(1165, "problem getting zoom image", ioe);
        }
    }

    public byte[] getZoomImageTile(int renderID, SCUserSession session, int pageIndex, String scenePath, String nodePath, int targetWidth, int imageType, int x, int y, int tileSize) throws CMException {
        SCReportPreviewer previewer = new SCReportPreviewer(null, renderID, pageIndex, database, inputStreamFactory, configuration, c8Configuration, tmpStore);
        try {
            // The tile variant takes the session instead of cookies and adds tile coordinates and
            // a tile size.
            return InputStreamFactory.slurpStream(tmpStore.get(previewer.loadZoomImage(session, pageIndex, scenePath, nodePath, targetWidth, imageType, x, y, tileSize)));
        } catch (IOException ioe) {
            throw new CMException(1165, "problem getting zoom image", ioe);
        }
    }

    public byte[] getZoomImageHTML(int renderID, Hashtable cookies, int pageIndex, String scenePath, String nodePath, int targetWidth, int imageType, int tileSize, boolean includeGateway) throws CMException {
        SCReportPreviewer previewer = new SCReportPreviewer(null, renderID, pageIndex, database, inputStreamFactory, configuration, c8Configuration, tmpStore);
        try {
            // Returns a document rather than an image, built with the tile size and the
            // includeGateway flag.
            return InputStreamFactory.slurpStream(tmpStore.get(previewer.loadZoomImageDocument(cookies, pageIndex, scenePath, nodePath, targetWidth, imageType, tileSize, includeGateway)));
        } catch (IOException ioe) {
            throw new CMException(1165, "problem getting zoom image", ioe);
        }
    }

    /**
     * Any unlisted code, including 4 and 18, maps to html, so the two helpers are not exact
     * inverses: 18 comes back as html rather than viewerhtml.
     */
    public static String getBlobFormatAsString(int blobFormat) {
        switch (blobFormat) {
        case 1:
            return "rinfo";
        case 2:
            return "ldx";
        case 3:
            return "db";
        case 5:
            return "image";
        case 6:
            return "thumb";
        default:
            return "html";
        }
    }

    /**
     * Matching is exact and case-sensitive; for example "HTML" returns -1.
     */
    public static int getOutputFormatAsBlobFormat(String format) {
        if (format.equals("html"))
            return 4;
        if (format.equals("db"))
            return 3;
        if (format.equals("ldx"))
            return 2;
        if (format.equals("image"))
            return 5;
        if (format.equals("rinfo"))
            return 1;
        if (format.equals("thumb"))
            return 6;
        if (format.equals("viewerhtml"))
            return 18;
        return -1;
    }

}
