/*
 * Finds the stored location profile nearest to a given location, using a KDTree built once from a
 * list or from tab-separated lines. findNN then queries that tree on each call.
 */
package com.norbevia.mobile.location;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ReverseGeoCoder
{
	private KDTree tree;
	
	private ReverseGeoCoder(){}
	
	public static ReverseGeoCoder loadGeoProfiles(ArrayList locs)
	{
		ReverseGeoCoder ret = new ReverseGeoCoder();
		ret.tree = new KDTree(locs);
		return ret;
	}
	
	public static ReverseGeoCoder loadGeoProfiles(InputStream source)
	{
		ArrayList locations = new ArrayList();
		BufferedReader in = new BufferedReader(new InputStreamReader(source));
		try
		{
			// Reads lines until the end of the stream.
			String line;
			while ((line = in.readLine()) != null)
			{
				// Each line needs latitude, longitude and a third field separated by tabs; shorter
				// lines are skipped and extra fields are ignored.
				String[] strs = line.split("\t");
				if(strs.length >= 3)
				{
					double lat = Double.parseDouble(strs[0]);
					double lon = Double.parseDouble(strs[1]);
					String xml = strs[2];
					locations.add(new LocationProfile(lat,lon,0,new String[]{xml}));
				}
			}
			return loadGeoProfiles(locations);
		}
		catch (Exception e)
		{
			// Any read or number-parse failure drops the whole load: the stack trace is printed
			// and null is returned, so callers must check for null.
			e.printStackTrace();
			return null;
		}
	}
	
	public LocationProfile findNN(Location loc)
	{
	    if (tree == null)
	        return null;
		LocationProfile ret = (LocationProfile)tree.findNN(loc.latitude, loc.longitude);
		return ret;
	}
}
