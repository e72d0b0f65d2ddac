/*
 * Turns any throwable into display data: an error code, a code string, a localized message and
 * details. A CMException supplies its code and message parameters, and the code as a decimal
 * string is the resource key for the message. Fallbacks cover a missing message, the demo code
 * 2011 and details that contain the server-unreachable id.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;

public class ExceptionCracker {
	
	
	private static final Class CLASS = ExceptionCracker.class;

	
	public static class Data
	{
		public int errorCode;
		public String errorCodeString;
		public String message;
		public String details;
		public String stackTrace;
	}
	

	public static Data crackException(Throwable ex, IResourceManager resourceManager)
	{
		Data data = new Data();
		String[] params = null;

		if (ex instanceof CMException)
		{
			CMException cmex = (CMException)ex;
			params = cmex.getErrorParams();
			data.errorCode = cmex.getErrorCode();
		}
		else
		{
			// Any other throwable gets the generic code 2000 and no message parameters.
			data.errorCode = 2000;
		}

		data.details = ex.toString();
		String key = Integer.toString(data.errorCode);
		try
		{
			data.message = resourceManager.formatString(key, params);
		}
		catch (Exception e)
		{
			data.message = null;
		}

		if (data.message == null || data.message.length() == 0)
		{
			VM.log(CLASS, 2, "no message for error code: " + data.errorCode);

			data.message = resourceManager.formatString(CMIDs.UNKNOWN_ERROR_CODE, key);
			data.errorCodeString = key;
		}
		else
		{
			// A found message's first word becomes the code string, e.g. "E12 Bad login" gives
			// "E12" and "Bad login"; a message with no space keeps the numeric key as code string.
			int space = data.message.indexOf(" ");
			if (space > -1)
			{
				data.errorCodeString = data.message.substring(0, space);
				data.message = data.message.substring(space + 1);
			}
			else
			{
				data.errorCodeString = key;
			}
		}

		data.details = data.errorCodeString + "\n" + ex.toString();

		// special details for the demo exception
		if (data.errorCode == 2011)
		{
			data.details = resourceManager.loadString(CMIDs.DEMO_EXCEPTION_DETAILS);
		}

		// override message in the case of server unreachable
		if (data.details != null && data.details.indexOf(CMIDs.SERVER_UNREACHABLE) != -1)
		{
			data.message = resourceManager.loadString(CMIDs.SERVER_UNREACHABLE);
		}

		return data;
	}
	
}
