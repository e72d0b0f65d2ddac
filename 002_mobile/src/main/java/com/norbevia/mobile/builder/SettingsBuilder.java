package com.norbevia.mobile.builder;

import com.norbevia.mobile.standardedition.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for output of Norbevia Mobile platform-specific settings file.
 */
public abstract class SettingsBuilder
{
	public static final Pattern JAD_REGEX = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*)\\s*$");
	
	/**
	 * This is resolved once, when the class is loaded.
	 */
	private static final String c8Dir = BuilderHelper.guessC8Dir();
	private static PrintStream loggingStream = null;
	
	/**
	 * Build settings file.
	 */
	public abstract String buildSettings(Hashtable values) throws Exception;
	
	/**
	 * Return the platform ID that the instance of this builder supports.
	 */
	public abstract String getPlatform();
	
	/**
	 * Loads JAD file from specified file, returning map of key/value pairs.
	 */
	public static Map loadJad(final String filename) throws IOException
	{
		BufferedReader r = null;
		try 
		{
			r = new BufferedReader(new FileReader(filename));		
			String line = null;
			// Keeps file order. A repeated key overwrites the value but keeps its first position.
			LinkedHashMap map = new LinkedHashMap();
			while ((line = r.readLine()) != null)
			{
				final Matcher m = JAD_REGEX.matcher(line);
				if (m.lookingAt())
				{
					map.put(m.group(1), m.group(2));
				}
			}
			return map;
		}
		finally
		{
			if (r != null)
			{
				r.close();
			}
		}
	}

	/**
	 * Save values in map as java properties file.
	 */
	public static void saveAsProperties(Map map, final PrintStream out, final String separator)
	{
		// Null keys and values are skipped, and nothing is escaped.
		for (Iterator keysEnum = map.keySet().iterator(); keysEnum.hasNext();)
		{
			final String key = (String)keysEnum.next();
			if (key == null) continue;
			final String value = (String)map.get(key);
			if (value == null) continue;			
			out.println(key + separator + value);
		}
	}
	
	public static void setLoggingStream(final PrintStream stream)
	{
		loggingStream = stream;
	}
	
	public static void log(final String out)
	{
		// Logging is a no-op until a stream is set.
		if (loggingStream != null)
		{
			loggingStream.println(out);
		}
	}
	
	/**
	 * Return c8 directory.
	 */
	public final static String getC8Dir() 
	{
		return c8Dir;
	}
	
	/**
	 * Make required dirs for demo setup.
	 * Remove old demo setup files.
	 * Make c8/temp/_settings/config 
	 * Return c8/temp/_settings.
	 */
	public static String makeDirectories() throws Exception
	{
       
		FileHelper.makeDir(c8Dir + "/configuration");
		FileHelper.makeDir(c8Dir + "/configuration/mobile");
		
		FileHelper.makeDir(c8Dir + "/temp");
		// Any existing _settings content is deleted before the directory is recreated. The
		// returned path uses forward slashes.
		final File dir = new File(c8Dir + "/temp/_settings");
		if (dir.exists())
		{
			FileHelper.deleteFiles(c8Dir + "/temp/_settings");
		}
		FileHelper.makeDir(c8Dir + "/temp/_settings");
		
        
		FileHelper.makeDir(c8Dir + "/temp/_settings/config");
		
		return dir.getCanonicalPath().replace('\\', '/');
	}
}
