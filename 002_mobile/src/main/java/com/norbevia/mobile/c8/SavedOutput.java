/*
 * Builds an in-memory record of one saved report output from a C8CMClass: its format, store ID,
 * creation time, burst key, search path, locale and, from the ancestor list, a parent ID and
 * parent search path. createSavedOutput is the factory that fills these fields. The object can
 * then be rendered as an XML "output" element, ordered by creation time with isNewer, or matched
 * against a locale through LocaleHelper. Content is attached separately with setInputStream.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8Helper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.LocaleHelper;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.standardedition.DOM4JUtil;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.Element;

public class SavedOutput
{
    /**
     * Set from the item's "storeID" value and rendered as the "storeId" attribute.
     */
    private String storeID;
    private String locale;
    private Date creationTime;
    private SavedOutputType savedOutputType;
    private InputStream inputStream;
    /**
     * The literal "<null>" here means no burst key, and renderAsXML leaves the attribute out in
     * that case.
     */
    private String burstValue;
    private String searchPath;
    /**
     * Stays null when no qualifying ancestor has a storeID, which is how renderAsXML decides
     * whether to emit "promptId".
     */
    private String parentID;
    private String parentSearchPath;
    
    
    public void setParentID(String parentID)
    {
    	this.parentID = parentID;
    }
    
    public void setParentSearchPath(String parentSearchPath)
    {
    	this.parentSearchPath = parentSearchPath;
    }
    
    
    public void setSavedOutputType(SavedOutputType type)
    {
        this.savedOutputType = type;
    }
    
    
    /**
     * Reads each field from cmClass, resolves the parent ID and parent search path from the
     * ancestors, then parses the creation time. A timestamp that does not match the pattern raises
     * CMException 1106 after the other fields are already read, so no partial object is returned.
     */
    public static SavedOutput createSavedOutput(C8CMClass cmClass) throws CMException
    {
        SavedOutput reportOutput = new SavedOutput();
       
        reportOutput.savedOutputType = SavedOutputType.parse(cmClass.getValue("format", "<null>"));
        reportOutput.storeID = cmClass.getValue("storeID", "<null>");
        String creationDate = cmClass.getValue("creationTime", "<null>");
        
        // A fixed POSIX US locale keeps parsing the same whatever the JVM's default locale is.
        Locale timeStampLocale = new Locale("en", "US", "POSIX");
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timeStampLocale);
        // The pattern reads 'Z' as plain text rather than as a zone, so the formatter's own zone
        // decides how the wall-clock digits are read; setting it to Zulu treats them as UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("Zulu"));
        reportOutput.burstValue = cmClass.getValue("burstKey", "<null>");
        reportOutput.searchPath = cmClass.getValue("searchPath", "<null>");
        
        // Neither lookup can throw, because getElementsFromAncestors catches every exception; on
        // failure the parent fields simply stay null.
        getParentID(cmClass, reportOutput);
        getParentSearchPath(cmClass, reportOutput);
        
        try
        {
            reportOutput.creationTime = sdf.parse(creationDate);
        }
        catch (ParseException e)
        {
            throw new CMException(1106, e);
        }
        
        reportOutput.locale = cmClass.getValue("locale", "<null>");
        
        return reportOutput;
    }


	/**
	 * Walks ancestors/value/item children in document order and collects the text of the child
	 * element named by elementType, skipping items whose cracked objectClass is 50 or 58. Because
	 * the try surrounds the whole loop, the first exception ends the walk. Whatever was collected
	 * up to that point is returned. For example, a missing "value" element under "ancestors"
	 * yields an empty list.
	 */
	private static List<String> getElementsFromAncestors(C8CMClass cmClass, SavedOutput reportOutput, String elementType) 
	{
		List<String> ancestorElements = new ArrayList<String>();
		
        try 
        {  
	        //Collect the given element of every ancestor except object classes 50 and 58
	        Element ancestorsEl = cmClass.getItemElement().element("ancestors");
            
	        if (ancestorsEl != null) 
	        {
	        	Element valEl = ancestorsEl.element("value");
	            Iterator ancestors_iterator = valEl.elementIterator("item");
	            Element el;
	        
	            while (ancestors_iterator.hasNext()) 
	            {
	                el = (Element)ancestors_iterator.next();
	                
	                if (el != null) 
	                {
	                    Element objectClassEl = el.element("objectClass");
	                    String cmClassObject = objectClassEl.getText();
	                    if (C8Helper.crackObjectClass(cmClassObject, null) != 50
	                            && C8Helper.crackObjectClass(cmClassObject, null) != 58)
	                    {
		                    Element storeIdEl = el.element(elementType);
		                    String value = storeIdEl.getText();
		                    if (value != null)
		                    {
		                    	ancestorElements.add(value);
		                    }
	                    }
	                }
	            }
	        }
        } 
        catch (Exception e) 
        {
            //eat any exceptions here
        }
        return ancestorElements;
	}
    
    private static void getParentSearchPath(C8CMClass cmClass, SavedOutput reportOutput)
    {
    	String elementType = "searchPath";
    	List<String> ancestorElements = getElementsFromAncestors(cmClass, reportOutput, elementType);
        // The last qualifying item in document order is taken. For ancestors A, B (class 58) and
        // C, the parent search path is C's.
        if(ancestorElements.size() != 0)
        {
        	reportOutput.setParentSearchPath(ancestorElements.get(ancestorElements.size()-1));
        }
    }
    
    
    private static void getParentID(C8CMClass cmClass, SavedOutput reportOutput)
    {
    	String elementType = "storeID";
    	List<String> ancestorElements = getElementsFromAncestors(cmClass, reportOutput, elementType);
        // Same rule as the search path: with no qualifying ancestor, parentID keeps its null
        // value.
        if(ancestorElements.size() != 0)
        {
        	reportOutput.setParentID(ancestorElements.get(ancestorElements.size()-1));
        }
    }
    
    
    /**
     * Appends one pretty-printed "output" element to result. The element's "cmPath" comes from the
     * parent search path, not from this output's own searchPath.
     */
    public void renderAsXML(StringBuffer result)
    {
        Element eOutput = DOM4JUtil.df.createElement("output");
        DOM4JUtil.addAttribute(eOutput, "savedOutputType", getFormat());
        DOM4JUtil.addAttribute(eOutput, "storeId", this.storeID);
        DOM4JUtil.addAttribute(eOutput, "creationTime", CMStringHelper2.formatDateTime(this.creationTime));
        DOM4JUtil.addAttribute(eOutput, "cmPath", this.parentSearchPath);
        if(!burstValue.equals("<null>"))
        	DOM4JUtil.addAttribute(eOutput, "burstValue", this.burstValue);
        if(parentID != null)
        	DOM4JUtil.addAttribute(eOutput, "promptId", this.parentID);
        result.append(DOM4JUtil.prettyPrint(eOutput));
    }
    
    
    public String getSearchPath()
    {
        return searchPath;
    }
    
    
    public String getStoreID()
    {
        return storeID;
    }
    
    
    public String getLocale()
    {
        return locale;
    }
    
    
    public String getFormat()
    {
        // Delegates to the parsed SavedOutputType, so it needs createSavedOutput or
        // setSavedOutputType to have run first.
        return savedOutputType.toString();
    }
    
    
    public String getExt()
    {
        return savedOutputType.getExt();
    }
    
    
    public Date getCreationTime()
    {
        return creationTime;
    }
    
    
    public void setInputStream(InputStream stream)
    {
        inputStream = stream;
    }
    
    
    public InputStream getInputStream()
    {
        return inputStream;
    }
    
    
    /**
     * Compare creation time with other saved output.
     * 
     * @param savedOutput
     * @return True if this saved output is newer than the given saved output, False if not
     */ 
    public boolean isNewer(SavedOutput savedOutput)
    {
       // Strictly greater, so two outputs with equal creation times are not newer than each other.
       return creationTime.compareTo(savedOutput.creationTime) > 0;
    }


    public LocaleHelper.LocaleMatch compareLocale(String locale2)
    {
        // The stored locale is the raw "locale" value, which is "<null>" when the item had no
        // locale value.
        return LocaleHelper.compareLocale(this.locale, locale2);
    }


	public String getBurstValue() 
	{
		return burstValue;
	}
	
	
	public String getParentID()
	{
		return parentID;
	}
	
	
	public String getParentSearchPath()
	{
		return parentSearchPath;
	}
}
