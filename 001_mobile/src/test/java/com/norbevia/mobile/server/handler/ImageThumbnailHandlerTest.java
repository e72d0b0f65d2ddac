/*
 * Uploads a blank PNG of a chosen size as a data URL for a render, then reads the inbox listing to
 * see whether the render gained a thumbnail. The 120 x 90 and the 400 x 90 upload both get the res
 * 1 reply, so only the hasThumb flag shows whether the image was kept. A render id outside the
 * user's inbox gets error code 1165.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * J32: a client uploads the thumbnail it drew of a render (dataUrl, a PNG data URL); images
 * under 400 x 400 pixels become the render's small thumbnail, larger ones are dropped. The reply
 * is the same either way.
 */
class ImageThumbnailHandlerTest
{
    private static String upload(int renderId, int width, int height) throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Only the size matters, so the image keeps its default pixels.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        // The PNG bytes go Base64-encoded after the data:image/png;base64, prefix, and mob_op
        // names the handler itself.
        String form = InboxClient.form("mob_op", "ImageThumbnailHandler", "mob_nac", "1", "mob_ri", Integer.toString(renderId),
                "dataUrl", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        return new String(ReportRunClient.read(ReportRunClient.send("alice", "alice1", "", form).getInputStream()), StandardCharsets.UTF_8);
    }

    private static boolean hasThumb(int renderId) throws Exception
    {
        // [^>]* keeps the match inside this render's tag, so hasThumb must belong to this render
        // id.
        return ReportRunClient.get("/user/home?platform=ANDROID&mob_nac=1").matches("(?s).*<render id=\"" + renderId + "\"[^>]* hasThumb=\"true\".*");
    }

    @Test
    void smallImageBecomesTheRendersThumbnail() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iOrdersQuery", "ANDROID");
        assertTrue(upload(renderId, 120, 90).contains("<res>1</res>"));
        assertTrue(hasThumb(renderId));
    }

    @Test
    void imageOf400PixelsIsDropped() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iOrdersQuery", "ANDROID");
        // A width of exactly 400 is dropped even though the height is 90, so a side of 400 already
        // counts as too large.
        assertTrue(upload(renderId, 400, 90).contains("<res>1</res>"));
        assertTrue(!hasThumb(renderId));
    }

    @Test
    void renderOutsideTheInboxIsRefused() throws Exception
    {
        assertTrue(upload(987654, 10, 10).contains("<code>1165</code>"));
    }
}
