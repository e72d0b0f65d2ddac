package com.norbevia.mobile.c8;

/**
 * Edition checks for the installed product. Both methods may return false at once.
 */
public interface IProductEdition
{

   /**
    * Checks if the product edition is an Enterprise Edition
    * @return true if the product edition is Enterprise, false otherwise
    */
   public boolean isEnterpriseEdition();
       
   /**
    * Checks if the product edition is a Mid-Market edition
    * @return true if the product edition is Mid-Market, false otherwise
    */
   public boolean isMidMarketEdition();

}
