/*
 * Collects the saved outputs of one report and renders them as XML. buildSavedOutputs sends two
 * Content Manager queries in one batch: one for the account's content locale and one for the
 * report's readable outputs in six document formats. It then passes each returned output through
 * addSavedOutput. That method keeps at most one output per format and burst value, choosing by
 * locale match and then by age. renderToXML writes whatever survived, so buildSavedOutputs must
 * run first or the rendered XML is empty.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.LocaleHelper;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ReportOutput 
{
    private final static Class CLASS = ReportOutput.class;
    
    /**
     * The placeholder is filled with this report's store ID, so the query returns outputs below
     * that object that the caller may read and whose format is one of the listed six.
     */
    private static final String KEYWORD_QUERY_TEMPLATE = 
    	"storeID('{1}')//output[permission('read') and (" +
    	"@format='XHTML' or " +
    	"@format='HTML' or " +
    	"@format='PDF' or " +
    	"@format='CSV' or " +
    	"@format='XLWA' or " +
    	"@format='spreadsheetML')]";
  
    private final String reportStoreID;
    /**
     * Keyed by format concatenated with burst value, e.g. "PDF" and "East" give "PDFEast".
     * Insertion order is kept, and replacing a value under an existing key does not move it, so
     * XML order follows the first arrival of each key.
     */
    private final LinkedHashMap<String, SavedOutput> savedOutputs;

    public ReportOutput(String reportStoreID)
    {
        this.reportStoreID = reportStoreID;
        this.savedOutputs = new LinkedHashMap<String, SavedOutput>();
    }

    public void buildSavedOutputs(BIBusEnvelope biBusEnvelope, String defaultLocale) throws CMException
    {
        C8ContentManagerMultipleQueryCommand mqc = new C8ContentManagerMultipleQueryCommand();
        mqc.setBIBusHeader(biBusEnvelope.getBIBusHeader().createCopy());

		//first query is for account info
		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand("~");
		cmqc.addQueryPropertyName("contentLocale");
		mqc.addQuery(cmqc);
        
		//second query is for the output
		String cmQuery = CMStringHelper.formatString(KEYWORD_QUERY_TEMPLATE, this.reportStoreID);
        
		cmqc = new C8ContentManagerQueryCommand(cmQuery);
		cmqc.addQueryPropertyName("format");
        cmqc.addQueryPropertyName("storeID");
        cmqc.addQueryPropertyName("locale");
        cmqc.addQueryPropertyName("objectClass");
        cmqc.addQueryPropertyName("creationTime");
        cmqc.addQueryPropertyName("burstKey");
        cmqc.addQueryPropertyName("searchPath");
        cmqc.addQueryPropertyName("ancestors");
		// Newest results come first. An output already stored under a key is replaced only by a
		// better locale match, or by an equal match that isNewer reports as newer.
		cmqc.addSortPropertyName("creationTime", "descending");
		mqc.addQuery(cmqc);

        try
        {
            mqc.execute();
        }
        catch (CMException e)
        {
            // A CMException is logged and rethrown unchanged; any other failure is logged and
            // wrapped as CMException 1105 carrying the query text.
            VM.log(CLASS, 3, "query \"" + cmQuery + "\" failed: " + e.toString());
            throw e;
        }
        catch (Exception e)
        {
            String details = "query \"" + cmQuery + "\" failed: " + e.toString();
            VM.log(CLASS, 3, details);
            throw new CMException(1105, details);
        }

        List resultList = mqc.getResultList();
        
        String contentLocale = null;
		// Only the first account result is read; later account entries, if any, are ignored.
		for (Iterator it = resultList.iterator(); it.hasNext();)
		{
		    C8CMClass cmClass = (C8CMClass)it.next();
		    String type = cmClass.getCMClassName();	
			if (type.equals("cm:account"))
			{
				contentLocale = cmClass.getValue("contentLocale", null);
				break;
			}
        }
		
        // If no account result supplied a content locale, the server default locale stands in for
        // it, both for matching and in the log line.
        if(contentLocale == null)
        {
            contentLocale = defaultLocale;
			VM.log(CLASS, 0, "Saved output locale (Using Server locale): " + contentLocale);
        }
        
		// Second pass over the same result list: only output entries become SavedOutput objects;
		// the account entry is skipped.
		for (Iterator it = resultList.iterator(); it.hasNext();)
		{
		    C8CMClass cmClass = (C8CMClass)it.next();
		    String type = cmClass.getCMClassName();	
			if (type.equals("cm:output"))
			{
                SavedOutput soNew = SavedOutput.createSavedOutput(cmClass);
                addSavedOutput(soNew, contentLocale, defaultLocale);
			}
		}
       
    }

    public void addSavedOutput(SavedOutput newSavedOutput, String contentLocale, String serverLocale)
    {
        LocaleHelper.LocaleMatch lmNew = newSavedOutput.compareLocale(contentLocale);
        LocaleHelper.LocaleMatch lmNewServerLocale = newSavedOutput.compareLocale(serverLocale);

        // The content locale decides between candidates for a key. The server locale only works as
        // an admission gate: a first or equal-ranked newer output must match either the content
        // locale or the server locale.
        SavedOutput soCur = this.savedOutputs.get(newSavedOutput.getFormat() + newSavedOutput.getBurstValue());
        
        if(soCur == null)
        {
        	//only add an output that matches the user locale or the server locale
        	if(lmNew.compareTo(LocaleHelper.LocaleMatch.NONE) > 0 || lmNewServerLocale.compareTo(LocaleHelper.LocaleMatch.NONE) > 0)
            this.savedOutputs.put(newSavedOutput.getFormat() + newSavedOutput.getBurstValue(), newSavedOutput);
        }
        else
        {
            LocaleHelper.LocaleMatch lmCur = soCur.compareLocale(contentLocale);
            
            // A strictly better content-locale match replaces the current output without checking
            // its age or the server locale.
            if(lmNew.compareTo(lmCur) > 0)
            {
                this.savedOutputs.put(newSavedOutput.getFormat() + newSavedOutput.getBurstValue(), newSavedOutput);
            }
            else if(lmNew.compareTo(lmCur) == 0)
            {
                if(newSavedOutput.isNewer(soCur))
                {
                	//only add an output that matches the user locale or the server locale
                	if(lmNew.compareTo(LocaleHelper.LocaleMatch.NONE) > 0 || lmNewServerLocale.compareTo(LocaleHelper.LocaleMatch.NONE) > 0)
                    this.savedOutputs.put(newSavedOutput.getFormat() + newSavedOutput.getBurstValue(), newSavedOutput);
                }
            }
        }
    }

    /**
     * An empty map appends nothing at all, not even an empty outputs element.
     */
    public void renderToXML(StringBuffer result)
    {
        if (this.savedOutputs.isEmpty())
        	return;
        
        result.append(XMLHelper.openTag("outputs"));
        	
        Collection<SavedOutput> c = this.savedOutputs.values();

        for (Iterator<SavedOutput> iterator = c.iterator(); iterator.hasNext();) 
        {
            SavedOutput so = iterator.next();
            so.renderAsXML(result);
        }
        
        result.append(XMLHelper.closeTag("outputs"));
    }
    
    /**
     * Returns the internal map itself, so changes made by the caller alter what renderToXML later
     * writes.
     */
    public LinkedHashMap<String, SavedOutput> getSavedOutputs()
    {
        return this.savedOutputs;
    }

}
