/*
 * Renders report page thumbnails with a report previewer and stores the images through two
 * writers. Each public method builds a fresh Generator that holds the render row, cookies, writers
 * and configuration for that call only, and then delegates to it. generateThumbs does nothing
 * unless ThumbnailDefinition.largeThumb is set. When it is, it fetches the large thumbnail, which
 * createThumbDash also writes to the database writer, and then writes the same image to the
 * in-memory writer under a generated resource path. It also derives a 100x100 PNG copy in format 6
 * and writes that to both writers. createThumbDash turns any failure into CMException 1165, while
 * generateThumbs only logs a CMException and returns.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.core.SCReportPreviewer;
import com.norbevia.mobile.server.runner.ThumbnailDefinition;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMMemDatabase;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class ThumbnailGeneratorImpl implements ThumbnailGenerator {
    /**
     * Per-call context object; nothing in it is reused between the outer class's method calls.
     */
    private static class Generator {
        private static final Class<Generator> CLASS = Generator.class;
        private final IRenderRow renderRow;
        /**
         * Passed unchanged to the previewer on every thumbnail request.
         */
        private Hashtable<String, String> cookies;
        private final IVMWriter dbWriter;
        private final IMobileDatabase database;
        private final IInputStreamFactory inFact;
        private final IConfiguration configuration;
        private final IC8Configuration c8Configuration;
        private final IPersistenceStore tmpStore;

        public Generator(IRenderRow renderRow, Hashtable<String, String> cookies, IVMWriter dbWriter, IMobileDatabase database, IInputStreamFactory inFact,
                IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore) {
            this.renderRow = renderRow;
            this.cookies = cookies;
            this.dbWriter = dbWriter;
            this.database = database;
            this.inFact = inFact;
            this.configuration = configuration;
            this.c8Configuration = c8Configuration;
            this.tmpStore = tmpStore;
        }

        /**
         * Decodes the image with ImageIO and fills a zero dimension from the other so the aspect
         * ratio is kept, using integer division. For example, width 200 and height 0 on a 400x300
         * source gives height (200*300)/400 = 150. When both dimensions are given, as with
         * 100x100, the image is stretched to exactly that size. The result is always an ARGB PNG.
         */
        public byte[] scale(byte[] fileData, int width, int height) {
            ByteArrayInputStream in = new ByteArrayInputStream(fileData);
            try {
                BufferedImage img = ImageIO.read(in);
                if (height == 0) {
                    height = (width * img.getHeight()) / img.getWidth();
                }
                if (width == 0) {
                    width = (height * img.getWidth()) / img.getHeight();
                }
                Image scaledImage = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
                BufferedImage imageBuff = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                // Pixels that the scaled image does not cover stay fully transparent.
                imageBuff.getGraphics().drawImage(scaledImage, 0, 0, new Color(0, 0, 0, 0),
                        null);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ImageIO.write(imageBuff, "png", buffer);
                return buffer.toByteArray();
            }
            catch (IOException e) {
                // The IOException is rethrown unchecked, so it passes through generateThumbs,
                // which only catches CMException.
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        /**
         * Asks the previewer for the page image sized imageHeight by imageWidth, with an empty
         * string and 1 as fixed arguments. A non-null image is written to dbWriter with no
         * resource path and an object index of -1. Returns the bytes, or null when the previewer
         * produced none, and wraps any exception, including one from the writer, in CMException
         * 1165.
         */
        public byte[] createThumbDash(int pageIndex, SCReportPreviewer previewer, int blobFormat, int imageHeight, int imageWidth) throws CMException {
            byte[] image = null;
            try {
                image = previewer.generateThumbnail(cookies, this.renderRow.getIntField(
                        RenderRow.RenderField.RENDERID), pageIndex, "", imageHeight, imageWidth, 1);
                if (image != null) {
                    // The writer takes height before width, the same order used for the previewer
                    // call.
                    dbWriter.onWriterWriteBlob(image, null, blobFormat, imageHeight, imageWidth, -1, pageIndex);
                }
                return image;
            }
            catch (Exception e) {
                throw new CMException(1165, "problem generating thumbnail/dashboard image", e);
            }
        }

        /**
         * Produces the large thumbnail and its 100x100 copy for one page and writes them to
         * memWriter and dbWriter.
         */
        public void generateThumbs(int pageIndex, VMMemDatabase memWriter) {
            try {
                SCReportPreviewer previewer = null;
                if (ThumbnailDefinition.largeThumb != null) {
                    if (previewer == null) {
                        previewer = new SCReportPreviewer(memWriter, this.renderRow.getIntField(RenderRow.RenderField.RENDERID), pageIndex, database, inFact, configuration, c8Configuration,
                                tmpStore);
                    }
                    byte[] thumbImage = createThumbDash(pageIndex, previewer, ThumbnailDefinition.largeThumb.getResourceFormat(), ThumbnailDefinition.largeThumb
                            .getHeight(), ThumbnailDefinition.largeThumb.getWidth());
                    if (thumbImage != null) {
                        // The page index is included in the path only when the definition asks for
                        // it; otherwise -1 is passed, so every page maps to the same page-less
                        // path.
                        String resourcePath = ReportCompiler.generateResourcePath(c8Configuration.getC8GatewayUrl(), this.renderRow.getIntField(RenderRow.RenderField.RENDERID), -1,
                                ThumbnailDefinition.largeThumb.getResourceFormat(), ThumbnailDefinition.largeThumb.usePageIndex() ? pageIndex : -1);
                        if (VM.wouldLog(CLASS, 0)) {
                            VM.log(CLASS, 0, "generated thumbnail resource: " + resourcePath);
                        }
                        // The in-memory writer gets the same image already stored by
                        // createThumbDash, this time with its resource path and the definition's
                        // page-index rule.
                        memWriter.onWriterWriteBlob(thumbImage, resourcePath, ThumbnailDefinition.largeThumb.getResourceFormat(), ThumbnailDefinition.largeThumb.getHeight(),
                                ThumbnailDefinition.largeThumb.getWidth(), -1, ThumbnailDefinition.largeThumb.usePageIndex() ? pageIndex : -1);
                    }
                    // the 100x100 copy can only be made from an existing thumbnail
                    if (thumbImage != null) {
                        // The fixed 100x100 size ignores the source's aspect ratio.
                        byte[] scaledImage = scale(thumbImage, 100, 100);
                        String resourcePathToScale = ReportCompiler.generateResourcePath(c8Configuration.getC8GatewayUrl(), this.renderRow.getIntField(RenderRow.RenderField.RENDERID),
                                -1, 6, pageIndex);
                        // The small copy always uses format 6 and the real page index, whatever
                        // the large definition's usePageIndex says.
                        dbWriter.onWriterWriteBlob(scaledImage, null, 6, 100, 100, -1, pageIndex);
                        memWriter.onWriterWriteBlob(scaledImage, resourcePathToScale, 6, 100, 100, -1, pageIndex);
                    }
                }
            }
            catch (CMException cme) {
                // Logged at level 2 and swallowed, so a failed thumbnail does not stop the
                // caller's page processing.
                VM.log(CLASS, 2, cme.getMessage());
            }
        }
    }

    @Override
    public byte[] createThumbDash(int pageIndex, SCReportPreviewer previewer, int blobFormat, int imageHeight, int imageWidth, IRenderRow renderRow, Hashtable<String, String> cookies, IVMWriter dbWriter, IMobileDatabase database, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore)
            throws CMException {
        // A new Generator is built on each call, so no cookies or writers carry over between
        // calls.
        final Generator generator = new Generator(renderRow, cookies, dbWriter, database, inFact, configuration, c8Configuration, tmpStore);
        return generator.createThumbDash(pageIndex, previewer, blobFormat, imageHeight, imageWidth);
    }

    @Override
    public void generateThumbs(int pageIndex, VMMemDatabase memWriter, IRenderRow renderRow, Hashtable<String, String> cookies, IVMWriter dbWriter, IMobileDatabase database, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore) {
        final Generator generator = new Generator(renderRow, cookies, dbWriter, database, inFact, configuration, c8Configuration, tmpStore);
        generator.generateThumbs(pageIndex, memWriter);
    }
}
