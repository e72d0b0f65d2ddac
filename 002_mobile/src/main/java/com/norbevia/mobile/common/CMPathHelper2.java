package com.norbevia.mobile.common;

import com.norbevia.mobile.request.URI;

/**
 * Operates on paths.
 */
public class CMPathHelper2
{

	/*
	*	<p>Generates an image url path from the gateway url, the render id,
	*	the image id and the image format.</p>
	*/
	public static final String generateImageSrc(String batchReportUrl, int imageResultsetId, int imageId, String imageFormat)throws CMException
	{
		//get the path and query from the gateway url.
		URI uri = URI.parseURI(batchReportUrl, !batchReportUrl.startsWith("?"));
		String[] params = {uri.getPath(),//0
				uri.getQuery(),//1
				String.valueOf(imageResultsetId),//2
				String.valueOf(imageId),//3
				imageFormat
		};
		
		// Placeholders start at {1}, mapping to params[0] onward; for example {5} is imageFormat.
		return CMStringHelper.formatString("{1}/{2}/mobileService/renders/{3}/images/{4}.{5}",params);
	}
}
