package com.norbevia.mobile.c8;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.mobile.common.CMException;

/**
 * Class that hold he properties of the Product edition
 * 
 *
 */
public class ProductEdition implements IProductEdition
{
	
	/**
	 * The product edition, as read from the configuration.
	 */
	private String productEdition = null;

	/**
	 * 
	 * @throws CMException
	 */
	public ProductEdition()
	throws CMException
	{
	    try
	    {
	        // Stays null if the edition is absent, and then both edition checks return false.
	        productEdition = CCLConfigurationFactory.getInstance().getValue("edition", false);
	    }
	    catch (CCLConfigurationException ex)
	    {
	        // Configuration errors are rethrown as code 1160 with only the message, so the
	        // original cause is not kept.
	        throw new CMException(1160, ex.getMessage());
	    }
	}
	

	/**
	 * true if edition is "enterprise"
	 * @return true if edition is "enterprise"
	 */
	@Override
	public boolean isEnterpriseEdition()
	{
	    boolean enterpriseMode = false;
	    
	    // Comparison is exact and case-sensitive.
	    if ("enterprise".equals(productEdition))
	    {
	        enterpriseMode = true;
	    }
	    return enterpriseMode;
	}
	
	/**
	 * true if edition is "mid-market"
	 * @return true if edition is "mid-market"
	 */
	@Override
	public boolean isMidMarketEdition()
	{
	    boolean expressMode = false;
	    
	    if ("mid-market".equals(productEdition))
	    {
	        expressMode = true;
	    }
	    return expressMode;
	}

}
