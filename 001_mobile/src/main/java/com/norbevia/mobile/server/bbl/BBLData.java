package com.norbevia.mobile.server.bbl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Wraps a byte array without copying it, so later changes to the caller's array show through.
 */
public class BBLData implements IBBLData {

	private byte[] thebytes = null;
	
	protected BBLData(byte[] bytes) {
		thebytes = bytes;
	}
	
	@Override
	public byte[] asByteArray() {
		return thebytes;
	}

	@Override
	public long length() {
	    return thebytes.length;
	}

	/**
	 * Returns the first offset where rcvrData occurs, searching only within roughly the first
	 * depth bytes, or -1 when it is not found.
	 */
	@Override
	public long indexOfData(IBBLData rcvrData, long depth) {
	  long ret = -1; 
	
	  if ((length() >= rcvrData.length())) {
		  final byte[] rcvrDataBytes = rcvrData.asByteArray();
		  // The loop bound includes the last possible start. For example, 10 bytes, a 3-byte
		  // pattern and a large depth give toIndex 7, so starts 0 to 7 are tried.
		  final long toIndex = Math.min(thebytes.length - rcvrDataBytes.length, depth-rcvrDataBytes.length);
		  boolean matchingBytesFound = false;
			
		  for (int i=0; i<=toIndex; i++) {
			if (thebytes[i]==rcvrDataBytes[0]) {
			 matchingBytesFound=true;
		     for (int j=1; j<rcvrDataBytes.length;j++)
		        // a single mismatch rules out this position
		        if (thebytes[i+j]!=rcvrDataBytes[j]) {
		           matchingBytesFound=false;
		           break;
		        }
		      if (matchingBytesFound) {
			     ret=i;
				 break;
			  }
		    }
		  }
	   }
	  
	   return ret;
	}
	
	/**
	 * Compares content byte by byte. hashCode is not overridden to match.
	 */
	@Override
	public boolean equals(Object rcvrData) {
		if (rcvrData instanceof BBLData) {
			final BBLData rcvrBBLData = (BBLData)rcvrData;
			
			if (length() != rcvrBBLData.length())
				return false;
			
			final byte[] rcvrBytes = rcvrBBLData.asByteArray();
			
			for (int i=0; i<thebytes.length; i++) {
				if (thebytes[i]!=rcvrBytes[i])
					return false;
			}
						
			return true;
		}

		return false;
	}
	
	public void storeToFile(ISPFile rcvrfile, BBLError rcvrError)
	{
		ISPFileWriter file_writer = null;
		
		try {
			final ISPError spError = new ISPError();
			file_writer = rcvrfile.openForWrite(spError);
			if (!spError.isError())
				file_writer.writeWithOffsetCount(thebytes, 0, thebytes.length);
			else
				rcvrError.setError(spError.getError());
		}
		catch(IOException e) {
			rcvrError.setError(String.format("IOException: %s", e.getMessage()));
		}
		finally {
			if (file_writer!=null)
				file_writer.close();
		}
        		
	}
	
	public static BBLData withBytes(byte[] usrArray) 
	{
		if (usrArray==null)
			return null;
				
		return new BBLData(usrArray);
	}

	public static BBLData withBytesCount(byte[] usrArray, int count) 
	{
		if (usrArray==null)
			return null;
				
		// Copies the first count bytes. count must not exceed the array length, or arraycopy
		// throws.
		byte[] buf = new byte[count];
		System.arraycopy(usrArray, 0, buf, 0, count);		
				
		return new BBLData(buf);
	}

	
	public static BBLData withContentsOfString(String usrStr) 
	{
		if (usrStr==null)
			return null;
				
		// Uses the platform default charset, as stringWithData does when decoding.
		return new BBLData(usrStr.getBytes());		
	}

	//-----------------------------------------------------------------------------------------------------
    // withContentsOfFile creates a BBLData object from file content. 
    //-----------------------------------------------------------------------------------------------------
	public static BBLData withContentsOfFile(ISPFile rcvrFile, BBLError rcvrError)
	{
		BBLData ret_val = null;
		
        // Returns null for a null file or an open error; the error text goes to rcvrError.
        if (rcvrFile!=null) {
		  final byte[] buf = new byte[8192];
		  final ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
		  ISPFileReader file_reader = null;
				
		  try {
		     final ISPError spError = new ISPError();
			 file_reader = rcvrFile.openForRead(spError);
			 if (!spError.isError()) {
		       int br=0;
		   	   while ((br = file_reader.read(buf))>0)
		   	     out_stream.write(buf,0,br);
				
		   	     // The result is built after the read loop ends, when read returns 0 or less.
		   	     ret_val  = new BBLData(out_stream.toByteArray());
			}
			else
		        rcvrError.setError(spError.getError());
		  }
		  catch(IOException e) {
			rcvrError.setError(String.format("IOException: %s", e.getMessage()));
		  }
		  finally {
		    if (file_reader!=null)
		    	file_reader.close();
		  }
	    }
			
		return ret_val;			  
	}		
	
	//-----------------------------------------------------------------------------------------------------
    // stringWithData return a String representation of a BBLData object.
    //-----------------------------------------------------------------------------------------------------
	public static String stringWithData(IBBLData rcvrStr) {
		if (rcvrStr==null)
			return null;
				
		return new String(((BBLData)rcvrStr).asByteArray());
	}
	
	//-----------------------------------------------------------------------------------------------------
    // stringWithData return a String representation of a BBLData object using the given encoding.
    //-----------------------------------------------------------------------------------------------------
	public static String stringWithData(IBBLData rcvrStr, String strEncoding) {
		if (rcvrStr == null)
			return null;
				
		if (strEncoding == null)
			return stringWithData(rcvrStr);

		try
		{
			return new String(((BBLData)rcvrStr).asByteArray(), strEncoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown encoding name gives null rather than an exception.
			return null;
		}
	}

	//-----------------------------------------------------------------------------------------------------
    // withNumber creates a BBLData object from a number. 
    //-----------------------------------------------------------------------------------------------------
	public static IBBLData withNumber(Number usrNumber) 
	{
		if (usrNumber==null)
			return null;
				
		return new BBLData(usrNumber.toString().getBytes());
	}	
	
	//-----------------------------------------------------------------------------------------------------
    // numberWithData return Number object from a BBLData object.
    //-----------------------------------------------------------------------------------------------------
	public static Number numberWithData(IBBLData rcvrNumber) {
		if (rcvrNumber==null)
			return null;
				
		final String numStr = stringWithData(rcvrNumber);
		
		// Check if the Number string contains a decimal point
		// If so return as a Double, otherwise return as a Long
		if (numStr.contains("."))
			return Double.parseDouble(numStr);
		else
			return Long.parseLong(numStr);
	}
	
	//-----------------------------------------------------------------------------------------------------
	// stringWithDataToMaxLength return a String representation of a BBLData object.
	//-----------------------------------------------------------------------------------------------------
	public static String stringWithDataToMaxLength(IBBLData rcvrStr, int usrMaxLength) {
		if (rcvrStr == null)
			return null;
				
		// Determine length of data corresponding to BBLData array  
		final long lenInBytes = rcvrStr.length();
		// Data longer than usrMaxLength bytes is cut to its first usrMaxLength bytes.
		final int maxLen = usrMaxLength;

		if (lenInBytes <= maxLen) 
			return new String(((BBLData)rcvrStr).asByteArray());
		else
			return new String(((BBLData)rcvrStr).asByteArray(), 0, maxLen);
	}
}
