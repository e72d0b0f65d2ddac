/*
 * Copies each image attached to a multipart report response into a new temporary .png path in a
 * persistence store, and keeps the paths in attachment order. writeImagesToStorage must run before
 * getPaths; until then getPaths returns null. A null stream yields an empty array rather than
 * null.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageStorerImpl {
	protected final Class<ImageStorerImpl> CLASS = ImageStorerImpl.class;

	/**
	 * Filled by writeImagesToStorage; index i holds the stored path of the image whose content ID
	 * ends in i+1.
	 */
	private String[] paths;

	private String writeImageToStorage(IPersistenceStore store, IMultiPartStreamProvider multiPartStream, int imageIndex) throws IOException {
		// Content IDs of the attached images are numbered starting at 1
		String contentID = "cid:attach_" + (imageIndex + 1);//$NON-NLS-1$

		InputStream imageStream = multiPartStream.getImageStream(contentID);
		String imagePath = store.createTempPath("mob", ".png", "", true);//$NON-NLS-1$//$NON-NLS-2$
		OutputStream imageOutput = store.create(imagePath, true);

		ReportCompiler.copyContent(imageStream, imageOutput);
		imageOutput.close();
		imageStream.close();

		return imagePath;
	}

	public void writeImagesToStorage(IPersistenceStore store, IMultiPartStreamProvider multiPartStream) throws IOException {
		if (null == multiPartStream) {
			paths = new String[0];
		} else {
			int imageCount = multiPartStream.getImageCount();
			// Sized to the reported image count, so a count of 0 gives an empty array and the loop
			// is skipped.
			paths = new String[imageCount];

			for (int i = 0; i < imageCount; i++) {
				paths[i] = writeImageToStorage(store, multiPartStream, i);
			}
		}
	}

	public String[] getPaths() {
		return paths;
	}
}
