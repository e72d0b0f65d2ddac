/*
 * Renders a node or a text string at its natural size into a scratch image painter, then scales
 * that image to a requested size. Each public builder follows the same steps: it creates the
 * full-size painter, paints into it, creates a zoom painter and passes both to buildZoomImage.
 * buildZoomImage picks painter stretching, a CMImageHelper fallback or the full image as is, and
 * returns the result. The builders dispose the full-size painter in finally, and buildZoomImage
 * disposes the zoom painter on every path, so callers get back only an IVMImage. Begin and end,
 * with elapsed milliseconds, are logged at level 1.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMImageHelper;
import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.vm.render.RenderState;

/**
 * Builds zoomed images of nodes and text.
 */
public class ZoomImageBuilder
{
    /**
     * Passed as the source class to each VM.log call in this class except the out-of-memory
     * message, which logs under CMImageHelper.
     */
    private static final Class CLASS = ZoomImageBuilder.class;

    /**
     * Makes the zoom zoomTotalWidth wide and keeps the node rect's aspect ratio for the height,
     * then delegates to the RenderState overload with a new RenderState built on reader and
     * painter. Example: a 200x100 rect with zoomTotalWidth 300 gives a ratio of 0.5, so cx is 300
     * and cy is multiplyIntByDouble(300, 0.5).
     */
    public static IVMImage buildNodeZoomImage(
            Node node,
            IVMReader reader,
            IVMPainter painter,
            int zoomTotalWidth)
    throws CMException
    {
        RenderState renderState = new RenderState(11, reader, painter, null, zoomTotalWidth);
        int cx = zoomTotalWidth;
        // The cast makes the division floating point; integer division would give 0 for any rect
        // whose cy is below its cx, such as 100/200. A rect with cx 0 gives an infinite or NaN
        // ratio.
        int cy = CMMathHelper.multiplyIntByDouble(zoomTotalWidth, (double)node.getRect().cy/node.getRect().cx);
        return ZoomImageBuilder.buildNodeZoomImage(node, renderState, cx, cy);
    }

    /**
     * Paints the node unzoomed into a full-size image and scales it to cxZoom by cyZoom. A zero or
     * negative size in either dimension instead returns a 1x1 image from the caller's painter and
     * logs at level 2. Only the painter and reader of renderState are used; the node paints into a
     * separate RenderState, and renderState itself is never passed to node.paint.
     */
    public static IVMImage buildNodeZoomImage(
            Node node,
            RenderState renderState,
            int cxZoom,
            int cyZoom)
    throws CMException
    {
        IVMImage zoomImage;
        if (cxZoom > 0 && cyZoom > 0)
        {
            VM.log(CLASS, 1, "buildNodeZoomImage begin");
            long timeStart = System.currentTimeMillis();
            // create a full sized image painter
            IVMPainter fullPainter = null;
            try
            {
                // Clamping to 1 means createImagePainter never gets a zero size when the node's
                // unzoomed rect is empty.
                int cxFull = Math.max(1, node.getUnzoomedRect().cx);
                int cyFull = Math.max(1, node.getUnzoomedRect().cy);
                fullPainter = renderState.getPainter().createImagePainter(cxFull, cyFull);
                // Shifting by the negative unzoomed origin makes a node at (40, 25) paint at (0,
                // 0), so the node's top-left corner lands on the image's top-left corner.
                fullPainter.addOffset(-node.getUnzoomedRect().x, -node.getUnzoomedRect().y);
                // buildZoomImage reassigns only its own copy of this reference, so the end log
                // line always shows this empty string.
                String statistics = "";
                // paint into the full size image painter
                RenderState fullRenderState = new RenderState(11, renderState.reader, fullPainter, null, cxFull);
                try
                {
                    // Selection painting is turned off for the snapshot. The temporary state is
                    // disposed in finally even if paint throws, and this happens before the zoom
                    // step starts.
                    fullRenderState.setPaintSelection(false);
                    node.paint(fullRenderState);
                }
                finally
                {
                    fullRenderState.dispose();
                }
                // create a zoomed image
                cxZoom = Math.max(1, cxZoom);
                cyZoom = Math.max(1, cyZoom);
                // Ownership of zoomPainter passes to buildZoomImage, which disposes it on every
                // path.
                IVMPainter zoomPainter = renderState.getPainter().createImagePainter(cxZoom, cyZoom);
                zoomImage = ZoomImageBuilder.buildZoomImage(fullPainter, zoomPainter, cxZoom, cyZoom, cxFull, cyFull, statistics);
                long timeStop = System.currentTimeMillis();
                VM.log(CLASS, 1, "buildNodeZoomImage end in " + Long.toString(timeStop - timeStart) + "ms,"+statistics);
            }
            finally
            {
                // fullPainter is still null if createImagePainter threw. On the copy path,
                // buildZoomImage has already called releaseImage on it before this dispose.
                if (fullPainter != null)
                {
                    fullPainter.dispose();
                }
            }
        }
        else
        {
            VM.log(CLASS, 2, "empty image size");
            // This 1x1 image is returned without any painting.
            zoomImage = renderState.getPainter().createImage(1, 1);
        }
        return zoomImage;
    }

    public static IVMImage buildTextZoomImage(
            String  value,
            IVMPainter  painter,
            double  zoomFactorX,
            double  zoomFactorY,
            int color,
            int color2)
    throws CMException
    {
        // create a zoomed image
        int cxZoom = Math.max(1, CMMathHelper.multiplyIntByDouble(Math.max(1, painter.measureString(value).x),zoomFactorX));
        // Each dimension is measured, clamped to at least 1, scaled by its factor and clamped
        // again. Example: a string measuring 40x12 with factors 2.0 and 1.5 gives
        // multiplyIntByDouble(40, 2.0) by multiplyIntByDouble(12, 1.5).
        int cyZoom = Math.max(1, CMMathHelper.multiplyIntByDouble(Math.max(1, painter.measureString(value).y),zoomFactorY));
        return ZoomImageBuilder.buildTextZoomImage(value, painter, cxZoom, cyZoom, color, color2);
    }

    /**
     * Draws value once at its measured size and scales that image to cxZoom by cyZoom. Unlike the
     * node builder, there is no 1x1 early path, and cxZoom and cyZoom go to createImagePainter as
     * given; the factor overload clamps them to at least 1.
     */
    public static IVMImage buildTextZoomImage(
            String  value,
            IVMPainter  painter,
            int cxZoom,
            int cyZoom,
            int color,
            int color2) 
    throws CMException
    {
        IVMImage zoomImage;
        VM.log(CLASS, 1, "buildTextZoomImage begin");
        long timeStart = System.currentTimeMillis();
        // create a full sized image painter
        IVMPainter fullPainter = null;
        try
        {
            int cxFull = Math.max(1,painter.measureString(value).x);
            int cyFull = Math.max(1,painter.measureString(value).y);
            fullPainter = painter.createImagePainter(cxFull, cyFull);
            // A zero offset, because the text is drawn directly at the image origin.
            fullPainter.addOffset(0, 0);
            String statistics = new String();

            // paint full sized image
            fullPainter.setBackgroundColor(color2);
            // Filling the whole image with color2 first gives the text a solid color2 background.
            // The color must be switched to color before drawString.
            fullPainter.setColor(color2);
            fullPainter.fillRect(0, 0, cxFull, cyFull);
            fullPainter.setColor(color);
            fullPainter.drawString(0, 0, value);
            // zoomPainter is handed to buildZoomImage, which disposes it.
            IVMPainter zoomPainter = painter.createImagePainter(cxZoom, cyZoom);
            zoomImage = ZoomImageBuilder.buildZoomImage(fullPainter, zoomPainter, cxZoom, cyZoom, cxFull, cyFull, statistics);
            long timeStop = System.currentTimeMillis();
            VM.log(CLASS, 1, "buildTextZoomImage end in " + Long.toString(timeStop - timeStart) + "ms,"+statistics);
        }
        finally
        {
            // Null only if measuring or createImagePainter threw.
            if (fullPainter != null)
            {
                fullPainter.dispose();
            }
        }
        return zoomImage;
    }

    /**
     * Shrinks when the width shrinks, copies when both sizes are equal and otherwise resizes. Takes
     * ownership of zoomPainter and always disposes it unless the copy path hands it off.
     */
    public static IVMImage buildZoomImage(
            IVMPainter fullPainter,
            IVMPainter zoomPainter,
            int     cxZoom,
            int     cyZoom,
            int     cxFull,
            int     cyFull,
            String  statistics) 
    throws CMException
    {
        IVMImage fullImage = null;
        IVMImage zoomImage = null;
        try
        {
            // Both images are fetched before branching because the CMImageHelper fallbacks write
            // straight into zoomImage; releaseImage later supplies the returned value.
            fullImage = fullPainter.getImage();
            zoomImage = zoomPainter.getImage();
            // Width alone selects shrinking: going from cxFull 200 to cxZoom 100 shrinks even when
            // cyZoom exceeds cyFull. The last branch takes every other case except an exact size
            // match, for example 200x100 to 200x120.
            if (cxZoom < cxFull)
            {
                // A false return means the painter did not stretch the image, so CMImageHelper
                // does the work instead.
                if (zoomPainter.drawStretchedImage(0, 0, cxZoom, cyZoom, fullImage))
                {
                    statistics = " alg=painter_shrink(" + cxZoom + ")";
                }
                else
                {
                    try
                    {
                        CMImageHelper.shrinkImage(cxFull, cyFull, fullImage, cxZoom, cyZoom, zoomImage);
                    }
                    catch (OutOfMemoryError oome)
                    {
                        VM.log(CMImageHelper.class, 3,
                               "ran out of device memory resizing image, attempting low-memory process");
                        // A collection is requested before one retry with the low-memory shrink.
                        // An error from that retry propagates after finally disposes zoomPainter.
                        System.gc();
                        CMImageHelper.shrinkImageUsingLessMemory(cxFull, cyFull, fullImage, cxZoom, cyZoom, zoomImage);
                    }
                    statistics = " alg=shrink(" + cxZoom + ")";
                }
                // The scaled image is taken from the painter; finally then disposes the painter.
                zoomImage = zoomPainter.releaseImage();
            }
            else
            if (cxZoom == cxFull && cyZoom == cyFull)
            {
                // Equal sizes reuse the full image as is. The zoom painter is disposed now and
                // nulled so finally skips it.
                zoomPainter.dispose();
                zoomPainter = null;
                // The returned image is the full painter's own image. The caller disposes
                // fullPainter only after this release.
                zoomImage = fullPainter.releaseImage();
                statistics = " alg=copy";
            }
            else
            {
                if (zoomPainter.drawStretchedImage(0, 0, cxZoom, cyZoom, fullImage))
                {
                    statistics = " alg=painter_enlarge(" + cxZoom + ")";
                }
                else
                {
                    // No OutOfMemoryError fallback exists here, so such an error propagates to the
                    // caller.
                    CMImageHelper.enlargeImage(cxFull, cyFull, fullImage, cxZoom, cyZoom, zoomImage);
                    statistics = " alg=enlarge(" + cxZoom + ")";
                }
                zoomImage = zoomPainter.releaseImage();
            }
        }
        finally
        {
            // Null only after the copy branch, which has already disposed it.
            if (zoomPainter != null)
            {
                zoomPainter.dispose();
            }
        }
        return zoomImage;
    }
}
