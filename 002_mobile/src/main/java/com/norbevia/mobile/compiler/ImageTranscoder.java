/*
 * Turns an image reference into a readable stream and, on request, into a resized PNG in temporary
 * storage. getImageStream chooses a source by URL prefix. cid: references go to the multipart
 * provider when one was given. http and https URLs are read fully into memory by downloadUrl.
 * Anything else is resolved against the parent path by expandPath and opened from disk.
 * transcodeImage takes that stream, allocates a temp path in the persistence store and hands both
 * to the AWT helper. Both public methods log failures and return null rather than throwing.
 */
package com.norbevia.mobile.compiler;

import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.IHTTPListener;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.standardedition.SEAwtHelper;
import com.norbevia.mobile.vm.VM;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class ImageTranscoder {

    /**
     * Tag passed to every VM.log call in this class.
     */
    private static Class CLASS = ImageTranscoder.class;

    private final IInputStreamFactory inFact;

    private final IPersistenceStore tmpStore;

    /**
     * Null when built with the two-argument constructor; cid: URLs then skip the provider and fall
     * through to the local-file branch.
     */
    private final IMultiPartStreamProvider imageProvider;

    public ImageTranscoder(IInputStreamFactory inFact, IPersistenceStore tmpStore) {
        this.inFact = inFact;
        this.tmpStore = tmpStore;
        this.imageProvider = null;
    }

    public ImageTranscoder(IInputStreamFactory inFact, IPersistenceStore tmpStore, IMultiPartStreamProvider imageProvider) {
        this.inFact = inFact;
        this.tmpStore = tmpStore;
        this.imageProvider = imageProvider;
    }

    /**
     * Returns null for a missing or zero-length local file or on any exception. A non-null stream
     * belongs to the caller, who must close it.
     */
    public InputStream getImageStream(String imageUrl, String parentPath, Hashtable cookies, IHTTPListener httpListener) {
        VM.log(CLASS, 0, "transcoding imageUrl: " + imageUrl);
        InputStream in = null;
        File tempF = null;
        boolean deleteTempF = true;
        try {
            // check if we are fetching from our MIME_ID storage. If yes, get the stream and return.
            if (imageUrl.startsWith("cid:") && imageProvider != null){
                VM.log(CLASS, 0, "getting image from image Provider, cid: "+imageUrl);
                return imageProvider.getImageStream(imageUrl);
            }
            // The prefix tests are case-sensitive, so a URL starting with "HTTP:" is handled as a
            // local file path.
            if (imageUrl.startsWith("http:") || imageUrl.startsWith("https:")) {
                VM.log(CLASS, 0, "downloading image url: " + imageUrl);
                return downloadUrl(imageUrl, cookies, httpListener);
            } else {
                VM.log(CLASS, 0, "downloading image file: " + imageUrl);
                // Cleared before tempF is assigned, so the finally block never deletes the file
                // opened here; only the zero-length case below removes it.
                deleteTempF = false;
                String path = expandPath(imageUrl, parentPath);
                tempF = new File(path);
                // Only a non-empty file is returned. A 0-byte file skips this branch and is
                // deleted by the next check.
                if (tempF.exists() && tempF.length() > 0) {
                    return new BufferedInputStream(new FileInputStream(tempF));
                }
                if (tempF.exists()) {
                    VM.log(CLASS, 0, "temp file: " + tempF.getAbsolutePath() + " length: " + tempF.length());
                    tempF.delete();
                } else {
                    VM.log(CLASS, 0, "temp file: " + tempF.getAbsolutePath() + " does not exist.");
                }
                
                return null;
            }
        } catch (Exception ex) {
            VM.log(CLASS, 0, "failed to obtain image: " + ex.toString());
            return null;
        } finally {
            if (tempF != null && deleteTempF) {
                tempF.delete();
            }
        }
    }

    /**
     * Transcodes and resizes an image into a temporary PNG file.
     * 
     * Will try to download if image is an http/https link.
     * 
     * @param imageUrl
     *            The URL of the image to load
     * @param parentPath
     *            The parent path of the image, if relative lookup
     * @param cookies
     *            The cookies, if any, to attach to the request URL
     * @param maxImageArea
     *            The maximum area the image can be in pixels, if it is known.
     * @param imageFormat
     *            The image format passed on to the transcoder
     * @return The path to the transcoded image or null if failed
     */
    public String transcodeImage(String imageUrl, String parentPath, Hashtable cookies, int maxImageArea, int imageFormat) {
        VM.log(CLASS, 0, "transcoding imageUrl: " + imageUrl);
        InputStream in = null;
        File tempF = null;
        boolean deleteTempF = true;
        try {
            in = getImageStream(imageUrl, parentPath, cookies, null);
            // A null stream means the image could not be found or read, so no temp path is
            // allocated.
            if (in == null) {
                return null;
            }
            
            // Asks the store for a fresh path with prefix transcoded_tmp_ and suffix .png; on
            // success this path is the method's result.
            String path = tmpStore.createTempPath("transcoded_tmp_", ".png", "mobile", true);
            OutputStream out = tmpStore.create(path, false);
            
            // maxImageArea and imageFormat are passed through unchanged; a false result from the
            // helper makes the method return null.
            if (SEAwtHelper.transcodeAndResizeImage(in, out, maxImageArea, imageFormat)) {
                return path;
            } else {
                return null;
            }
        } catch (Exception ex) {
            VM.log(CLASS, 3, "failed to read image: " + ex.toString());
            return null;
        } finally {
            if (tempF != null && deleteTempF) {
                tempF.delete();
            }
            // The input stream is closed on every path out of the method; a failure while closing
            // is only logged.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                VM.log(CLASS, 0, ioe);
            }
        }
    }

    /**
     * Reads the whole response into memory so the network stream can be closed before returning.
     * The returned ByteArrayInputStream holds no external resource.
     */
    private InputStream downloadUrl(String url, Hashtable<String, String> cookies, IHTTPListener httpListener) throws CMException {
        VM.log(CLASS, 0, "downloading url: " + url);
        InputStream in = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            in = inFact.create(url, null, cookies, null, null, httpListener);
            int numRead;
            int numWritten = 0;
            // Copies in 8192-byte chunks until read reports end of stream; numWritten only feeds
            // the log line.
            while ((numRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, numRead);
                numWritten += numRead;
            }
            VM.log(CLASS, 1, "downloaded " + numWritten + " bytes from url: " + url);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException ex) {
            // I/O failures are rethrown as CMException code 1005, carrying the URL as its
            // argument.
            throw new CMException(1005, new String[] { url }, ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                VM.log(CLASS, 0, ioe);
            }
        }
    }

    private String expandPath(String path, String parentPath) {
        if (path.startsWith("file://")) {
            path = path.substring(7);
        } else if (path.startsWith("file:")) {
            path = path.substring(5);
        }

        CMPathHelper.SplitPathResult pathSplit = CMPathHelper.splitPath(path);
        // The parent is applied only when the path has no directory part of its own; a path that
        // has one is returned as given.
        if (pathSplit.dir == null && parentPath != null) {
            CMPathHelper.SplitPathResult parentPathSplit = CMPathHelper.splitPath(parentPath);
            // Joined by plain concatenation with no separator inserted. If the parent has no
            // directory part, only the file name is kept.
            path = (parentPathSplit.dir == null) ? pathSplit.file : (parentPathSplit.dir + pathSplit.file);
        }
        return path;
    }
}
