package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlHelper;

abstract class BaseCMQueryMachine implements ICMQueryMachine 
{


	/**
		path is a "/"-separated source path whose elements are encoded;
		each element is decoded and becomes a child step of the CM query.
	 */
	public final C8.PortalItem[] findFromSourcePath(final String path) throws CMException
	{
		// Empty elements from leading or doubled slashes are skipped. Example: "/a/b" gives
		// "/child::*[@name='a']/child::*[@name='b']".
		final String[] pathBits = path.split("/");
		final StringBuffer cmQueryB = new StringBuffer();
		
		for (int i = 0; i < pathBits.length; i++) 
		{
			if (pathBits[i].length() != 0)
			{
				final String p = CMUrlHelper.decodeSourcePathElement(pathBits[i]);
				// A name containing a single quote is put in double quotes instead.
				if (p.indexOf("'") >= 0)
				{
				    cmQueryB.append("/child::*[@name=\"" + p + "\"]");
				}
				else
				{
				    cmQueryB.append("/child::*[@name='" + p + "']");
				}
			}
		}
		
		final String cmQuery = cmQueryB.toString();
		// try the path under the user's own folder first
		C8.PortalItem[] pi = browseItems(path, "~" + cmQuery);
		// The plain query runs only when the "~"-prefixed one finds nothing.
		if (pi.length > 0)
		{
			return pi;
		}
		else
		{
			return browseItems(path, cmQuery);
		}
	}
	
	private C8.PortalItem[] browseItems(final String path, final String q) throws CMException
	{
		C8.PortalItem[] pi = findFromCMQuery(q);
		// A single item of type 58, 59 or 64 is replaced by its shown children; these are the
		// types listed as folders. Any other single item gets the given source path. Several
		// results are returned as they are.
		if (pi.length == 1)
		{
			switch (pi[0].itemType)
			{
				case 58:
					return findFromCMQuery(q + "/*[@shown = 'true']");

				case 59:
					return findFromCMQuery(q + "/*[@shown = 'true']");

				case 64:
					return findFromCMQuery(q + "/*[@shown = 'true']");
					
				default:
					pi[0].sourcePath = path;
			}
		}
		return pi;
	}
	
}
