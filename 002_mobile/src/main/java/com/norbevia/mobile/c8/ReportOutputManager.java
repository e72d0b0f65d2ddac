/*
 * Builds and caches saved-output lists for a batch of portal items, keyed by store ID, and renders
 * one item's list as XML on request. buildReportOutputs runs one batched Content Manager query per
 * qualifying item, using the envelope and default locale given at construction. renderToXML only
 * reads the cache.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ReportOutputManager 
{
    private final BIBusEnvelope biBusEnvelope;
    private final String defaultLocale;
    private final HashMap<String, ReportOutput> roMap;

    public ReportOutputManager(BIBusEnvelope biBusEnvelope, String defaultLocale)
    {
        this.biBusEnvelope = biBusEnvelope;
        this.defaultLocale = defaultLocale;
        this.roMap = new HashMap<String, ReportOutput>();
    }

    public void buildReportOutputs(C8.PortalItem[] items) throws CMException
    {
        if(items != null)
        {
            for(int i = 0; i < items.length; i++ )
            {                
                C8.PortalItem pi = items[i];
                
                if(pi.permissions != null )
                {
                    List<String> permissions = Arrays.asList(pi.permissions);

                    // An item qualifies only when its permissions list contains both read and
                    // traverse; items with null permissions are skipped.
                    if(permissions.contains("read") && permissions.contains("traverse")) 
                    {
		                // Only item types 51 to 57 and 65 get saved outputs; any other type is
		                // ignored.
		                switch(pi.itemType)
		                {
			                case 51:
			                case 52:
			                case 53:
			                case 54:
			                case 55:
			                case 56:
			                case 57:
			                case 65:
			                {
			                    ReportOutput roTemp = new ReportOutput(pi.storeID);
			                    // A CMException here stops the loop; items already processed stay
			                    // in the map.
			                    roTemp.buildSavedOutputs(this.biBusEnvelope, this.defaultLocale);
			                    // A repeated store ID is queried again and its later result
			                    // overwrites the earlier one.
			                    this.roMap.put(pi.storeID, roTemp);
			                    break;
			                }

			                default:
			                    break;
		            	}
                    }            
                }
            }
        }
  
    }

    /**
     * Returns an empty string for a store ID that was never built or whose report has no kept
     * outputs.
     */
    public String renderToXML(String storeID)
    {
        StringBuffer result = new StringBuffer();
        
        ReportOutput ro = this.roMap.get(storeID);

        if(ro != null)
            ro.renderToXML(result);

        return result.toString();
    }

}
