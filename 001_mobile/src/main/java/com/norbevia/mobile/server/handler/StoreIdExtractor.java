package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCRequest;

class StoreIdExtractor 
{
	private String removePathPrefix(String prefix, String path) 
	{
		if (path == null || prefix == null)
			return null;
		else if (path.startsWith(prefix))
			return path.substring(prefix.length());
		else
			return path;
	}

	String getStoreId(ISCRequest request) throws Exception 
	{
		// A store ID parameter may carry a "store:" prefix, which is removed here. An ID found in
		// the path takes precedence over the parameter.
		String storeID = request.getStringParameter(CMUrlConstants.PARAM_STORE_ID, null);
		if (storeID != null && storeID != null && storeID.startsWith("store:"))
		{
			storeID = storeID.substring(6);
		}
		
		String[] pathInfo = request.getPathInfo();
		String	path = pathInfo[SCRequest.PathVars.PATHPARAM_PATH.getParamType()];

		String subPath = removePathPrefix("/report/", path);
		// After "/report/" is removed, storeID(x) has its wrapper and its last character removed,
		// and store:x has its prefix removed. A null path leaves the parameter's store ID in place.
		if (subPath != null && subPath.startsWith("storeID("))
			storeID = subPath.substring("storeID(".length(), subPath.length() - 1);
		else if (subPath != null && subPath.startsWith("store:"))
			storeID = subPath.substring("store:".length(), subPath.length());
		
		return storeID;
	}
}
