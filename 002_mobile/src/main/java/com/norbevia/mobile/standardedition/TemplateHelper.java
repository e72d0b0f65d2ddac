/*
 * Copies a text file line by line, replacing keywords in each line with the matching values from a
 * parallel array. Both streams are closed in finally, and errors from closing are ignored.
 */
package com.norbevia.mobile.standardedition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TemplateHelper
{
	public static void substituteKeywords(File inFile, File outFile, String [] keywords, String [] values) throws IOException
	{
		BufferedReader inReader = null;
		BufferedWriter outWriter = null;
		try
		{
			inReader = new BufferedReader(new FileReader(inFile));
			// Every line is written with '\n' whatever the input used, and FileReader and
			// FileWriter use the platform default charset.
			outWriter = new BufferedWriter(new FileWriter(outFile));
			String line = null;
			while((line = inReader.readLine()) != null)
			{
				line = substituteKeywords(line, keywords, values);
				outWriter.write(line);
				outWriter.write('\n');
			}
		}
		catch(EOFException e)
		{
		}
		finally
		{
			if(inReader != null)
			{
				try
				{
					inReader.close();
				}
				catch(IOException ioe)
				{
				}
			}
			if(outWriter != null)
			{
				try
				{
					outWriter.close();
				}
				catch(IOException ioe)
				{
				}
			}
		}
	}
		
	public static String substituteKeywords(String inLine, String [] keywords, String [] values)
	{
		for(int i = 0; i < keywords.length; i++)
		{
			// Only the first occurrence of each keyword is replaced, in array order, and later
			// keywords search the already changed line: with keyword "$N" and value "Bob", "$N and
			// $N" becomes "Bob and $N".
			int index = inLine.indexOf(keywords[i]);
			if(index != -1)
			{
				// A null value is replaced with "" in the caller's array itself.
				if(values[i] == null)
				{
					values[i] = "";
				}
				String before = inLine.substring(0,index);
				String after = inLine.substring(index+keywords[i].length());
				inLine = before + values[i] + after;
			}
		}
		return inLine;
	}
}
