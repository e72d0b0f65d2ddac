/*
 * Renders report page previews, thumbnails and zoom images through a configurable painter and
 * stores the results in a temporary persistence store. The constructor chooses and initializes the
 * painter, opens a render over a reader, and builds a ReportPrecacher that the later methods hand
 * image generation to. Several request methods first store the caller's cookies in a field that
 * the painter reads back through the host callbacks. Each request method then derives a cache name
 * and either returns an existing entry or builds one. loadZoomImageDocument also splits a cached
 * node image into square tiles and writes an XHTML index that links each tile.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMServerHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.ReportPrecacher;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.standardedition.ISEPainterHost;
import com.norbevia.mobile.standardedition.SEAwtPainter;
import com.norbevia.mobile.standardedition.SEPainter;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMRender;
import com.norbevia.mobile.vm.VMScene;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Serves as the painter's host, answering cookie and font queries from its own fields and
 * configuration.
 */
public class SCReportPreviewer implements ISEPainterHost
{
	private static Class CLASS = SCReportPreviewer.class;
	/**
	 * Prefix of every name returned by the generateFilename overloads, and the subdirectory handed
	 * to the zoom image Cache; the thumbnail file name is built without it.
	 */
	private static String CACHE_SUBDIR = "cache/";
	/**
	 * Fixed at construction and embedded in every generated cache name and tile link;
	 * generateThumbnail and buildImageTiles take their own renderID parameter.
	 */
	private int renderID;
	private SEPainter painter;
	/**
	 * Cookies from the most recent cookie-setting request, shared with the painter through
	 * onPainterGetCamCookies, so they must be set before any painting for that request.
	 */
	private Hashtable camCookies;
	private IConfiguration configuration;
	private final IC8Configuration c8Configuration;
	private final IPersistenceStore tmpStore;
	private ReportPrecacher reportPrecacher;
	// For thumbnail cropping.
	private static final int THUMBNAIL_RATIO_THRESHOLD = 10;

	/**
	 * Creates a new report previewer.
	 * 
	 * @throws CMException
	 */
	public SCReportPreviewer(IVMReader reader, int renderID, int pageIndex, IMobileDatabase database, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration,
			IPersistenceStore tmpStore) throws CMException
	{
		this.renderID = renderID;
		this.tmpStore = tmpStore;
		this.configuration = configuration;
		this.c8Configuration = c8Configuration;

		Class painterClass;
		try
		{
			// The class name comes from PREVIEW_PAINTER; if it cannot be loaded, the failure is
			// logged and SEAwtPainter is used instead.
			painterClass = Class.forName(this.configuration.getString("PREVIEW_PAINTER", "com.norbevia.mobile.standardedition.SEAwtPainter"));
		}
		catch (Exception ex)
		{
			VM.log(CLASS, 2,"failed to find painter class: " + this.configuration.getString("PREVIEW_PAINTER", "com.norbevia.mobile.standardedition.SEAwtPainter"), ex);
			painterClass = SEAwtPainter.class;
		}

		try
		{
			// newInstance needs a public no-argument constructor; any failure here builds an
			// SEAwtPainter directly with the input stream factory.
			painter = (SEPainter) painterClass.newInstance();
		}
		catch (Exception ex)
		{
			// Fall back to the AWT painter
			painter = new SEAwtPainter(inFact,false);
		}
		// Registers this object as host and sets the page size from PREVIEW_PAGE_WIDTH and
		// PREVIEW_PAGE_HEIGHT, both defaulting to 320.
		painter.initialize(this, this.configuration.getInt("PREVIEW_PAGE_WIDTH", 320), this.configuration.getInt("PREVIEW_PAGE_HEIGHT", 320), 0,
				0);

		// With no reader supplied, an SCReader over the database for this render and page is used.
		if (reader == null)
		{
			reader = new SCReader(database, renderID, pageIndex);
		}

		VMRender render;
		render = new VMRender();
		render.openRender(renderID, reader);

		// create a cache for zoom images
		Cache cache = new Cache(tmpStore, CACHE_SUBDIR);

		// The precacher receives the same page size and painter as above, so the images it
		// produces match the painter setup.
		reportPrecacher = new ReportPrecacher(render, this.configuration.getInt("PREVIEW_PAGE_WIDTH", 320), this.configuration.getInt("PREVIEW_PAGE_HEIGHT",
				320), painter, cache);
	}

	/**
	 * Releases the painter, which the precacher also uses, so no other method should be called
	 * afterwards.
	 */
	public void dispose()
	{
		painter.dispose();
	}

	/**
	 * Generates a page or scene image, then crops its centre to targetWidth by targetHeight and
	 * returns the encoded bytes. Any exception is logged and turns into a null return.
	 */
	public byte[] generateThumbnail(Hashtable cookies, int renderID, int pageIndex, String scenePath, int targetHeight, int targetWidth, int targetImage) 
									throws CMException
	{
		camCookies = cookies;
		String fileName = CMServerHelper.buildZoomImageCacheFilename(renderID, pageIndex, scenePath, "", targetWidth, targetImage);
		try
		{
			byte[] origImage = reportPrecacher.generateThumbnail(fileName, pageIndex, scenePath, targetWidth, targetImage, null, null, 0, 1, ITaskMonitor.NULL);
			
			IVMImage zoomImage = painter.createImage(1, origImage);
			int width = zoomImage.onImageGetSize().x;
			int height = zoomImage.onImageGetSize().y;
			// Integer ratio of the longer side to the shorter one, truncated: 650 by 40 gives 16.
			// A zero side throws ArithmeticException, which the catch below turns into null.
			int ratio =  width >= height ? width/height : height/width;
			// These are the target size of the cropped image.
			int resultWidth = targetWidth;
			int resultHeight = targetHeight;
			
			if (painter instanceof SEPainter)
			{
				// Very wide, flat images are regenerated at a higher magnification before cropping.
				if (ratio > THUMBNAIL_RATIO_THRESHOLD && width >= height && height < targetHeight/THUMBNAIL_RATIO_THRESHOLD)
				{
					// Scales the requested width by ratio/threshold, e.g. ratio 25 with
					// targetWidth 200 gives round(2.5*200) = 500. The cache file name is rebuilt
					// from the new width for the regenerated image.
					targetWidth = (int) Math.round((((double) ratio)/THUMBNAIL_RATIO_THRESHOLD)*targetWidth);
					fileName = CMServerHelper.buildZoomImageCacheFilename(renderID, pageIndex, scenePath, "", targetWidth, targetImage);
					// Redo the zoom image generation at the new magnification
					origImage = reportPrecacher.generateThumbnail(fileName, pageIndex, scenePath, targetWidth, targetImage, null, null, 0, 1, ITaskMonitor.NULL);
				}
				
				// Create an painter that loads the image in it and try to crop the middle of it.
				SEPainter cropPainter = (SEPainter)painter.createImagePainter(resultWidth, resultHeight);
				// The crop uses the size requested originally, not the enlarged width, so the
				// output always has the requested dimensions.
				cropPainter.cropImage(1, origImage, resultWidth, resultHeight);
				IVMImage croppedImage = cropPainter.releaseImage();
				
				// The cropped image is encoded into memory; the buffer's initial 1000 bytes grow
				// as needed.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);  
				croppedImage.onImageSaveEncodedImage(1, baos);
				baos.flush();  
				byte[] resultImageAsRawBytes = baos.toByteArray();
				baos.close(); 
				
				// Logs the measured size of the first generated image, not the size of any
				// regenerated one.
				VM.log(CLASS, 1, "The thumbnail for render " + renderID + " is cropped from (" + width + "," + height + ") to (" + resultWidth + "," + resultHeight + ")");
				return resultImageAsRawBytes;
			}
			else
			{
				return origImage;
			}

		}
		catch (Exception e)
		{
			VM.log(CLASS, 3, "Failed to generate thumbnail. ", e);
		}

		return null;
	}

	/**
	 * Stores the cookies and precaches every zoom image of the page at the given width, always
	 * passing direction 1.
	 */
	public String precacheZoomImages(Hashtable cookies, int renderID, int pageIndex, String scenePath, int targetWidth, int targetImage) throws CMException
	{
		camCookies = cookies;
		return reportPrecacher.precacheZoomImagesByPageSize(pageIndex, scenePath, targetWidth, targetImage, null, null, 0, 1, ITaskMonitor.NULL);
	}

	/**
	 * Only looks up an existing tile in the store and never builds one, returning null when the
	 * tile is absent.
	 */
	public String loadZoomImage(SCUserSession session, int pageIndex, String scenePath, String nodePath, int targetWidth, int targetImage, int x, int y, int tileSize) throws CMException
	{
		String cacheFile = generateFilename(pageIndex, scenePath, nodePath, targetWidth, targetImage, x, y, tileSize);

		if (tmpStore.exists(cacheFile))
		{
			return cacheFile;
		}
		return null;
	}

	/**
	 * Returns the tile index document, building it if needed: page precache, then the node image
	 * if still missing, then tiling. On failure the partial index is removed before the error
	 * propagates, with an IOException wrapped as CMException 1000.
	 */
	public String loadZoomImageDocument(Hashtable cookies, int pageIndex, String scenePath, String nodePath, int targetWidth, int targetImage, int tileSize, boolean includeGateway) throws CMException
	{
		VM.log(CLASS, 0, "renderID: " + renderID + " pageIndex: " + pageIndex + " scenePath: " + scenePath + " nodePath: " + nodePath + " targetImage: " + targetImage + " tileSize: " + tileSize);

		// The index name uses image type 3 plus the tile size, so it never collides with the node
		// image name built just below.
		String cacheFile = generateFilename(pageIndex, scenePath, nodePath, targetWidth, 3, tileSize);

		String cacheImageFile = generateFilename(pageIndex, scenePath, nodePath, targetWidth, targetImage);

		try
		{
			if (tmpStore.exists(cacheFile))
			{
				VM.log(CLASS, 0, "found cached version: " + cacheFile);
				return cacheFile;
			}

			VM.log(CLASS, 0, "building cached version: " + cacheFile);

			precacheZoomImages(cookies, renderID, pageIndex, scenePath, targetWidth, targetImage);

			// A missing node image after page precaching means the node is rendered on its own; if
			// that fails, null is returned without throwing.
			if (tmpStore.get(cacheImageFile) == null)
			{
				if ( ! reportPrecacher.precacheNode(nodePath, pageIndex, scenePath, targetWidth, targetImage, null, null, 0, 1, ITaskMonitor.NULL) )
				{
					VM.log(CLASS, 3,"error building cached image for node: " + nodePath);
					return null;
				}
			}

			buildImageTiles(cacheFile, renderID, pageIndex, scenePath, nodePath, targetWidth, targetImage, cacheImageFile, tileSize, includeGateway);

			VM.log(CLASS, 0, "finished building cached version: " + cacheFile);
		}
		catch (CMException ex)
		{
			VM.log(CLASS, 3,"failed to build cache file", ex);

			// Removing the index entry keeps a half-written document from being returned as cached
			// on the next call.
			try
			{
				tmpStore.remove(cacheFile);
			}
			catch (IOException ioe)
			{
				VM.log(CLASS, 0, ioe);
			}

			throw ex;
		}
		catch (IOException ex)
		{
			VM.log(CLASS, 3,"failed to build cache file", ex);

			try
			{
				tmpStore.remove(cacheFile);
			}
			catch (IOException ioe)
			{
				VM.log(CLASS, 0, ioe);
			}

			throw new CMException(1000, ex);
		}

		return cacheFile;
	}

	public String loadZoomImage(Hashtable cookies, int pageIndex, String scenePath, String nodePath, int targetWidth, int targetImage, int direction) throws CMException
	{
		camCookies = cookies;
		// Stores the cookies first so the painter sees them during any rendering the delegate
		// triggers.
		return loadZoomImage(pageIndex, scenePath, nodePath, targetWidth, targetImage, direction);
	}

	public String loadZoomImage(int pageIndex, String scenePath, String nodePath, int targetSize, int targetImage, int direction) throws CMException
	{
		// Direction 1 gives the plain name and any other direction gives an "h_" prefixed one, so
		// both variants of a node can be cached side by side.
		String cacheFile = generateFilename(pageIndex, scenePath, direction, nodePath, targetSize, targetImage);

		if (tmpStore.exists(cacheFile))
			return cacheFile;

		reportPrecacher.precacheZoomImagesByPageSize(pageIndex, scenePath, targetSize, targetImage, null, null, 0, direction, ITaskMonitor.NULL);

		// Page precaching may already have written this node's image, so the store is checked
		// again before rendering the node alone.
		if (tmpStore.exists(cacheFile))
			return cacheFile;

		try
		{
			// The scene from the precache call just made is searched for the node path.
			VMScene scene = reportPrecacher.getLastScene();
			Node node = scene.getRootNode().findNodeFromNodePath(nodePath, 0);

			if (node == null)
			{
				String details = "node not found: " + nodePath;
				throw new CMException(1131, new String[] { nodePath }, details);
			}
			if (direction != 1)
			{
				// For directions other than 1 the size becomes the node's page width, but the
				// cache name keeps the requested size, so later calls with the same arguments find
				// the file.
				targetSize = node.getPageWidth(targetSize);
			}
			cacheZoomImage(node, targetSize, targetImage, cacheFile);

			return cacheFile;
		}
		catch (CMException ex)
		{
			VM.log(CLASS, 3,"failed to build cache file", ex);
			try
			{
				tmpStore.remove(cacheFile);
			}
			catch (IOException ioe)
			{
				VM.log(CLASS, 0, ioe);
			}

			throw ex;
		}
	}

	/**
	 * A null cacheFile makes this a no-op. Otherwise it asks the node for its zoom image, throws
	 * 1132 if none is available, and writes the encoded image to the store.
	 */
	public void cacheZoomImage(Node node, int targetWidth, int imageType, String cacheFile) throws CMException
	{
		if (cacheFile == null)
			return;

		IVMImage image = node.buildZoomImageIfNecessary(painter, targetWidth);

		if (image == null)
		{
			String details = "image not available for node " + node.getNodePath();
			VM.log(CLASS, 3,details);
			throw new CMException(1132, new String[] { node.getNodePath() }, details);
		}

		OutputStream out;
		try
		{
			out = tmpStore.create(cacheFile, true);
			image.onImageSaveEncodedImage(imageType, out);
			out.flush();
			out.close();
		}
		catch (Exception ex)
		{
			// After a failed write the partial entry is removed before CMException 1133 is thrown,
			// so no truncated image stays cached.
			try
			{
				tmpStore.remove(cacheFile);
			}
			catch (IOException ioe)
			{
				VM.log(CLASS, 0, "Couldn't remove cache object: " + cacheFile);
			}
			String details = "failed to save zoom image";
			throw new CMException(1133, details, ex);
		}
	}

	// ISEPainterHost implementation

	@Override
	public Hashtable onPainterGetCamCookies(IVMPainter painter)
	{
		// Null until a cookie-setting request has run on this instance.
		return camCookies;
	}

	@Override
	public String onPainterGetFontName(IVMPainter painter, int flags)
	{
		// The font name comes only from PREVIEW_FONT, defaulting to SansSerif, whatever flags are
		// passed.
		return configuration.getString("PREVIEW_FONT", "SansSerif");
	}

	@Override
	public int onPainterGetFontSize(IVMPainter painter, int flags)
	{
		// The size comes from PREVIEW_FONT_SIZE, defaulting to 12, regardless of flags.
		return configuration.getInt("PREVIEW_FONT_SIZE", 12);
	}

	// Private

	private String generateFilename(int pageIndex, String scenePath, String nodePath, int targetWidth, int targetImage) throws CMException
	{
		return CACHE_SUBDIR + CMServerHelper.buildZoomImageCacheFilename(renderID, pageIndex, scenePath, nodePath, targetWidth, targetImage);
	}

	private String generateFilename(int pageIndex, String scenePath, int direction, String nodePath, int targetWidth, int targetImage) throws CMException
	{
		// For example, direction 2 produces "cache/h_" followed by the helper's name.
		return CACHE_SUBDIR + (direction == 1 ? "" : "h_") + CMServerHelper.buildZoomImageCacheFilename(renderID, pageIndex, scenePath, nodePath, targetWidth, targetImage);
	}

	private String generateFilename(int pageIndex, String scenePath, String nodePath, int targetWidth, int targetImage, int tileSize) throws CMException
	{
		// Name of a tile index document, distinguished from the node image by the tile size.
		return CACHE_SUBDIR + CMServerHelper.buildZoomImageCacheFilename(renderID, pageIndex, scenePath, nodePath, targetWidth, targetImage, tileSize);
	}

	private String generateFilename(int pageIndex, String scenePath, String nodePath, int targetWidth, int targetImage, int x, int y, int tileSize) throws CMException
	{
		// Name of a single tile, keyed by its column x, row y and tile size.
		return CACHE_SUBDIR + CMServerHelper.buildZoomImageCacheFilename(renderID, pageIndex, scenePath, nodePath, targetWidth, targetImage, x, y, tileSize);
	}

	private String buildLink(int pageIndex, String scenePath, String nodePath, int targetWidth, int tileX, int tileY, int tileSize, boolean includeGateway)
	{
		// Separators are written as &amp; because the link is placed inside an XHTML src
		// attribute. Scene and node paths are URL-encoded, and the image type is not part of the
		// link.
		String baseUrl = "?b_action=mobileService&amp;" + CMUrlConstants.PARAM_OPERATION[0] + "=" + CMUrlConstants.SERVLET_DOWNLOAD_ZOOM + "&amp;"
				+ CMUrlConstants.PARAM_RESOURCE[0] + "=/render/" + renderID + "&amp;" + CMUrlConstants.PARAM_PAGE_INDEX[0] + "=" + pageIndex + "&amp;" + CMUrlConstants.PARAM_SCENE_PATH[0] + "="
				+ CMUrlHelper.encodeUrl(scenePath) + "&amp;" + CMUrlConstants.PARAM_NODE_PATH[0] + "=" + CMUrlHelper.encodeUrl(nodePath) + "&amp;" + CMUrlConstants.PARAM_TARGET_WIDTH[0] + "="
				+ targetWidth + "&amp;" + CMUrlConstants.PARAM_TILE_X[0] + "=" + tileX + "&amp;" + CMUrlConstants.PARAM_TILE_Y[0] + "=" + tileY + "&amp;" + CMUrlConstants.PARAM_TILE_SIZE[0] + "="
				+ tileSize;

		// With includeGateway the gateway URL is prepended, making the link absolute; otherwise it
		// stays a relative query string.
		if (includeGateway)
		{
			return c8Configuration.getC8GatewayUrl() + baseUrl;
		}
		else
		{
			return baseUrl;
		}
	}

	/**
	 * Reads the node image from cacheFile, cuts it into tileSize squares, stores each tile, and
	 * writes htmOut as an XHTML page with one img element per tile, row by row. A missing source
	 * image raises FileNotFoundException.
	 */
	private void buildImageTiles(String htmOut, int renderID, int pageIndex, String scenePath, String nodePath, int targetWidth, int imageType, String cacheFile, int tileSize, boolean includeGateway) throws IOException, FileNotFoundException
	{
		VM.log(CLASS, 0, "building image tiles for cacheFile " + cacheFile);

		// Type 2 gives jpg tiles and every other type gives png.
		String type = imageType == 2 ? "jpg" : "png";

		InputStream in = tmpStore.get(cacheFile);

		if (in == null)
		{
			String details = "failed to find file: " + cacheFile;
			throw new FileNotFoundException(details);
		}

		ImageTiler tiler = new ImageTiler(in, type, tileSize, tileSize);

		// Assumes a three-letter extension: "cache/abc.png" becomes "cache/abc", and its tiles
		// become names such as "cache/abc_1_0_256.png".
		String baseName = cacheFile.substring(0, cacheFile.length() - 4); // strip extension

		PrintWriter xmlOut = new PrintWriter(tmpStore.create(htmOut, true));
		
		xmlOut.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlOut.println("<!DOCTYPE html\n\tPUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n\t\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		xmlOut.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">");
		xmlOut.println("<head>" + "<meta name=\"type\" content=\"tiles\"/>" + "</head>" + "<body>");

		for (int y = 0; y < tiler.getNumRows(); y++)
		{
			for (int x = 0; x < tiler.getNumColumns(); x++)
			{
				// A tile that fails is logged and left out of the index, while the rest of the row
				// is still written.
				try
				{
					BufferedImage bi = tiler.get(x, y);

					OutputStream fout = tmpStore.create(baseName + "_" + x + "_" + y + "_" + tileSize + "." + type, true);

					ImageIO.write(bi, type, fout);
					fout.close();

					xmlOut.print("<img x=\"" + x + "\" y=\"" + y + "\" width=\"" + bi.getWidth() + "\" height=\"" + bi.getHeight() + "\" src=\"" + buildLink(pageIndex, scenePath, nodePath, targetWidth, x, y, tileSize, includeGateway) + "\"/>");
				}
				catch (IOException ioe)
				{
					VM.log(this.getClass(), 3, "Can't load tile for (" + x + ", " + y + ") - path: " + cacheFile + " img src: "
										+ buildLink(pageIndex, scenePath, nodePath, targetWidth, x, y, tileSize, includeGateway), ioe);
				}
			}

			// Each row of tiles ends with a line break, so the page lays the tiles out in the same
			// grid as the image.
			xmlOut.println("<br/>");
		}

		xmlOut.println("</body></html>");

		// Flushing and closing commit the index document to the store; until then it may be
		// incomplete.
		xmlOut.flush();
		xmlOut.close();
	}
}
