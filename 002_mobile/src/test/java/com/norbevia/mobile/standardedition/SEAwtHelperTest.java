/*
 * Checks that transcodeAndResizeImage decodes an image stream, scales it down to a pixel-area
 * budget, writes the requested format and closes the output stream whether it succeeds or fails.
 */
package com.norbevia.mobile.standardedition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.vm.VM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

class SEAwtHelperTest {

	/** Remembers whether it was closed, as a store that saves on close would need. */
	static class ClosingOutput extends ByteArrayOutputStream {
		/**
		 * Set by close, so a test can see afterwards that the helper closed the stream it was
		 * given.
		 */
		boolean closed;

		@Override
		public void close() throws IOException {
			closed = true;
			super.close();
		}
	}

	@Test
	void shrinksAJpegToTheAreaAndWritesPng() throws Exception {
		// 400x300 is 120000 pixels, and a 30000 budget is a quarter of that. Each side therefore
		// halves with the aspect ratio kept, giving the 200x150 checked below.
		BufferedImage source = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(source, "jpg", jpeg);

		ClosingOutput out = new ClosingOutput();
		assertTrue(SEAwtHelper.transcodeAndResizeImage(new ByteArrayInputStream(jpeg.toByteArray()), out, 30000, VM.IMAGE_PNG));
		assertTrue(out.closed);

		// The format is taken from the reader ImageIO picks for the bytes, so the output must
		// really be PNG and not the JPEG passed through.
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		assertEquals("png", readers.next().getFormatName().toLowerCase());
		BufferedImage result = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(200, result.getWidth());
		assertEquals(150, result.getHeight());
	}

	@Test
	void undecodableInputFailsAndStillClosesTheOutput() {
		ClosingOutput out = new ClosingOutput();
		assertFalse(SEAwtHelper.transcodeAndResizeImage(new ByteArrayInputStream("not an image".getBytes()), out, 0, VM.IMAGE_PNG));
		assertTrue(out.closed);
	}
}
