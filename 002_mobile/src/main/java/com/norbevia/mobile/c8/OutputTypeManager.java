package com.norbevia.mobile.c8;

import com.norbevia.mobile.database.RenderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class OutputTypeManager 
{
	/**
	 * Lazily created singleton. Other threads may still see a half-published instance, because the
	 * field is not volatile.
	 */
	private static OutputTypeManager S_INSTANCE;
	
	/**
	 * Mutable global flag. It controls whether active-report HTML is offered to, and chosen for,
	 * the web app.
	 */
	public static boolean ENABLE_ACTIVE_REPORTS_FOR_WEB_APP = true;
	private HashMap<String, Boolean> m_fidelityEnabled = new HashMap<String, Boolean>();
	/**
	 * Static field, so it is shared by all instances.
	 */
	private static boolean bARFidelity = false;
	
	public static OutputTypeManager getInstance()
	{
		if(S_INSTANCE != null)
		{
			return S_INSTANCE;
		}
		synchronized(OutputTypeManager.class)
		{
			if(S_INSTANCE != null)
			{
				return S_INSTANCE;
			}
			S_INSTANCE = new OutputTypeManager();
		}
		return S_INSTANCE;
	}
	
	private OutputTypeManager()
	{
		// iOS starts with fidelity enabled; setFidelityPlatforms replaces this default.
		m_fidelityEnabled.put("IOS", true);
	}
	
	/**
	 * Replaces the whole fidelity set. Only the listed platforms stay enabled, so an empty
	 * tokenizer disables fidelity everywhere.
	 */
	public void setFidelityPlatforms(StringTokenizer platforms)
	{
            synchronized(m_fidelityEnabled)
            {
        	m_fidelityEnabled.clear();
        	while(platforms.hasMoreElements())
        	{
        	    String platform = platforms.nextToken();
                // Trims each token, so "IOS, WEBAPP" enables both "IOS" and "WEBAPP".
                getInstance().setFidelityEnabled(platform.trim(), true);
        	}
            }
	}
	
	public void setARDrillFidelity(boolean bEnabled)
	{
		bARFidelity = bEnabled;
	}
	
	public void setFidelityEnabled(String platform, boolean enabled)
	{
		if(platform == null)
		{
			// A null platform means the web app, and is stored under the same key that lookups
			// use.
			platform = "WEBAPP";
		}
	        // This write takes no lock, unlike the lookup.
	        m_fidelityEnabled.put(platform, enabled);
	}
	
	public boolean isFidelityEnabled(String platform, int portalItemType)
	{
		//Item type 56 never uses fidelity
		if(portalItemType == 56)
		{
			return false;
		}
		//Item types 57 and 65 only use fidelity when AR drill fidelity is enabled
		if(portalItemType == 57 || portalItemType == 65)
		{
			if(!bARFidelity)
			{
				return false;
			}
		}
		
		if(platform == null)
		{
			// Null is mapped the same way as in setFidelityEnabled, so both methods agree on the
			// key.
			platform = "WEBAPP";
		}
		Boolean res = null;
		synchronized(m_fidelityEnabled)
		{
			res = m_fidelityEnabled.get(platform);
		}
		// A platform that was never registered counts as disabled.
		if(res == null){
			return false;
		}
		return res;
	}
		
	/**
	 * List order is the priority order. For the web app, VIEWERHTML comes first when fidelity is
	 * on.
	 */
	public List<Integer> getSupportedOutputFormatsForPlatform(String platformID)
	{
		List<Integer> res = new ArrayList<Integer>();
		
		if("IOS".equals(platformID))
		{
			res.add(RenderManager.PageOutputType.CCSHTMLI.getMask());
			// Passing 50 means neither the item-type 56 rule nor the 57/65 rule applies.
			if(isFidelityEnabled("IOS", 50)){
				res.add(RenderManager.PageOutputType.VIEWERHTML.getMask());
			}
			res.add(RenderManager.PageOutputType.ACTIVEREPORTHTML.getMask());
			res.add(RenderManager.PageOutputType.CWLIVEREPORT.getMask());
		}		
		else if(platformID != null)
		{
			//Other platforms only get DB output
			res.add(RenderManager.PageOutputType.DB.getMask());
		}
		//"WEBAPP"
		else 
		{
			//Default will have the highest priority
			if(isFidelityEnabled(null, 50))
			{
				res.add(RenderManager.PageOutputType.VIEWERHTML.getMask());
			}
			res.add(RenderManager.PageOutputType.CCSHTML.getMask());
			if (ENABLE_ACTIVE_REPORTS_FOR_WEB_APP)
			{
				res.add(RenderManager.PageOutputType.ACTIVEREPORTHTML.getMask());
			}
		}
		return res;
		
	}
	
	
	/**
	 * Helper to get the 'best' default output type (highest priority eg. fidelity enabled) based portal item type and platform
	 * 
	 * Note: for the web app, item type 57 gets ACTIVEREPORTHTML when active reports are enabled
	 * @param platformID platform ID or null if unspecified
	 * @param portalItemType
	 * @param forceCMS true to skip the viewer output
	 * @return the output type mask
	 */
	public int getGeneratedPageOutputTypeForPlatform(String platformID, int portalItemType, boolean forceCMS)
	{
		int mask = 0;
		
		if("IOS".equals(platformID))
		{
		        // Item type 56 also falls back to CCSHTMLI here; isFidelityEnabled already returns
		        // false for it.
		        if(!isFidelityEnabled("IOS", portalItemType) || portalItemType == 56 || forceCMS)
		        {
			    mask |= RenderManager.PageOutputType.CCSHTMLI.getMask();
		        }
		        else
		        {
			    mask |= RenderManager.PageOutputType.VIEWERHTML.getMask();
		        }
		}		
		else if(platformID != null)
		{
			//Other platforms only get DB output
			mask |= RenderManager.PageOutputType.DB.getMask();
		}
		//"WEBAPP"
		else 
		{
		  // Plain assignment, not an OR: this branch returns only the ACTIVEREPORTHTML mask.
		  if(portalItemType == 57 && ENABLE_ACTIVE_REPORTS_FOR_WEB_APP)
			{
				mask = RenderManager.PageOutputType.ACTIVEREPORTHTML.getMask();
			}
			else
			{
				if(isFidelityEnabled(null, portalItemType) && !forceCMS)
				{
					mask |= RenderManager.PageOutputType.VIEWERHTML.getMask();
				}
				else
				{
				    mask |= RenderManager.PageOutputType.DB.getMask();
				}
				//CCSHTML is always added
				mask |= RenderManager.PageOutputType.CCSHTML.getMask();
			}
		}
		
		return mask;
			
	}
	
	
	//Get output types for scheduled runs
	public int getOutputTypesForScheduled()
	{
		// Scheduled runs always produce the HTML, iOS HTML and DB outputs. The viewer output is
		// added when fidelity is on for either the web app or iOS.
		int res = RenderManager.PageOutputType.CCSHTML.getMask() | RenderManager.PageOutputType.CCSHTMLI.getMask() | RenderManager.PageOutputType.DB.getMask(); 
		if(isFidelityEnabled(null,50) || isFidelityEnabled("IOS",50)){
			res |= RenderManager.PageOutputType.VIEWERHTML.getMask();
		}
		return res;
	}
	

	//Combines the masks of the given output types
	public int getOutputTypeMask(RenderManager.PageOutputType... types) {
		int mask = 0;
		for (RenderManager.PageOutputType type : types) {
			mask |= type.getMask();
		}

		return mask;
	}


	//Default output types when none are specified by the client
	public int getOutputTypesForUnspecified()
	{
		return RenderManager.PageOutputType.CCSHTML.getMask() | RenderManager.PageOutputType.CCSHTMLI.getMask() | RenderManager.PageOutputType.DB.getMask();
	}

	public boolean isOutputEnabled(int outputTypeMask, RenderManager.PageOutputType outputType)
	{
		// Every bit of the type must be set; a partial overlap gives false.
		if ((outputTypeMask & outputType.getMask()) == outputType.getMask())
		{
			return true;
		}
		return false;
	}

	public int replaceOutputType(int outputTypeMask, RenderManager.PageOutputType replace,
								 RenderManager.PageOutputType... with)
	{
		// Clears the replaced bits first, so adding a type in 'with' that shares bits with
		// 'replace' keeps those bits.
		outputTypeMask &= ~replace.getMask();
		for (RenderManager.PageOutputType addMask : with)
		{
			outputTypeMask |= addMask.getMask();
		}
		return outputTypeMask;
	}
	
	public List<Integer> getAllOutputFormats(){
		List<Integer> res = new ArrayList<Integer>();
		res.add(18);
		res.add(4);
		res.add(19);
		res.add(17);
		res.add(3);
		return res;
	}
}
