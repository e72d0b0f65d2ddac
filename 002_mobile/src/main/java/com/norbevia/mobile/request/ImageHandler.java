package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMServerHelper;
import com.norbevia.mobile.common.ICMImageFactory;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.VMScene;

import java.net.HttpURLConnection;

/**
 * Handles responses with image data in them.
 */
public class ImageHandler implements IRecoverableResponseHandler {
	
	private static final String SIGNATURE = "<meta name=\"type\" content=\"tiles\"/>";
	
	private final VMScene scene;
	private final ICMImageFactory imageFactory;
	private final MobileServiceProxy service;
	private IVMImage image;
	
	/**
	 * Instantiates a new image handler.
	 *
	 * @param scene the scene containing the image
	 * @param imageFactory a factory for constructing the image objects
	 * @param service the mobile service proxy
	 */
	public ImageHandler(VMScene scene, ICMImageFactory imageFactory, MobileServiceProxy service) {
		this.scene = scene;
		this.imageFactory = imageFactory;
		this.service = service;
	}
	
	public boolean canHandle(IServerResponse response) throws CMException {	
		// Only 200 responses are treated as images.
		if( response.getResponseCode() != HttpURLConnection.HTTP_OK ) {
			return false;
		}
		
		// image type 3 is a tile map, which must carry the tiles signature
		if(CMServerHelper.mimeTypeToImage(response.getContentType())== 3 ) {
			// A tile map is accepted only when the body carries the tiles meta marker. Without it
			// the response is left for other handlers.
			if (response.responseBodyContains(SIGNATURE)) {
				return true;
			}
			else {
				return false;	
			}
		}
		else {
			// An image type of 0 means the content type is not an image.
			return CMServerHelper.mimeTypeToImage(response.getContentType())!= 0;
		}	
	}
	
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
		// Returning null means no follow-up request is needed.
		image = imageFactory.create(scene, service, response);
		return null;
	}
	
	/**
	 * Gets the image.
	 * 
	 * @return the image
	 */
	public IVMImage getImage() {
		return image;
	}

	
}
