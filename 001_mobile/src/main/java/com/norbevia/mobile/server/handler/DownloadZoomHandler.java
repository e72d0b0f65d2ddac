/*
 * Answers zoom requests for a render page with one of three outputs: an HTML tile viewer, a whole
 * scaled image, or a single image tile. handleRequest reads its parameters, settles the target
 * width and fit direction, may take the render ID from the resource path, and validates the ID and
 * page index. It then has ReportRenderer get the page as "db" before producing any output. The
 * output depends on x, y and tileSize: a positive tile size with x or y missing gives HTML, x or y
 * missing otherwise gives the image, and both x and y present give a tile.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ReportRenderer;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportPreviewer;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.StringUtil;
import com.norbevia.mobile.vm.VM;

import java.util.Map;

public class DownloadZoomHandler implements IHandler {

	private final ReportRenderer reportRenderer;
	private static final Class CLASS = DownloadZoomHandler.class;

	public DownloadZoomHandler(
			SCConfiguration configuration,
			IMobileDatabase database,
			IInputStreamFactory inputFactory,
			IC8Configuration c8Configuration, 
			IPersistenceStore tempStore) {

		this.reportRenderer = new ReportRenderer(configuration, database, 
				inputFactory, c8Configuration, tempStore);
	}

	@Override
	public String getName() {
		return "get zoom";
	}

	@Override
	public SCResponse handleRequest(SCUserSession authSession, ISCRequest request) throws CMException {
		SCReportPreviewer manager = null;
		try
		{
			int renderID = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
			// Unlike the render ID, the page index defaults to 0, so the missing-page error is
			// raised only for an explicit -1.
			int pageIndex = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, 0);
			String scenePath = request.getStringParameter(CMUrlConstants.PARAM_SCENE_PATH, null);
			String nodePath = request.getStringParameter(CMUrlConstants.PARAM_NODE_PATH, null);
			int targetWidth = request.getIntParameter(CMUrlConstants.PARAM_TARGET_WIDTH, -1);
			int imageType = request.getImageTypeParameter(
					CMUrlConstants.PARAM_IMAGE_TYPE, 1);
			// Example: x=-1, y=-1 and tileSize=256 return HTML; the same with tileSize -1 returns
			// the whole image; x=2, y=3 return a tile whatever the tile size is.
			int x = request.getIntParameter(CMUrlConstants.PARAM_TILE_X, -1);
			int y = request.getIntParameter(CMUrlConstants.PARAM_TILE_Y, -1);
			int tileSize = request.getIntParameter(CMUrlConstants.PARAM_TILE_SIZE, -1);
			int width = request.getIntParameter(new String[] {"width"}, -1);
			int height = request.getIntParameter(new String[] {"height"}, -1);
			String resourcePath = request.getStringParameter(CMUrlConstants.PARAM_RESOURCE, null);

			/**
			 * if targetWidth is supplied it is used as is, fitting to width.
			 *
			 * otherwise it is derived from width or height: if width is supplied
			 * the image is fit to width, else if height is supplied the image is
			 * fit to height. if neither is supplied a width of 100 is used.
			 */

			int direction = 1;
			// direction is passed only to the whole-image output; the HTML and tile outputs take
			// targetWidth alone.
			if(targetWidth == -1) {
				if(width != -1) {
					direction = 1;
					targetWidth = width;
				}else if(height != -1) {
					direction = -1;
					targetWidth = height;
				}else{
					direction = 1;
					targetWidth = 100;
				}
			}

			// includeGateway is true unless the resource path carries an "fmt" argument, and only
			// the HTML output uses it.
			String path[] = StringUtil.getPath(resourcePath);
			Map args = StringUtil.getArgs(resourcePath);
			boolean includeGateway = !args.containsKey("fmt");

			// parse request to derive the renderID.
			if(path.length > 1 && path[0].startsWith("render"))
			{
				// When the resource path's first segment starts with "render", its second segment
				// replaces the renderID parameter, e.g. segments {"render", "42"} give 42. A
				// segment that does not parse is logged and the parameter value is kept.
				try {
					renderID = Integer.parseInt(path[1]);
				}
				catch (Exception ex)
				{
					VM.log( CLASS, 0,
							"renderID could not be determined from resource path "
							+ resourcePath );
				}
			}

			if(renderID == -1) {
				throw new CMException(
						1137,
						"missing render ID (" + CMUrlConstants.PARAM_RENDERID[0]
						+ ")" );
			}
			if(pageIndex == -1) {
				throw new CMException(
						1137,
						"missing page index (" + CMUrlConstants.PARAM_PAGE_INDEX[0]
						+ ")" );
			}
			// Null is replaced with an empty string before the node path reaches any of the
			// renderer calls.
			if(nodePath == null) {
				nodePath = "";
			}
			if(targetWidth == -1) {
				throw new CMException(
						1137,
						"missing target width (" + CMUrlConstants.PARAM_TARGET_WIDTH[0]
						+ ")" );
			}

			// render the page
			reportRenderer.getPage(authSession, request, renderID, "db", pageIndex);
			// emit appropriate response type depending on arguments
			if( (x == -1
					|| y == -1)
					&& tileSize > 0)
			{
				// use HTML zoom renderer
				return SCResponse.fromHtml(
					reportRenderer.getZoomImageHTML(renderID,
						request.getCookies().getHash(),
						pageIndex,
						scenePath,
						nodePath,
						targetWidth,
						imageType,
						tileSize,
						includeGateway));
			}
			else if( x == -1
					|| y == -1)
			{
				// use image
				return SCResponse.fromBytes(
					reportRenderer.getZoomImage(renderID, request.getCookies().getHash(),
						pageIndex, scenePath, nodePath, targetWidth, imageType, direction), 
						CMUrlConstants.getMimeTypeFromImageType(imageType));
			}
			else
			{
				// use image tile
				return SCResponse.fromBytes(reportRenderer.getZoomImageTile(
						renderID,
						authSession,
						pageIndex,
						scenePath,
						nodePath,
						targetWidth,
						imageType,
						x,
						y,
						tileSize),
						CMUrlConstants.getMimeTypeFromImageType(imageType));
			}
		} finally
		{
			if(manager != null)
				manager.dispose();
		}
	}
}
