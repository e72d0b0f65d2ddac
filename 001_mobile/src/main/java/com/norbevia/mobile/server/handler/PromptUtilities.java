package com.norbevia.mobile.server.handler;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
  * This class is a collection of utility methods used for managing prompt
  *     answers.
  */

@SuppressWarnings("unchecked")

public final class PromptUtilities {
	
	//****************************************
	// Constants
	//****************************************
	
	/**
	 * These are tokens used in the simplified prompt value syntax.
	 */
	private static final String CDATA_END = "]]>";
	private static final String CDATA_START = "<![CDATA[";
	private static final String NULL_TOKEN = "<NULL>";
	private static final String MAX_TOKEN = "<MAX>";
	private static final String MIN_TOKEN = "<MIN>";
	private static final String NONE_TOKEN = "<NONE>";
	
	/**
	 * These are alternate representations of "false" in boolean XML parameters.
	 */
	private static final String NUMERIC_FALSE = "0";
	private static final String FALSE = "false";
	
	/**
	 * These are alternate representations of "true" in boolean XML parameters.
	 */
	private static final String NUMERIC_TRUE = "1";
	private static final String TRUE = "true";
	
	/**
	 * This is a regex pattern which can be used to ensure a storeID is valid.
	 */
	private static final Pattern storeIdPattern = Pattern.compile("^i[a-fA-F0-9]{32}$");
	
	private static final Pattern uuidPattern = Pattern.compile("[\\w]{8}-[\\w]{4}-[\\w]{4}-[\\w]{4}-[\\w]{12}");
	
	private static final Pattern storeIdPathPattern = Pattern.compile("^storeID\\(\"([\\w\\W]*)\"\\)$");
	
	/**
	 * This is the RDS namespace
	 */
	private static Namespace rdsNamespace = new Namespace("rds", "http://developer.norbevia.com/schemas/rds/types/2");
	
	/**
	 * This is the label used to wrap prompt answers.
	 */
	private static final String PROMPT_ANSWERS = "promptAnswers";
	
	public static final String COPYRIGHT_NOTICE = "Licensed Materials - Property of Example Corp"
		+ "\n\n"
		+ "BI and PM: CCS"
		+ "\n\n"
		+ "(C) Copyright Example Corp. 2005, 2009"
		+ "\n\n"
		+ "US Government Users Restricted Rights - Use, duplication or disclosure "
		+ "restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Returns true if and only if the string is null or empty
	 * 
	 * @param str the String to inspect
	 * @return true if and only if the string is null or empty. Returns false
	 *     otherwise.
	 */
	static public boolean isNullOrEmpty(String str) {
		
		if (str == null) return true;
		
		if (str.length() > 0) return false;
		
		return true;
	}
	
	/**
	 * Returns true if and only if the string is null or blank.
	 * 
	 * @param str the String to inspect
	 * @return true if and only if the string is null or blank. Returns false
	 *     otherwise.
	 */
	static public boolean isNullOrBlank(String str) {
		
		boolean retVal = isNullOrEmpty(str);
		
		// Reached only when str is non-null, so trim is never called on null.
		if(!retVal) retVal = str.trim().length() == 0;
		
		return retVal;
	}
	
	/**
	 * Parses the boolean value represented in the input text.
	 * @param text
	 *     Text to parse as an XML boolean.  Whitespace must have already been
	 *     removed.
	 * @return
	 *     The boolean equivalent of <code>text</code>
	 * @throws NullPointerException
	 *     If <code>text</code> is <code>null</code>
	 * @throws IllegalArgumentException
	 *     If <code>text</code> does not match one of the permitted values.
	 */
	static public boolean parseXMLBoolean(String text) {
		if(text == null) throw new NullPointerException();
		
		// Textual forms ignore case; numeric forms must be exactly "1" or "0".
		if (text.equalsIgnoreCase(TRUE)) return true;
		if (text.equals(NUMERIC_TRUE)) return true;
		if (text.equalsIgnoreCase(FALSE)) return false;
		if (text.equals(NUMERIC_FALSE)) return false;
		
		throw new IllegalArgumentException();
	}
	
	/**
	 * Parses an optional boolean value from an XML element in the input text,
	 *     using a passed-in default value.
	 *     It does not throw NPE on null, it's 'Optional...'
	 * @param text
	 *     the text to parse
	 * @param defaultValue
	 *     the default value
	 * @return
	 *     the parsed value
	 * @throws
	 *     IllegalArgumentException if parsing fails
	 */
	static public boolean parseOptionalXMLBoolean(String text, boolean defaultValue) {
		if (isNullOrEmpty(text)) return defaultValue;
		return parseXMLBoolean(text);
	}
	
	/**
	 * Parses an optional boolean value from an object, which is either a
	 *     String or a Boolean, using a passed-in default value.
	 * @param obj
	 *     the object to parse
	 * @param defaultValue
	 *     the default value
	 * @return
	 *     the parsed value
	 * @throws
	 *     IllegalArgumentException if parsing fails
	 */
	static public boolean parseOptionalObjectBoolean(Object obj, boolean defaultValue) {
		if (obj == null) return defaultValue;
		if (obj instanceof String) return parseOptionalXMLBoolean((String)obj, defaultValue);
		// Any other type than String or Boolean throws ClassCastException.
		return ((Boolean)obj).booleanValue();
	}
	
	/**
	 * Converts a boolean to an XML boolean.
	 * @param bool
	 *    The boolean value to convert
	 * @return
	 *    Either "true" or "false"
	 */
	static public String booleanToXMLBoolean(boolean bool)
	{
		return bool ? TRUE : FALSE;
	}
	
	/**
	 * Encode a string into an IRI string.
	 * 
	 * Spaces become %20, characters above U+00FF and ';' are written in the
	 * _xHHHH form, and all other characters are URL encoded as UTF-8.
	 * 
	 * The ignorePathSeps parameter controls if the forward slashes should be
	 * converted to IRI encoded form, or if they should be allowed through
	 * unmodified.
	 * 
	 * @param text the string to encode
	 * @param ignorePathSeps true to let forward slashes through unmodified
	 * @return the encoded string
	 */
	public static String IRIEncode(String text, boolean ignorePathSeps)
	{
		try {
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i != text.length(); i++) {
				char c = text.charAt(i);
				if (ignorePathSeps && c == '/') {
					buff.append(c);
				} else if (c == ' ') {
					buff.append("%20");
				} else if (c > 255 || c == ';') {
					encodeChar(buff, c);
				} else {
					// Each character is encoded alone, so a surrogate pair is never seen here;
					// surrogates are above 255 and take the _x form instead.
					buff.append(URLEncoder.encode(new String(new char[] { c }), "utf-8"));
				}
			}
			return buff.toString();
		} catch (UnsupportedEncodingException e) {
			// Ah .. this should never really happen!
			// It's more or less here to make Java happy ..
		}
		// if this happens the text is returned without any encoding
		return text;
	}
	
	/**
	 * Replaces XML special characters such as '&', '<', and '>'
	 *     with their XML entity representations
	 * @param sXML XML to escape
	 * @return XML with illegal characters escaped
	 */
	public static String escapeXML(String sXML) {
		
		StringBuffer sBuffer = new StringBuffer(sXML);
		int iPos;
		
		// Runs before the other loops so the '&' of entities inserted later is not escaped again.
		// Each pass restarts the search one past the replaced character, so a new "&amp;" is never
		// rescanned: "a&b" becomes "a&amp;b".
		for (iPos = 0; sBuffer.toString().indexOf('&', iPos) != -1; iPos++) {
			iPos = sBuffer.toString().indexOf('&', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&amp;");
		}
		
		for (iPos = 0; sBuffer.toString().indexOf('<', iPos) != -1; iPos++) {
			iPos = sBuffer.toString().indexOf('<', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&lt;");
		}
		
		for (iPos = 0; sBuffer.toString().indexOf('>', iPos) != -1; iPos++) {
			iPos = sBuffer.toString().indexOf('>', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&gt;");
		}
		
		for (iPos = 0; sBuffer.toString().indexOf('\'', iPos) != -1; iPos++) {
			iPos = sBuffer.toString().indexOf('\'', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&apos;");
		}
		
		for (iPos = 0; sBuffer.toString().indexOf('\"', iPos) != -1; iPos++) {
			iPos = sBuffer.toString().indexOf('\"', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&quot;");
		}
		
		for (iPos = 0; sBuffer.toString().indexOf('{', iPos) != -1; iPos++) {
			iPos = sBuffer.toString().indexOf('{', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&#123;");
		}
		
		return sBuffer.toString();
	}
	
	public static String unescapeXML(String sXML)
	{
		StringBuffer sBuffer = new StringBuffer (sXML.length ());
		int i = 0;
		
		while (i < sXML.length ())
		{
			if (sXML.charAt (i) == '&')
			{
				// An '&' with no later ';' falls through and is copied as a literal character.
				int endIndex = sXML.indexOf (';', i);
				
				if (endIndex > -1)
				{
					String encodedValue = sXML.substring (i + 1, endIndex);
					
					if (encodedValue.equals ("amp"))
					{
						sBuffer.append ('&');
					}
					
					else if (encodedValue.equals ("lt"))
					{
						sBuffer.append ('<');
					}
					
					else if (encodedValue.equals ("gt"))
					{
						sBuffer.append ('>');
					}
					
					else if (encodedValue.equals ("apos"))
					{
						sBuffer.append ('\'');
					}
					
					else if (encodedValue.equals ("quot"))
					{
						sBuffer.append ('"');
					}
					
					else
					{
						// An unknown entity copies only the '&' and resumes at the next character,
						// so "&#123;" stays as written rather than being decoded.
						sBuffer.append (sXML.charAt (i ++));
						
						continue;
					}
					
					i = endIndex + 1;
					
					continue;
				}
			}
			
			sBuffer.append (sXML.charAt (i ++));
		}
		
		return sBuffer.toString ();
	}
	
	public static void writeToFile (String filePath, String textToWrite)
		throws UnsupportedEncodingException, IOException
	{
		// getBytes uses the platform default charset, so the file's bytes depend on the host.
		byte[] l_data = textToWrite.getBytes();
		
		OutputStream outputStream = null;
		
		outputStream = new BufferedOutputStream (new FileOutputStream(filePath));
		
		outputStream.write (l_data, 0, l_data.length); 
		
		outputStream.flush();
		// If write throws, the stream is not closed.
		outputStream.close();
	}
	
	static public void processSimplifiedRESTParameters(BIBusEnvelope request,
		Element data) throws CMException
	{
		List simplified_parms = request.getFormFieldValues();
		
		Iterator it = simplified_parms.iterator();
		
		while(it.hasNext())
		{
			Element search = null;
			NameValuePair node = (NameValuePair) it.next();
			
			String param = node.getName();
			
			// Same rule as processSimplifiedRESTParameter: only "p_" fields are used and the
			// prefix is dropped.
			if(param.startsWith("p_"))
			{
				param = param.substring(2);
				
				String value = node.getValue();
				
				Element values = findPromptValues(data, param);
				
				if(values == null)
				{
					Element pval = data.addElement("promptValues");
					
					Element pname = pval.addElement("name");
					
					pname.setText(param);
					
					values = pval.addElement("values");
				}
				
				parseValueString(values, value);
			}
		}
	}
	
	public static Element convertPromptAnswers(List<String> inputPromptParms)
	{
		Element document = DocumentHelper.createElement(new QName(PROMPT_ANSWERS, rdsNamespace));
		
		if (inputPromptParms != null && inputPromptParms.size() > 0)
		{
			for(Iterator it = inputPromptParms.iterator();it.hasNext();)
			{
				String parameter = (String)it.next();
				// split never returns an empty array for a non-empty input, so the else branch
				// below is reached only for the empty string, where it throws and is skipped.
				String[] parameterArray = parameter.split ("&");
				
				if(parameterArray.length > 0)
				{
					for(int i =0; i< parameterArray.length; i++)
					{
						try
						{
							// A piece with no '=' makes indexOf return -1 and substring throw; the
							// catch skips just that piece. A value containing '=' keeps everything
							// after the first one.
							String name = parameterArray[i].substring(0, parameterArray[i].indexOf("="));
							String value = parameterArray[i].substring(parameterArray[i].indexOf("=") + 1,parameterArray[i].length());
							
							processSimplifiedRESTParameter(name, value, document);
						}
						catch(Exception e)
						{
							continue;
						}
					}
				}
				else
				{
					try
					{
						String name = parameter.substring(0, parameter.indexOf("="));
						String value = parameter.substring(parameter.indexOf("=") + 1,parameter.length());
						
						processSimplifiedRESTParameter(name, value, document);	
					}
					catch(Exception e)
					{
						continue;
					}
				}
			}
		}
		
		return document;
	}
	
	static public void processSimplifiedRESTParameter(String param, String value, Element data)
		throws CMException
	{
		// Only names with the "p_" prefix are prompt parameters; the prefix is stripped to get the
		// prompt name. Repeated names add further items under the same values element, so
		// "p_x=1&p_x=2" gives one prompt with two items.
		if(param.startsWith("p_"))
		{
			param = param.substring(2);
			
			Element values = findPromptValues(data, param);
			
			if(values == null)
			{
				Element pval = data.addElement("promptValues");
				
				Element pname = pval.addElement("name");
				
				pname.setText(param);
				
				values = pval.addElement("values");
			}
			parseValueString(values, value);
		}
	}
	
	/**
	 * Finds the values element of the promptValues entry with the given name,
	 *     comparing the name as text instead of building an XPath from it.
	 */
	private static Element findPromptValues(Element data, String param)
	{
		for(Iterator it = data.elementIterator("promptValues"); it.hasNext();)
		{
			Element pval = (Element) it.next();
			
			Element values = pval.element("values");
			
			// Comparing the name text directly means a prompt name containing quotes or brackets
			// cannot alter the lookup. Entries without a values child are ignored, so a new entry
			// is created beside them.
			if(values != null && param.equals(pval.elementText("name")))
			{
				return values;
			}
		}
		return null;
	}
	
	public static void addValueElement(Element parent, QName name, String value)
	{
		Element child = parent.addElement(name);
		
		child.setText(value);
	}
	
	/**
	 * Parse a string value element into rds values.
	 */
	private static void parseValueString(Element parent, String valueString)
		throws CMException
	{
		// <NONE> adds no item at all, so the prompt keeps whatever values element exists, possibly
		// empty.
		if(noValue(valueString)) return;
		
		ArrayList<String> valueList = new ArrayList<String>();
		
		// a value wrapped in CDATA may contain a colon, so the range
		// separator is searched for after the end of the CDATA section
		int split = -1;
		
		if(valueString.startsWith(CDATA_START))
		{
			
			int end = valueString.indexOf(CDATA_END);
			
			// The colon search starts at the CDATA end marker, so "<![CDATA[a:b]]>:c" splits into
			// "<![CDATA[a:b]]>" and "c". If the marker is absent, indexOf returns -1 and the
			// search starts from the beginning.
			split = valueString.indexOf(':', end);
			
		}
		else
		{
			
			split  = valueString.indexOf(':');
			
		}
		
		if(split != -1)
		{
			
			// Only the first colon splits; a plain "1:2:3" gives start "1" and end "2:3". An empty
			// side such as ":5" produces an empty start value rather than an omitted one; only
			// <MIN> and <MAX> omit the bounds.
			String val1 = valueString.substring(0, split);
			
			String val2 = valueString.substring(split+1, valueString.length());
			
			valueList.add(removeCDATA(val1));
			
			valueList.add(removeCDATA(val2));
			
		}
		else
		{
			
			valueList.add(removeCDATA(valueString));
			
		}
		
		if(valueList.size() > 1)
		{
			Element item = parent.addElement("item");
			
			Element rangePValue = item.addElement("RangePValue");
			
			Element inclusive = rangePValue.addElement("inclusive");
			
			inclusive.setText("1");
			
			if(hasStart(valueList.get(0)))
			{
				Element start = rangePValue.addElement("start");
				
				addSimplePValue(valueList.get(0), start);
			}
			
			if(hasEnd(valueList.get(1)))
			{
				Element end = rangePValue.addElement("end");
				
				addSimplePValue(valueList.get(1), end);
			}
		}
		else
		{
			Element item = parent.addElement("item");
			
			Element simplePValue = item.addElement("SimplePValue");
			
			addSimplePValue(valueList.get(0), simplePValue);
		}		
	}
	
	/**
	 * Strip CDATA wrapping from a range value.
	 */
	private static String removeCDATA(String value)
	{
		if(value.startsWith(CDATA_START))
		{
			
			value = value.replace(CDATA_START, "");
			
			value = value.replace(CDATA_END, "");
			
			// The CDATA content is escaped here and unescaped again in addSimplePValue, so a raw
			// '&' or '<' inside CDATA reaches the element text unchanged. Every occurrence of both
			// markers is removed, not only the outer ones.
			return escapeXML(value);
		}
		
		return value;
	}
	
	/**
	 * Returns true if this range has a start element.
	 */
	private static boolean hasStart(String value)
	{
		if(PromptUtilities.MIN_TOKEN.equals(value)) return false;
		
		return true;
	}
	
	/**
	 * Returns true if this range has an end element.
	 */
	private static boolean hasEnd(String value)
	{
		if(PromptUtilities.MAX_TOKEN.equals(value)) return false;
		
		return true;
	}
	
	/**
	 * Returns true if the parameter was passed with no value.
	 */
	private static boolean noValue(String value)
	{
		if(PromptUtilities.NONE_TOKEN.equals(value)) return true;
		
		return false;
	}
	
	/**
	 * Returns true if the value is a null representation.
	 */
	private static boolean isNullToken(String value)
	{
		if(PromptUtilities.NULL_TOKEN.equals(value)) return true;
		
		return false;
	}
	
	public static void addSimplePValue(String value, Element simplePValue)
	{
		Element inclusive = simplePValue.addElement("inclusive");
		inclusive.setText("1");
		
		Element useVal = simplePValue.addElement("useValue");
		
		if(isNullToken(value))
		{
			useVal.addAttribute(
					new QName("nil",
						new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")),
						"true");
		}
		else
		{
			// Values outside CDATA are also unescaped, so "&lt;" passed in the query arrives as
			// '<'. An entity other than the five known names is copied through as written.
			useVal.setText(PromptUtilities.unescapeXML(value));
		}
		
		Element dispVal = simplePValue.addElement("displayValue");
		
		if(isNullToken(value))
		{
			dispVal.addAttribute(
					new QName("nil",
						new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")),
						"true");
		}
		else
		{
			dispVal.setText(PromptUtilities.unescapeXML(value));
		}
		
	}
	
	static public void addCookiesToMethod(HttpMethodBase method, Cookie[] cookies)
	{
		String cookieString = getCookiesString(cookies);
		method.addRequestHeader("Cookie", cookieString);
	}
	
	static public String getCookiesString(Cookie[] cookies)
	{
		String cookieString = "";

		// Every pair, including the last, ends in "; ". An empty array gives an empty header
		// value.
		for(int i=0; i<cookies.length;i++)
		{
			cookieString += (cookies[i].getName())
				+ "="
				+ (cookies[i].getValue())
				+ "; ";
		}
		return cookieString;
	}
	
	/**
	 * Parses XML text with loading of external DTDs and external
	 * entities disabled.
	 */
	public static Document parseText (String value)
		throws DocumentException
	{
		try
		{
			SAXReader reader = new SAXReader (false);
			// External DTDs and external entities are turned off, so parsing never fetches or
			// reads outside content. Any failure, including an unsupported feature, is rethrown as
			// DocumentException.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			return reader.read(new StringReader (value));
		}
		catch (Exception e)
		{
			throw new DocumentException(e);
		}
	}
	
	/**
	 * Creates a non-validating reader with external DTDs and external
	 * entities disabled, as in {@link #parseText(String)}. If the features
	 * cannot be set a plain non-validating reader is returned.
	 * 
	 * @return the reader
	 */
	public static SAXReader getSAXReader() {
		try
		{
			SAXReader reader = new SAXReader(false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			return reader;
		}
		catch (Exception e) {
			// do nothing
		}
		// Reached when a feature cannot be set; this reader keeps the parser's default entity
		// handling.
		return new SAXReader (false);
	}
	
	public static void encodeChar(StringBuffer buff, char ch)
	{
		buff.append("_x");
		String hex = Integer.toHexString((int)ch);
		// Pads the hex value to four digits: ';' (0x3b) becomes "_x003b". A char is at most
		// 0xFFFF, so the value never exceeds four digits.
		for (int j = 4 - hex.length(); j>0; j--) buff.append('0');
		buff.append(hex);
	}
	
	public static boolean isStoreIdValid(String storeId)
	{
		// The anchors make find behave like a full match: 'i' followed by exactly 32 hex digits. A
		// null argument throws NullPointerException.
		return storeIdPattern.matcher(storeId).find();
	}
	
	public static boolean isUUIDValid(String uuid)
	{
		boolean isValid = false;
		
		if(null != uuid)
		{
			Matcher matcher = uuidPattern.matcher(uuid);
			
			// find without anchors accepts a match anywhere in the string, and \w also admits
			// letters beyond hex and '_'.
			isValid = matcher.find();
		}
		
		return isValid;
	}
	
	public static boolean isStoreIdPathValid(String storeIdPath)
	{
		Matcher matcher = storeIdPathPattern.matcher(storeIdPath);
		// A string that does not have the storeID("...") form counts as valid; only the quoted id
		// inside the wrapper is checked.
		if (matcher.find())
			return isStoreIdValid(matcher.group(1));
		return true;
	}
	
	public static Object resizeArray(Object oldArray, int newSize)
	{
		// getLength throws IllegalArgumentException for a non-array before the isArray check below
		// is reached.
		int oldSize = java.lang.reflect.Array.getLength(oldArray);
		
		Class type = oldArray.getClass();
		
        if (!type.isArray()) {
        	return null;
        }
        
        Class elementType = type.getComponentType();
        Object newArray = java.lang.reflect.Array
        	.newInstance(elementType, newSize);
        
        // Shrinking drops trailing elements; growing leaves the new slots at the element type's
        // default value.
        int preserveLength = Math.min(oldSize, newSize);
        
        if (preserveLength > 0) {
        	System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
        }
        
        return newArray;
	}
	
	/**
	 * Create a HTTP client / connection to a URL
	 * 
	 * For https URLs the client is created through the CAM factory,
	 * otherwise a plain client is returned.
	 * 
	 * @param url the URL to connect to
	 * @return the client
	 * @throws CMException if the secure client cannot be created
	 */
	public static HttpClient createClientConnection(URL url) throws CMException
	{
		try
		{
			HttpClient client;
			
			if(url.getProtocol().equalsIgnoreCase("https"))
			{
				CAMFactory cf = new CAMFactory();
				
				try {
					
					// A failed initialization is ignored, and createHttpClient is still called on
					// the factory.
					cf.initialize (("<initializeDocument>" + "<serviceID>reportDataService</serviceID>"
							+ "</initializeDocument>").getBytes ());
					
				} catch(Exception e) {
					// a failed initialization is tolerated; the client
					// is still created below
				}
				
				client = cf.createHttpClient(url);
			}
			else
			{
				client = new HttpClient();
			}
			return client;
		}
		catch (CAMCryptoException e)
		{
			// A CAM crypto failure loses its detail and is reported only as a generic CMException.
			throw new CMException (0, "UNKNOWN");
		}
	}
	
	public static String escapeRegExp(String input)
	{
		// Backslashes are doubled first so the backslashes added for '$' are not doubled again.
		// The result is intended for use as a replaceAll replacement, where '\\' and '$' are
		// special.
		String output = input.replaceAll("\\\\", "\\\\\\\\");
		
		return output.replaceAll("\\$", "\\\\\\$");
	}
	
	public static String removeNamespaceFormSpec(String spec)
    {
        if (spec != null && spec.length() > 0)
        {
            int iStartIndex = spec.indexOf("<report");
            // If no "<report" is found, the search starts at -1, which indexOf treats as 0, so the
            // first '>' in the spec is used.
            int endTagIndex = spec.indexOf(">", iStartIndex);
            // With no '>', everything after the first character is kept after the new "<report>"
            // tag.
            if(endTagIndex < 0)
            	endTagIndex = 0;
            return "<report>" + spec.substring(endTagIndex + 1);
        }
        return "";
    }
}
