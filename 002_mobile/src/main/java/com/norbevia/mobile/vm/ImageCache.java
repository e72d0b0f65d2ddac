package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMServerHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A "hash table," if you want to call it that, keyed on the cache file name, to
 * aid in the caching of zoom images. In short, we cache the
 * generated image in memory so we don't have to compute it again every time,
 * and optionally in the platform cache.
 * 
 * 
 */
public class ImageCache
{
    private static final Class CLASS     = ImageCache.class;

    private VMScene            scene;

    private IVMCache           cache;

    private Hashtable          imageHash;

    public ImageCache(VMScene scene, IVMCache cache)
    {
        this.scene = scene;
        this.cache = cache;
        this.imageHash = new Hashtable();
    }

    /** Dispose */
    public void dispose()
    {
        // Disposes cached images but leaves the table populated, so the cache must not be used
        // afterwards.
        for (Enumeration e = imageHash.elements(); e.hasMoreElements();)
        {
            IVMImage image = (IVMImage)e.nextElement();
            if (image != null) image.onImageDispose();
        }
    }

    /** Loads an image from the memory hash or else from the platform cache. */
    public IVMImage loadZoomImageFromCache(String nodePath, int pageWidth)
    {
        IVMImage image = null;

        // build the filename
        int renderID = scene.getRender().getMeta().renderID;
        // The key combines render, page, scene path, node path and width, so each zoom width is
        // cached separately.
        String fileName = CMServerHelper.buildZoomImageCacheFilename(
            renderID, scene.getPageIndex(), scene.getScenePath(),
            nodePath, pageWidth, 1);

        // try to load it from the hash
        image = (IVMImage)imageHash.get(fileName);
        if (image != null) return image;

        if (cache != null)
        {
            try
            {
                // Images loaded from the platform cache are not put into the memory table, so each
                // miss reads the platform cache again.
                image = cache.onCacheLoadImage(fileName);
            }
            catch (IOException ioe)
            {
                // A load failure is logged and treated as a miss, returning null.
                VM.log(CLASS, 3, "failed to load " + fileName, ioe);
            }
        }

        // return the loaded image
        return image;
    }

    /**
     * Saves a zoom image to the cache. If saveToPlatformCache is true, we save
     * it to the platform cache implementation. Otherwise, the
     * rendered image will only be stored in RAM.
     */
    public void saveZoomImageToCache(IVMImage image, String nodePath, int pageWidth, boolean saveToPlatformCache)
    {
        if (image == null) return;

        // build the filename
        int renderID = scene.getRender().getMeta().renderID;
        String fileName = CMServerHelper.buildZoomImageCacheFilename(
            renderID, scene.getPageIndex(), scene.getScenePath(),
            nodePath, pageWidth, 1);

        // purge from image oldImage
        IVMImage oldImage = (IVMImage)imageHash.get(fileName);
        // Replacing an entry disposes the previous image, but re-saving the same instance keeps it
        // alive.
        if (oldImage != null && oldImage != image)
        {
            VM.log(CLASS, 2, "found old cache item for " + fileName);
            oldImage.onImageDispose();
        }
        // save it to the image hash
        imageHash.put(fileName, image);

        // and save to file
        if (saveToPlatformCache && cache != null)
        {
            // Renders with an id of 0 or less are kept in memory only.
            if (renderID > 0 && cache.canWrite()) // only cache if persistent
            {
                cache.onCacheSaveImage(fileName, image);
            }
        }
    }
}
