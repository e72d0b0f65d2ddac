/*
 * Runs iRevenueReport and reads zoomed images of its first page through downloadZoom, at the
 * default width and at a set width, then reads a tile document and one tile it links to.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * J22: zoomed images and their tiles, drawn from the page database by the VM renderer.
 */
class DownloadZoomHandlerTest
{
    /**
     * ImageIO.read decodes the reply bytes into an image and returns null if no reader knows their
     * format.
     */
    private static BufferedImage image(String query) throws Exception
    {
        return ImageIO.read(new ByteArrayInputStream(ReportRunClient.bytes(query)));
    }

    @Test
    void pageIsZoomedToTheRequestedWidth() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        BufferedImage narrow = image("?mob_op=downloadZoom&platform=ANDROID&mob_ip=0&mob_ir=" + renderId);
        BufferedImage wide = image("?mob_op=downloadZoom&platform=ANDROID&mob_ip=0&mob_tw=300&mob_ir=" + renderId);
        // The default zoom is 100 wide, so mob_tw=300 must give more than 200.
        assertEquals(100, narrow.getWidth());
        assertTrue(wide.getWidth() > 2 * narrow.getWidth(), wide.getWidth() + " wide");
    }

    @Test
    void tileDocumentLinksTilesThatAreServed() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        // mob_ts sets the tile side to 64; the document links each tile by mob_tx and mob_ty, with
        // the ampersands escaped as &amp;.
        String tiles = ReportRunClient.get("?mob_op=downloadZoom&platform=ANDROID&mob_ip=0&mob_tw=200&mob_ts=64&mob_ir=" + renderId);
        assertTrue(tiles.contains("<meta name=\"type\" content=\"tiles\"/>")
                && tiles.contains("mob_op=downloadZoom&amp;mob_res=/render/" + renderId + "&amp;mob_ip=0") && tiles.contains("&amp;mob_tx=1&amp;mob_ty=0&amp;mob_ts=64"), tiles);

        // Tile 1,0 is asked for through the /render/ path form instead of mob_ir, and comes back
        // as a full 64 by 64 square.
        BufferedImage tile = image("?mob_op=downloadZoom&platform=ANDROID&mob_ip=0&mob_tw=200&mob_ts=64&mob_tx=1&mob_ty=0&mob_res=/render/" + renderId);
        assertEquals(64, tile.getWidth());
        assertEquals(64, tile.getHeight());
    }
}
