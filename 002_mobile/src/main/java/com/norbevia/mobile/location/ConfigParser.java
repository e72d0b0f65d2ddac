/*
 * Reads an XML configuration file and builds a reverse geocoder from every active child of the
 * root location element, each chosen by its element name. A single provider is returned as is.
 * Several are wrapped in a geocoder that queries all of them in order and merges their tables.
 */
package com.norbevia.mobile.location;

import com.norbevia.mobile.common.CMException;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

public class ConfigParser {
	public static IReverseGeocoder parse(String baseDir, String filename)
				throws CMException {
		try {
			SAXReader xmlReader = new SAXReader();
			// do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The path is baseDir and filename joined by a slash, and baseDir is also passed on to
			// file providers.
			FileInputStream in = new FileInputStream(baseDir+"/"+filename);
			Document doc = xmlReader.read(in);
			in.close();

			XPath xp = doc.createXPath("/location/*[@active='true']");
			List l = xp.selectNodes(doc);
			// When no provider is active, the result is null rather than a geocoder.
			if (l==null || l.size() <= 0)
				return null;
			ArrayList geocoders = new ArrayList();
			Iterator it = l.iterator();
			while (it.hasNext()) {
				Element tEl = (Element)it.next();

				if (tEl.getName().equals("file"))
					geocoders.add(new FileReverseGeocoder(doc, tEl, baseDir));
				else if (tEl.getName().equals("utm"))
					geocoders.add(new UtmReverseGeocoder(doc, tEl));
				else if (tEl.getName().equals("projection"))
					geocoders.add(new ProjectionReverseGeocoder(doc, tEl));
				else if (tEl.getName().equals("noop"))
					geocoders.add(new NoopReverseGeocoder());
				else
					throw new CMException(1503, "unrecognized provider type '"+tEl.getName()+"'");
			}
			if (geocoders.size() == 1)
				return (IReverseGeocoder) geocoders.get(0);
			// Later providers overwrite earlier keys: the first result table receives the other
			// tables' entries and is the one returned.
			return new IReverseGeocoder() {
				public Hashtable reverseGeocode(double latitude,
							double longitude) {
					Hashtable ret = null;
					Iterator it = geocoders.iterator();
					while (it.hasNext()) {
						IReverseGeocoder rg = (IReverseGeocoder) it.next();
						Hashtable h = rg.reverseGeocode(latitude, longitude);
						if (ret == null) {
							ret = h;
						} else {
							ret.putAll(h);
						}
					}
					return ret;
				}
			};
		}
		catch (Throwable t) {
			// Every failure, including an unrecognized provider type, surfaces as a CMException
			// with code 1503.
			throw new CMException(1503, t);
		}
	}
}
