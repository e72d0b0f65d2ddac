package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.internal.configuration.bibusenv.HttpAsynchConversationState;
import com.norbevia.mobile.internal.configuration.bibusenv.HttpAsynchConversationStateImpl;
import com.norbevia.mobile.internal.configuration.bibusenv.HttpAsynchDataOutput;
import com.norbevia.mobile.internal.configuration.bibusenv.HttpAsynchDataOutputImpl;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Viewer Serivce Helper class
 *
 */
public class ViewerServiceHelper {
	
	/**
	 * @param runResponse Response of _run command
	 * @return JSONObject Json object for received response/null in case of parsing error
	 */
	public static JSONObject parseRunResponse(String runResponse) {		
		try {
			// We expect response in following format -  initViewer({<json string>});
			Pattern urlPattern = Pattern.compile("initViewer\\((.*)\\);",Pattern.CASE_INSENSITIVE);			
			// The match is greedy, so everything between the first "initViewer(" and the last ");"
			// is taken as the JSON text. Case is ignored in the match.
			Matcher matcher = urlPattern.matcher(runResponse);			
			if (!matcher.find()) {
				return null;
			}			
			String jsonString = matcher.group(1);			
			// The cast assumes a JSON object; an array payload would throw ClassCastException,
			// which neither catch clause handles.
			JSONObject obj = (JSONObject) JSON.parse(jsonString);			
			return obj;
		} catch(NullPointerException npex) {
			return null;
		}  catch(IOException ioex) {
			return null;
		} 
	}
	
	/**
	 * @param waitResponse Response of _wait command
	 * @return JSONObject Json object for received response/null in case of parsing error
	 */
	public static JSONObject parseWaitResponse(String waitResponse){
		try {
			HttpAsynchDataOutput output = new HttpAsynchDataOutputImpl(waitResponse);
			// Without a state fragment there is nothing to build a conversation state from, so
			// null is returned.
			if(output.getStateXmlFragment() == null){
				//the response does not contain state info
				return null;
			}
			
			HttpAsynchConversationState state = new HttpAsynchConversationStateImpl(output.getStateXmlFragment());
			return state.getConversationState();
		}
		catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * @param completeResponse
	 * @return html string
	 * @throws Exception
	 */
	public static String getHtmlFragment(String completeResponse) throws Exception{
		HttpAsynchDataOutput output = new HttpAsynchDataOutputImpl(completeResponse);
		return output.getHtmlFragment();
	}
	
	/**
	 * Turns a missing substring into a CMException so callers can fall back without checking for
	 * -1.
	 */
	private static int getSubstringIndex(String aSubstring, String aString) throws Exception{
		int index = aString.indexOf(aSubstring);
		if (-1 == index) throw new CMException(1000, "Unable to find substring!");
		
		return index;
	}
	
	private static String getStringBeforePlaceHolder (String httpResponse,String placeHolder) throws Exception{
		int beginIndex = getSubstringIndex(placeHolder, httpResponse);
		String before = httpResponse.substring(0,beginIndex);
		return before;
	}
	
	private static String getStringAfterPlaceHolder(String httpResponse, String placeHolder) throws Exception{
		// Skips past the placeholder itself, e.g. placeholder "%%" found at index 5 gives an end
		// index of 7.
		int endIndex = getSubstringIndex(placeHolder, httpResponse) + placeHolder.length();
		return httpResponse.substring(endIndex);
	}
	
	/**
	 * Replaces only the first occurrence of the placeholder. Returns the container unchanged when
	 * the placeholder is absent or an argument is null.
	 */
	public static String injectData(String container, String data, String placeHolder) {
		String before = null, after = null;
		try{
			before = getStringBeforePlaceHolder(container, placeHolder);	
			after = getStringAfterPlaceHolder(container, placeHolder);
		}
		catch(Exception ex){
			//Do nothing and return original
			return container;
		}
		
		return before + data + after;
	}
}
