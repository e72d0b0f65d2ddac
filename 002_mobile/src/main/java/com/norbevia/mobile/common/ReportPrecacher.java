package com.norbevia.mobile.common;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMRender;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.node.GroupNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Pre caches zoom images for the nodes of a report scene.
 * <pre>
 * ReportPrecacher precacher = new ReportPrecacher(render, cxViewport, cyViewport, painter, cache);
 * precacher.precacheZoomImagesByPageSize(...);
 * precacher.precacheZoomImagesByZoomLevel(...);
 * VMScene scene = precacher.getLastScene();
 * </pre> 
 *
 */
public class ReportPrecacher {		
	private static Class CLASS = ReportPrecacher.class;

	private final VMRender render;
	private final int cxViewport;	
	private final int cyViewport;
	private final IVMPainter painter;
	private final IVMCache cache;
	private VMScene lastScene;

	/**
	 * @param render
	 * @param cxViewport
	 * @param cyViewport
	 * @param painter
	 * @param cache
	 * @throws CMException
	 */
	public ReportPrecacher(VMRender render, int cxViewport, int cyViewport, IVMPainter painter, IVMCache cache) throws CMException {
		this.render = render;
		this.cxViewport = cxViewport;
		this.cyViewport = cyViewport;
		this.painter = painter;
		this.cache = cache;
	}
	
	/**
	 * Be sure to call dispose() when finished with this.
	 */
	public void dispose(){
		painter.dispose();
		if (lastScene != null){
			lastScene.dispose();
			lastScene = null;
		}
	}
	
	/**
	 * Precache images by page size and direction
	 * @param pageIndex
	 * @param scenePath
	 * @param targetWidth
	 * @param targetImage
	 * @param clientApplication - job queue
	 * @param mobileServiceProxy - for fetching full-size image
	 * @param tileSize
	 * @param direction used for getting full-size image
	 * @param taskMonitor
	 * @throws CMException
	 * @return nodePaths for each image precached
	 */
	public String precacheZoomImagesByPageSize(int pageIndex, String scenePath, int targetWidth, int targetImage,
			IClientApplication clientApplication, MobileServiceProxy mobileServiceProxy, int tileSize, int direction, ITaskMonitor taskMonitor) throws CMException {
		if (lastScene != null){
			lastScene.dispose();
			lastScene = null;
		}
		// Any earlier scene is disposed first so that only one zoomed scene is held at a time;
		// lastScene stays null if the build throws.
		lastScene = buildZoomSceneByPageSize(pageIndex, scenePath, targetWidth, 
			clientApplication, mobileServiceProxy, tileSize, direction, taskMonitor);

		// Node images are cached only when direction is 1; other directions still build and keep
		// the scene but return an empty string, not null.
		if (direction == 1){
			// The result is a comma-separated list of node paths, with nodes that had no path or
			// no image left out.
			return precacheNodes(pageIndex, scenePath, lastScene, targetWidth, targetImage);
		}
		
		return "";
	}
	
	/**
	 * @param fileName
	 * @param pageIndex
	 * @param scenePath
	 * @param targetWidth
	 * @param targetImage
	 * @param clientApplication - job queue
	 * @param mobileServiceProxy - for fetching full-size image
	 * @param tileSize
	 * @param direction used for getting full-size image
	 * @param taskMonitor
	 * @throws CMException
	 */
	public byte[] generateThumbnail(String fileName, int pageIndex, String scenePath, int targetWidth, int targetImage,
			IClientApplication clientApplication, MobileServiceProxy mobileServiceProxy, int tileSize, int direction, ITaskMonitor taskMonitor) throws CMException {
		if (lastScene != null) {
			lastScene.dispose();
			lastScene = null;
		}
		
		// determine the image encoding type based on the file name extension
		int imageType;
		// The extension is lower-cased, so ".PNG" and ".JPG" match too.
		String ext = CMPathHelper.getPathExt(fileName).toLowerCase();
		if (ext.equals(".png"))
			imageType = 1;
		else if (ext.equals(".jpg"))
			imageType = 2;
		else if (ext.equals(".jpeg"))
			imageType = 2;		
		else {
			// An unknown extension is logged and falls back to type 1, the same as ".png", so the
			// thumbnail is still produced.
			VM.log(CLASS, 2, "invalid image extension: " + ext);
			imageType = 1;
		}

		lastScene = buildZoomSceneByPageSize(pageIndex, scenePath, targetWidth, 
			clientApplication, mobileServiceProxy, tileSize, direction, taskMonitor);		
		// A scene without a root node gives a null result, not an exception.
		Node node = lastScene.getRootNode();
		if (node == null) 
			return null;	
	
		IVMImage zoomImage = null;
		try {
			// A failure to build is logged and treated the same as a null image, so the caller
			// gets null and nothing is thrown.
			zoomImage = node.buildZoomImageIfNecessary(painter, targetWidth);
		} catch (Exception ex) {
			VM.log(CLASS, 3, "failed to build thumbnail for render "+render.getMeta().renderID, ex);
		}
		
		if (zoomImage == null) {
			VM.log(CLASS, 3, "failed to build thumbnail for render "+render.getMeta().renderID);
			return null;
		}
		// The stream grows past 1000 bytes as needed; the number is only the starting capacity.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);		
		zoomImage.onImageSaveEncodedImage(imageType, baos);
		try {
			baos.flush();
			byte[] resultImageAsRawBytes = baos.toByteArray();			
			baos.close();
			return resultImageAsRawBytes;						
		} catch (IOException e) {
			// Only an IOException from flush or close reaches here; it is rethrown as CMException
			// 2008.
			throw new CMException(2008, "error converting image to byte array");
		}
		
	}
	
	/**
	 * Precache images by zoom level
	 * @param pageIndex
	 * @param scenePath
	 * @param zoomLevel
	 * @param targetImage
	 * @param clientApplication
	 * @param mobileServiceProxy
	 * @param tileSize
	 * @throws CMException
	 * @return nodePaths for each image precached
	 */
	public String precacheZoomImagesByZoomLevel(int pageIndex, String scenePath, int zoomLevel, int targetImage,
			IClientApplication clientApplication, MobileServiceProxy mobileServiceProxy, int tileSize, ITaskMonitor taskMonitor) throws CMException {
		if (lastScene != null){
			lastScene.dispose();
			lastScene = null;
		}
		lastScene = buildZoomSceneByZoomLevel(pageIndex, scenePath, zoomLevel,
			clientApplication, mobileServiceProxy, tileSize, taskMonitor);	
		// The zoom-level path has no target width of its own, so it caches at the page width the
		// zoom produced.
		int pageWidth = lastScene.getLastZoomPageWidth();
		return precacheNodes(pageIndex, scenePath, lastScene, pageWidth, targetImage);
	}
	
	public VMScene getLastScene(){
		return lastScene;
	}

	private VMScene buildZoomSceneByPageSize(int pageIndex, String scenePath, int targetWidth,
			IClientApplication clientApplication, MobileServiceProxy mobileServiceProxy, int tileSize, int direction, ITaskMonitor taskMonitor) throws CMException {
		VMScene scene = render.buildSceneFromScenePath(pageIndex, scenePath, cxViewport, cyViewport, painter, 
				null, clientApplication, cache, taskMonitor);
		scene.zoomSceneByPageSize(painter, targetWidth, mobileServiceProxy, tileSize, direction, taskMonitor);
		return scene;
	}

	private VMScene buildZoomSceneByZoomLevel(int pageIndex, String scenePath, int zoomLevel,
			IClientApplication clientApplication, MobileServiceProxy mobileServiceProxy, int tileSize, ITaskMonitor taskMonitor) throws CMException {
		VMScene scene = render.buildSceneFromScenePath(pageIndex, scenePath, cxViewport, cyViewport, painter, 
				null, clientApplication, cache, taskMonitor);
		scene.zoomSceneByZoomLevel(painter, zoomLevel, mobileServiceProxy, tileSize, taskMonitor);
		return scene;
	}
	
	private String precacheNodes(int pageIndex, String scenePath, VMScene scene, int targetWidth, int targetImage){
		StringBuffer nodePaths = new StringBuffer();
		// Each selectable node may be swapped for a leaf child, so the path recorded can be the
		// child's path, not the selectable's.
		for (int i=0; i<scene.getSelection().getSelectableCount(); i++){
			Node node = scene.getSelection().getSelectable(i);
			node = selectChildIfRequired(node);
			String nodePath = precacheNode(node, pageIndex, scenePath, targetWidth, targetImage);
			if (nodePath != null){
				if (nodePaths.length() > 0){
					nodePaths.append(",");
				}
				nodePaths.append(nodePath);
			}
		}
		// If the root node is selectable, then it is already included in the selections above.
		// But if not, then it must be explicitly done here, in order to handle cases like a crosstab
		// with collapsed members. If this is not done, then there will no NodePath for the root
		// element and so it will not be bookmarked.
		Node node = scene.getRootNode();
		// This assumes the root node is never null, unlike generateThumbnail, which checks for it.
		if (node.isSelectable() == false){
			String nodePath = precacheNode(node, pageIndex, scenePath, targetWidth, targetImage);
			if (nodePath != null){
				if (nodePaths.length() > 0){
					nodePaths.append(",");
				}
				nodePaths.append(nodePath);
			}
		}
		return nodePaths.toString();
	}
	
	/**
	 * When the nestd nodes for crosstabs and lists are preloaded, we need to select the child of a GroupNode, to reduce the 
	 * number of images.
	 * @param parent
	 * @return the first leaf child of a crosstab or list group node, otherwise the parent itself
	 */
	private Node selectChildIfRequired(Node parent) {
		// The casts are safe only because type 4 is checked first; the && short-circuits before
		// either cast runs.
		if (parent.getType() == Node.TYPE_GROUP && 
				(((GroupNode)parent).getGroupType() == GroupNode.GROUPTYPE_CHART ||
						((GroupNode)parent).getGroupType() == GroupNode.GROUPTYPE_IMAGE) &&
				parent.getChildCount() > 0) {
			
			// search for the leaf node and replace the header only if necessary
			for (int i=0; i<parent.getChildCount(); i++) {
				Node child = parent.getChild(i);
				// Only the first child of type 8 is taken; when there is none, the group node
				// itself is cached.
				if (child.getType() == Node.TYPE_IMAGE) 
					return child;
			}
		}
		return parent;
	}

	/**
	 * Precache an image for one node.
	 * @param nodePath
	 * @param pageIndex
	 * @param scenePath
	 * @param targetWidth
	 * @param targetImage
	 * @param clientApplication
	 * @param mobileServiceProxy
	 * @param tileSize
	 * @param direction used for getting full-size image
	 * @throws CMException
	 * @return true if the node was found in the scene
	 */
	public boolean precacheNode(String nodePath, int pageIndex, String scenePath, int targetWidth, int targetImage,
			IClientApplication clientApplication, MobileServiceProxy mobileServiceProxy, int tileSize, int direction, ITaskMonitor taskMonitor) throws CMException {
		// Zoom the scene if it hasn't been already
		if (lastScene == null){
			// An existing scene is reused as it is, even if it was built for different arguments;
			// only a null scene is rebuilt.
			lastScene = buildZoomSceneByPageSize(pageIndex, scenePath, targetWidth, 
				clientApplication, mobileServiceProxy, tileSize, direction, taskMonitor);
		}

		Node node = lastScene.getRootNode().findNodeFromNodePath(nodePath, 0);
		if (node == null){
			return false;
		}
		// True means only that the node was found; the caching itself can still fail and is only
		// logged.
		precacheNode(node, pageIndex, scenePath, targetWidth, targetImage);
		return true;
	}
	
	private String precacheNode(Node node, int pageIndex, String scenePath, int targetWidth, int targetImage){
		String nodePath = node.getNodePath();
		// A node without a path cannot be named in the cache, so it is skipped.
		if (nodePath == null){
			return null;
		}
		
		// Precache the zoomed image for this node
		IVMImage zoomImage = null;
		try {
			zoomImage = node.buildZoomImageIfNecessary(painter, targetWidth);
		} catch (Exception ex) {
			VM.log(CLASS, 3, "failed to build zoom image for node "+nodePath, ex);
		}
		
		if (zoomImage == null) {
			VM.log(CLASS, 3, "failed to build zoom image for node "+nodePath);
			return null;
		}
		
		// The cache file name depends on render, page, scene path, node path, width and image, so
		// any change to one of these gives a separate entry.
		String fileName = CMServerHelper.buildZoomImageCacheFilename(render.getMeta().renderID, pageIndex, scenePath, nodePath, targetWidth, targetImage);
		cache.onCacheSaveImage(fileName, zoomImage);
		
		return nodePath;
	}

}
