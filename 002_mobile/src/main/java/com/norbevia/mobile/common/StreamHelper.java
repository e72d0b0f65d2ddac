/*
 * Reads a whole input stream as UTF-8 text and splits it into non-empty lines. Lines of the form
 * key=value are gathered into a Hashtable, which either fills a VMOptions and saves it or answers
 * a lookup for one key. saveAsProperties writes a Hashtable back out as key, separator, value
 * lines.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VMOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StreamHelper {
		
	// Retrieve text data
	// note: this function is used for a small amount of data
	public static Vector loadTextResource(InputStream in) throws IOException {
		Vector renders =  new Vector();
		
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int count = -1;
		
		// The loop stops when read returns 0 or -1, so the whole stream is buffered before it is
		// decoded.
		while ((count = in.read(b)) > 0) {
			baout.write(b, 0, count);
		}
		
		String contents = new String(baout.toByteArray(), "UTF-8");
		
		int start = -1;
		// start holds the index where the current line began, or -1 between lines. Both CR and LF
		// end a line, so "a\r\n\r\nb" gives ["a", "b"] and blank lines are dropped.
		for (int i=0; i<contents.length(); i++) {
			if (contents.charAt(i) == '\n' || contents.charAt(i) == '\r') {
				if (start != -1) {
					renders.addElement(contents.substring(start, i));
					start = -1;
				}
			} else {
				if (start == -1)
					start = i;
			}
		}
	
		// Keeps a last line that has no line break after it.
		if (start != -1)
			renders.addElement(contents.substring(start, contents.length()));
		
		return renders;
	}

	public static void saveAsProperties(Hashtable h, PrintStream out, String separator) { 
		Enumeration keysEnum = h.keys();
		while (keysEnum.hasMoreElements()) {
			String key = (String)keysEnum.nextElement();
			
			if (key == null)
				continue;
			
			String value = (String)h.get(key);
			if (value == null)
				continue;
			
			// Lines come out in the Hashtable's enumeration order, not in insertion order.
			out.println(key + separator + value);
		}
	}
	
	public static void loadOptionFromStream(InputStream is, VMOptions option) throws Exception {
		Hashtable p = toHashtable(is);
		option.setServerUrl((String)p.get("ServerUrl"), false);		
		// A missing key gives parseInt a null, which throws NumberFormatException out of this
		// method.
		option.setPageInitialZoom(Integer.parseInt((String)p.get("PageInitialZoom")));
		option.setTextInitialZoom(Integer.parseInt((String)p.get("TextInitialZoom")));
		option.setImageInitialZoom(Integer.parseInt((String)p.get("ImageInitialZoom")));
		option.setEmailMessage((String)p.get("EmailMessage"));
		option.setEmailSubject((String)p.get("EmailSubject"));
		option.setForceLocale((String)p.get("ForceLocale"));

		// save the mappings
		option.save();
	}
	
	private static Hashtable toHashtable(InputStream in) {
		Hashtable p = new Hashtable();
		try {
			Vector lines = loadTextResource(in);
			for (int i=0; i<lines.size(); i++) {
				String line = (String)lines.elementAt(i);
				String[] keyValue = CMStringHelper.split(line, '=', true);	
				// Only lines that split into exactly two parts are kept.
				if (keyValue != null && keyValue.length == 2) {
					p.put(keyValue[0], keyValue[1]);				
				}
			}
		}catch (IOException e) {
		}
		
		return p;
	}
	
	public static String getProperty(InputStream in, String key){
		try {
			Vector lines = loadTextResource(in);
			for (int i=0; i<lines.size(); i++) {
				String line = (String)lines.elementAt(i);
				String[] keyValue = CMStringHelper.split(line, '=', true);	
				if (keyValue != null && keyValue.length == 2) {
					// Keys match case-insensitively and the first match wins. No match or a read
					// error gives null.
					if (keyValue[0].equalsIgnoreCase(key)){
						return keyValue[1];
					}
				}
			}
			return null;
		}catch (IOException e) {
			return null;
		}		
	}
	
}
