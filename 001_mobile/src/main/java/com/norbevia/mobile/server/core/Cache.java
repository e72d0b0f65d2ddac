/*
 * Backs the VM cache with a persistence store, keeping images and in-memory databases as entries
 * whose store path is cacheDir followed by the given file name. Images are encoded to PNG or JPEG
 * by extension on save and decoded back through ImageIO on load. Databases are written as raw
 * bytes and read back into a VMMemDatabase, optionally through a decompression stream. Store I/O
 * failures become CMException code 2028 in list, readDB, writeDB and delete, while clear and the
 * image methods only log them.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.standardedition.SEAwtImage;
import com.norbevia.mobile.standardedition.SESwtImage;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMMemDatabase;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class Cache implements IVMCache {

    private static Class CLASS = Cache.class;

    private IPersistenceStore tmpStore;
    /**
     * Prefix joined to file names by plain string concatenation with no separator inserted, so
     * "img/" and "a.png" give "img/a.png".
     */
    private String cacheDir;

    public Cache(IPersistenceStore tmpStore, String cacheDir) {
        this.tmpStore = tmpStore;
        this.cacheDir = cacheDir;
    }

    /**
     * Writing to this cache is always supported.
     * 
     */
    public boolean canWrite() {
        return true;
    }

    /**
     * Remove all entries from the cache
     */
    public void clear() throws CMException {
        try {
            // findAllPaths covers the whole store, not only entries under cacheDir, so every entry
            // is removed; an IOException partway stops the loop and is only logged, which can
            // leave some entries in place.
            String[] paths = tmpStore.findAllPaths();
            for (int i = 0; i < paths.length; ++i)
                tmpStore.remove(paths[i]);
        } catch (IOException ioe) {
            VM.log(getClass(), 3, "Error clearing server file cache");
        }
    }

    public void onCacheSaveImage(String fileName, IVMImage image) {
        String ext = CMPathHelper.getPathExt(fileName).toLowerCase();
        int imageType;

        // The extension is matched lower-cased, so ".PNG" maps to type 1 and ".jpg" or ".jpeg" map
        // to type 2; anything else is logged as a warning and falls back to 1.
        if (ext.equals(".png"))
            imageType = 1;
        else if (ext.equals(".jpg"))
            imageType = 2;
        else if (ext.equals(".jpeg"))
            imageType = 2;
        else {
            VM.log(CLASS, 2, "invalid image extension: " + ext);
            imageType = 1;
        }

        String pathName = this.cacheDir + fileName;

        // this only works with SE images
        if (!((image instanceof SEAwtImage) || (image instanceof SESwtImage))) {
            VM.log(CLASS, 3, "got " + image.getClass().getName() + " image; expected SESwtImage");
        } else {
            try {
                // Written under pathName, the name onCacheLoadImage reads it back by.
                OutputStream out = tmpStore.create(pathName, true);
                image.onImageSaveEncodedImage(imageType, out);
                out.flush();
                out.close();
            } catch (Exception ex) {
                // Removing the entry after any failure keeps a half-written file from being read
                // back as an image later.
                try {
                    tmpStore.remove(pathName);
                } catch (IOException ioe) {
                    VM.log(CLASS, 0, "Couldn't remove cache object: " + pathName);
                }
                VM.log(CLASS, 3, "failed to save image to cache", ex);
            }
        }
    }

    public IVMImage onCacheLoadImage(String fileName) {
        BufferedImage awtImage = null;
        String pathName = this.cacheDir + fileName;
        InputStream in;
        try {
            in = tmpStore.get(pathName);
        } catch (IOException ex) {
            // A missing entry yields null rather than an image, whether the store signals it with
            // an IOException or with a null stream.
            return null;
        }
        if (in == null)
            return null;

        String ext = CMPathHelper.getPathExt(fileName).toLowerCase();
        // Any extension other than .jpg or .jpeg is decoded as PNG, which matches the fallback
        // used when saving.
        String type = (ext.equals(".jpg") || ext.equals(".jpeg")) ? "jpg" : "png";

        Iterator readers = ImageIO.getImageReadersByFormatName(type);
        try {
            if (!readers.hasNext()) {
                throw new IOException("Unsupported image type for read.");
            }

            ImageReader reader = (ImageReader) readers.next();
            ImageInputStream iis = ImageIO.createImageInputStream(in);
            try {
                reader.setInput(iis, true);
                // Only the first image in the stream is read.
                awtImage = reader.read(0);
            } finally {
                // Disposing the reader and closing the image stream here releases them even when
                // read fails; the outer finally then closes the raw store stream.
                reader.dispose();
                if (iis != null)
                    iis.close();
            }
        } catch (IOException e) {
            // After a logged read failure awtImage is still null, and that null is what gets
            // wrapped below.
            VM.log(getClass(), 3, "Can't load cached image: " + fileName);
        } finally {
            try {
                in.close();
            } catch (IOException ioe) {
            }
        }

        return new SEAwtImage(awtImage);
    }

    public Entry[] list() throws CMException {
        try {
            // Entry filenames are the store paths exactly as returned, while readDB, writeDB and
            // delete take names that they prefix with cacheDir themselves.
            String[] paths = tmpStore.findAllPaths();
            Entry[] entries = new Entry[paths.length];
            for (int i = 0; i < entries.length; i++) {
                Entry e = new Entry();
                e.filename = paths[i];
                entries[i] = e;
            }
            return entries;
        } catch (IOException ioe) {
            throw new CMException(2028, ioe);
        }
    }

    public IVMReader readDB(String filename, boolean compressed) throws CMException {
        InputStream is = null;
        try {
            is = tmpStore.get(this.cacheDir + filename);
            if (is == null)
                return null;
            if (compressed)
                is = CompressionHelper.getDecompressionStream(is);
            return VMMemDatabase.fromInputStream(is);
        } catch (IOException ioe) {
            throw new CMException(2028, ioe);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException ioae) {
                }
        }
    }

    public void writeDB(String filename, byte[] bytes) throws CMException {
        OutputStream os = null;
        try {
            os = tmpStore.create(this.cacheDir + filename, true);
            // A null stream from create writes nothing and raises no error.
            if (os != null)
                os.write(bytes);
        } catch (IOException ioe) {
            throw new CMException(2028, ioe);
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException ioae) {
                }
        }
    }

    public void delete(String filename) throws CMException {
        try {
            tmpStore.remove(this.cacheDir + filename);
        } catch (IOException ioe) {
            throw new CMException(2028, ioe);
        }
    }

}
