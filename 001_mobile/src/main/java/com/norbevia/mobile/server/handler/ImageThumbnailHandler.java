/*
 * Stores a thumbnail image that a client uploads for a render. With uploads enabled it checks the
 * render is in the user's inbox and decodes the base64 data URL. It decodes the image only if its
 * header reports less than 400 by 400 pixels, then re-encodes it as PNG. A result under the size
 * limit is compressed and saved under its MD5 hash unless that hash is already stored, and the
 * render row is flagged as having a small or large thumb. A rejected image is only logged, and the
 * client always gets the same reply.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class ImageThumbnailHandler extends BaseHandler
{
    private IMobileDatabase m_mobileDatabase = null;
    
    /**
     * This is a public static switch read on each request. When false the upload is ignored, but
     * the same success reply is still returned.
     */
    public static boolean CANVAS_UPLOAD_ENABLED=true;
    
    public ImageThumbnailHandler(IMobileDatabase db)
    {
        m_mobileDatabase = db;
    }
    
    public String getName()
    {
        return "ImageThumbnailHandler";
    }
    
    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
        boolean imageSizeValid = false;
        if (CANVAS_UPLOAD_ENABLED)
        {
            Hashtable<String, String> params = request.getParameters();
            // mob_ri must parse as an int. The value -1 skips the inbox check and is then also
            // used as the render ID when storing the thumb.
            int renderId = Integer.parseInt(params.get("mob_ri"));
            if (renderId != -1)
            {
                if(!m_mobileDatabase.renderIsInUsersInbox(renderId, request.getSession().getUserId())){
                    VM.log(ImageThumbnailHandler.class, 3,
                           "render " + renderId + " is not in users " + request.getSession().getUserId() + " inbox");
                    // Error 1165 is raised when the user's inbox does not hold the render.
                    throw new CMException(1165,
                                                  "This item is not available on the server.  Perhaps it was deleted?");
                }
            }
            
            // strip out unnecessary parts from the dataURL
            String dataURL = params.get("dataUrl");
            
            // incoming dataURL format "data:image/png;base64,xxxxxxxxxxxxxxx"
            String base64ImageData = dataURL.substring("data:image/png;base64,".length());
            // The data URL header was cut off by its length of 22 characters, without comparing
            // the text. The remaining base64 text is decoded into raw image bytes.
            byte[] content = Base64.decodeBase64(base64ImageData.getBytes("UTF-8"));
            // Dropping the references lets the large base64 text and decoded bytes be collected
            // while the image is processed further.
            base64ImageData = null;
            // only accept images less than 400x400
            BufferedImage bfi = readImageWithinBounds(content, 400, 400);
            content = null;
            
            // A null image means the bytes were not a readable image or were too large, and it
            // falls through to the log below.
            if ((bfi != null) && (bfi.getWidth() < 400) && (bfi.getHeight() < 400))
            {
                ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
                // ImageIO chooses its reader from the content, so any format it reads is
                // re-encoded as PNG here. The size limit then applies to these re-encoded bytes,
                // not to the upload.
                ImageIO.write(bfi, "png", outBytes);

                // only accept images of roughly less than 570k
                if (outBytes.size() < 584064)
                {
                    imageSizeValid = true;
                    byte[] compressedBytes = com.norbevia.mobile.common.CompressionHelper.compress(outBytes.toByteArray());
                    outBytes = null;
                    
                    // what is the hash?
                    String hash = DigestUtils.md5Hex(compressedBytes);
                    
                    // does the hash exist for the render?
                    if (!m_mobileDatabase.hasResource(renderId, "_meta/thumb_s_0", hash))
                    {
                        // okay now we have an image less than max size and it
                        // does not yet exist, so update the database.
                        int format = 6;
                        String usage = params.get("usage");
                        
                        // update the render table to reflect we have a thumb
                        RenderRow render = new RenderRow();
                        render.setField(RenderRow.RenderField.RENDERID, renderId);
                        
                        // A usage of "dashboard" (case ignored) selects format 14 and the
                        // large-thumb flag. Any other or missing usage keeps format 6 and the
                        // small-thumb flag.
                        if ("dashboard".equalsIgnoreCase(usage))
                        {
                            format = 14;
                            render.setField(RenderRow.RenderField.LARGE_THUMB, "true");
                        }
                        else
                        {
                            render.setField(RenderRow.RenderField.SMALL_THUMB, "true");
                        }
                        
                        // The resource is inserted before the render row is updated, so the thumb
                        // flag is set only after its data is stored.
                        m_mobileDatabase.insertResource(renderId, "_meta/thumb_s_0", hash, compressedBytes, format, -1, -1);
                        m_mobileDatabase.updateRenderRow(render);
                    }
                }

            }
            
            if (!imageSizeValid)
            {
                VM.log(getClass(), 2, "Attempt to upload an image thumb that exceeds size limitations");
            }
        }
        return buildResponse("<res>1</res>", request.getFormat());
    }
    
    /**
     * Takes the first ImageIO reader that accepts the bytes and reads the width and height of
     * image 0 from its header. Pixels are decoded only when both are below the bounds. It returns
     * null when no reader matches or the image is too big, so a 400 by 10 image returns null
     * because 400 is not below 400. The reader and stream are released in finally blocks even when
     * reading throws.
     */
    private static BufferedImage readImageWithinBounds(byte[] content, int maxWidth, int maxHeight) throws IOException
    {
        ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(content));
        if (iis == null)
        {
            return null;
        }
        try
        {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
            {
                return null;
            }
            ImageReader reader = readers.next();
            try
            {
                // The input is set to seek forward only and to ignore metadata, which the single
                // read of image 0 does not need.
                reader.setInput(iis, true, true);
                if (reader.getWidth(0) >= maxWidth || reader.getHeight(0) >= maxHeight)
                {
                    return null;
                }
                return reader.read(0);
            }
            finally
            {
                reader.dispose();
            }
        }
        finally
        {
            iis.close();
        }
    }
    
}
