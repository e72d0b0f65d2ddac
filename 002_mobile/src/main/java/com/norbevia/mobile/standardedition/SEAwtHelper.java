package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Decodes, scales and encodes images with AWT and ImageIO.
 */
public final class SEAwtHelper
{
    /**
     * Passed to VM.log as the source of every message.
     */
    private static final Class CLASS = SEAwtHelper.class;

    private SEAwtHelper()
    {
    }

    /**
     * Decodes the image read from in, shrinks it so that width times height is at most
     * maxImageArea (no limit when 0 or less; the aspect ratio is kept) and writes it to out as
     * VM.IMAGE_PNG or VM.IMAGE_JPEG. The output stream is flushed and closed in every case, since
     * some stores keep what was written only on close.
     * 
     * @return false if the image could not be decoded or encoded
     */
    public static boolean transcodeAndResizeImage(InputStream in, OutputStream out, int maxImageArea, int imageFormat)
    {
        try
        {
            try
            {
                // ImageIO.read returns null when no installed reader recognises the stream; that
                // is reported as false, not as an exception.
                BufferedImage image = ImageIO.read(in);
                if (image == null)
                {
                    VM.log(CLASS, 3, "no decoder for the image");
                    return false;
                }

                int width = image.getWidth();
                int height = image.getHeight();
                // Widened to long, since for example 50000 x 50000 pixels is 2.5e9 and overflows
                // an int.
                long area = (long) width * height;
                if (maxImageArea > 0 && area > maxImageArea)
                {
                    // Both sides shrink by the same factor, e.g. 400x300 with a maximum of 30000
                    // pixels becomes 200x150.
                    double scale = Math.sqrt((double) maxImageArea / area);
                    // The cast truncates, so each side can only shrink. Max(1, ...) keeps a side
                    // from reaching 0, which BufferedImage rejects; for example 10000x1 with a
                    // maximum of 100 becomes 1000x1.
                    int newWidth = Math.max(1, (int) (width * scale));
                    int newHeight = Math.max(1, (int) (height * scale));
                    VM.log(CLASS, 0, "resizing image from " + width + "x" + height + " to " + newWidth + "x" + newHeight);
                    // Alpha is kept here; saveAwtImage flattens it later if the target is JPEG.
                    image = redraw(image, newWidth, newHeight, image.getColorModel().hasAlpha());
                }

                saveAwtImage(image, out, imageFormat);
                out.flush();
                return true;
            }
            finally
            {
                // Runs on every path, including the early false return for an undecodable image.
                out.close();
            }
        }
        catch (Exception ex)
        {
            VM.log(CLASS, 3, "failed to transcode image", ex);
            return false;
        }
    }

    /**
     * Encodes the image as VM.IMAGE_PNG or VM.IMAGE_JPEG into the stream, which is left open.
     * JPEG has no transparency, so transparent parts are put on white first.
     */
    public static void saveAwtImage(BufferedImage image, OutputStream out, int imageFormat) throws CMException
    {
        String formatName;
        if (imageFormat == VM.IMAGE_PNG)
        {
            formatName = "png";
        }
        else if (imageFormat == VM.IMAGE_JPEG)
        {
            formatName = "jpg";
            // Redrawn at the same size onto an opaque white image.
            if (image.getColorModel().hasAlpha())
                image = redraw(image, image.getWidth(), image.getHeight(), false);
        }
        else
        {
            throw new CMException(1137, "invalid or unsupported image type (" + imageFormat + ")");
        }

        try
        {
            // ImageIO.write returns false rather than throwing when it has no writer for this
            // image and format.
            if (!ImageIO.write(image, formatName, out))
                throw new CMException(1000, "no " + formatName + " writer for the image");
        }
        catch (IOException ex)
        {
            throw new CMException(1000, "failed to save image", ex);
        }
    }

    /**
     * Draws the image scaled to width x height into a new RGB image on white, or into an ARGB
     * image when the alpha is kept.
     */
    private static BufferedImage redraw(BufferedImage image, int width, int height, boolean keepAlpha)
    {
        BufferedImage result = new BufferedImage(width, height, keepAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        try
        {
            if (!keepAlpha)
            {
                g.setBackground(Color.WHITE);
                // A new TYPE_INT_RGB image starts all zero, which is black. Without this fill,
                // transparent source pixels would come out black instead of white.
                g.clearRect(0, 0, width, height);
            }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // No observer is needed, because a BufferedImage is already fully in memory.
            g.drawImage(image, 0, 0, width, height, null);
        }
        finally
        {
            // Releases the graphics context even if drawing throws.
            g.dispose();
        }
        return result;
    }
}
