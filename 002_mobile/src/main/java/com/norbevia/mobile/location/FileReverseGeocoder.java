/*
 * Loads reference points from a text file described by an XML element and answers reverse-geocode
 * queries with the attributes of the nearest point. The constructor first compiles the element's
 * regex children and maps their named capture groups onto one shared list of field names. It then
 * matches each file line against the patterns and collects the points into a KDTree. A query looks
 * up the nearest point and returns its non-null attributes keyed by field name.
 */
package com.norbevia.mobile.location;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

public class FileReverseGeocoder implements IReverseGeocoder {
	private static final Class CLASS = FileReverseGeocoder.class;

	private KDTree kdTree;
	/**
	 * Shared field names; a LocationProfile's attributes array uses the same indices.
	 */
	private String[] fields;

	public FileReverseGeocoder(Document doc, Node el, String baseDir)
				throws IOException, CMException {
		Hashtable fieldsHT = new Hashtable();
		ArrayList fieldsAL = new ArrayList();
		// The data file path is the filename attribute resolved under baseDir.
		String filename = baseDir+"/"+el.valueOf("@filename");

		XPath xp = doc.createXPath("child::regex");
		List regexpsL = xp.selectNodes(el);
		class FieldEntry {
			int captureGroupIndex, fieldIndex;
		}
		class RegexpEntry {
			public Pattern regex;
			/**
			 * Group indices of latitude and longitude; 0 means the attribute was absent.
			 */
			public int latitudeIndex = 0, longitudeIndex = 0;
			public FieldEntry[] fields;
		}
		RegexpEntry[] regexps = new RegexpEntry[regexpsL.size()];
		int i = 0;
		for (Iterator regexpsIt=regexpsL.iterator(); regexpsIt.hasNext();) {
			Node rexgexpN = (Node)regexpsIt.next();
			regexps[i] = new RegexpEntry();
			String l = rexgexpN.valueOf("@latitude");
			if (l != null && l.length() > 0)
				regexps[i].latitudeIndex = Integer.parseInt(l);
			l = rexgexpN.valueOf("@longitude");
			if (l != null && l.length() > 0)
				regexps[i].longitudeIndex = Integer.parseInt(l);
			String re = rexgexpN.getText().trim();
			regexps[i].regex = Pattern.compile(re);

			xp = doc.createXPath("child::capture-group");
			List captureGroups = xp.selectNodes(rexgexpN);
			regexps[i].fields = new FieldEntry[captureGroups.size()];
			int j = 0;
			for (Iterator cgsIt=captureGroups.iterator(); cgsIt.hasNext();) {
				Node captureGroupN = (Node)cgsIt.next();
				regexps[i].fields[j] = new FieldEntry();
				regexps[i].fields[j].captureGroupIndex = Integer.parseInt(captureGroupN.valueOf("@index"));
				String fieldName = captureGroupN.valueOf("@name");
				// Field names are deduplicated across patterns. If one pattern captures name and
				// city and another captures city and zip, the fields become name, city and zip,
				// and both city groups map to index 1.
				Integer overallIndex = (Integer)fieldsHT.get(fieldName);
				if (overallIndex == null) {
					overallIndex = new Integer(fieldsAL.size());
					fieldsAL.add(fieldName);
					fieldsHT.put(fieldName, overallIndex);
				}
				regexps[i].fields[j].fieldIndex = overallIndex.intValue();
				j++;
			}
			i++;
		}

		fields = new String[fieldsAL.size()];
		fieldsAL.toArray(fields);
		String fieldsList = CMStringHelper.join(fields, ", ");

		VM.log(CLASS, 0, "reading file '"+filename+" with "+regexps.length+" patterns");
		ArrayList locations = new ArrayList();
		FileInputStream fis = new FileInputStream(filename);
		int lineNumber = 1;
		try {
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line;

			// Counters start at -1 so that the pre-increment yields 0, 1 and 2 to index fst for
			// the first three log entries; the summary adds 1 back.
			int totalMatches = -1, totalNonMatches = -1;
			int exceptions = 0;
			int totalSkipped = -1;
			String[] fst = {"first", "second", "third" };
			while ((line = br.readLine()) != null) {
				boolean matched = false;
				for (i=0; i<regexps.length; i++) {
					Matcher matcher = regexps[i].regex.matcher(line);
					// Patterns are tried in document order, and the first one that finds a match
					// handles the line; later patterns are not tried.
					if (matcher.find()) {
						// A pattern without both coordinate groups only marks lines as skipped.
						if (regexps[i].latitudeIndex > 0 && regexps[i].longitudeIndex > 0) {
						try {
							// Sized to all fields, so attributes this pattern does not capture
							// stay null.
							String[] fieldValues = new String[fields.length];
							double latitude = Double.parseDouble(matcher.group(regexps[i].latitudeIndex));
							double longitude = Double.parseDouble(matcher.group(regexps[i].longitudeIndex));
							for (int j=0; j<regexps[i].fields.length; j++)
								fieldValues[regexps[i].fields[j].fieldIndex] = matcher.group(regexps[i].fields[j].captureGroupIndex);
							locations.add(new LocationProfile(latitude, longitude, 0.0, fieldValues));
							if (++totalMatches < 3) {
								VM.log(CLASS, 1, fst[totalMatches]+" match (line "+lineNumber+"):");
								VM.log(CLASS, 1, "'"+line+"'");
								VM.log(CLASS, 1, "lat "+latitude+", long "+longitude+", ["+fieldsList+"] = ["+CMStringHelper.join(fieldValues, ", ")+"]");
							}
						}
						catch (Exception e) {
							VM.log(CLASS, 2, "exception '"+e.toString()+"' while parsing line "+lineNumber+" ('"+line+"') with pattern '"+regexps[i].regex.pattern()+"'");
							VM.log(CLASS, 2, "  matched: '"+matcher.group()+"'");
							for (int j=0; j<matcher.groupCount(); j++)
								VM.log(CLASS, 2, "  group "+j+": '"+matcher.group(j)+"'");
							// The sixth parse failure in a file aborts loading.
							if (++exceptions > 5)
								throw new CMException(1503, "too many exceptions in '"+filename+"'");
						} }
						else {
							if (++totalSkipped < 3) {
								VM.log(CLASS, 1, fst[totalSkipped]+" skip (line "+lineNumber+"):");
								VM.log(CLASS, 1, "'"+line+"'");
							}
						}
						matched = true;
						break;
					}
				}
				if (!matched) {
					if (++totalNonMatches < 3) {
						VM.log(CLASS, 1, fst[totalNonMatches]+" non-match (line "+lineNumber+"):");
						VM.log(CLASS, 1, "'"+line+"'");
					}
				}
				lineNumber++;
			}

			VM.log(CLASS, 1, "read "+(lineNumber-1)+" lines ("+(totalMatches+1)+" matched; "+(totalNonMatches+1)+" unmatched; "+(totalSkipped+1)+" skipped)");
			// Built only after the whole file is read; an IOException while reading is logged and
			// leaves no tree.
			kdTree = new KDTree(locations);
		}
		catch (IOException e) {
			VM.log(CLASS, 2, "exception '"+e.toString()+"' while parsing line "+lineNumber);
		}
		finally {
			// The stream is closed on every path, including a thrown CMException.
			fis.close();
		}
	}

	public Hashtable reverseGeocode(double latitude, double longitude) {
		LocationProfile location = (LocationProfile)kdTree.findNN(latitude, longitude);
		Hashtable ret = new Hashtable();
		if (location == null) {
			VM.log(CLASS, 2, "reverseGeocode - location unavailable");
		} else {
			// Null attributes are skipped because Hashtable rejects null values; when no points
			// were loaded the table is empty.
			for (int i=0; i<location.attributes.length; i++) {
				if (location.attributes[i] != null)
					ret.put(fields[i], location.attributes[i]);
			}
		}
		return ret;
	}
}
