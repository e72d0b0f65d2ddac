package com.norbevia.mobile.drill;

/**
 * Any class that implements this interface must 
 * 	  1) provide the target location (i.e., target cmpath)
 * 	  2) serialize itself to a hash string (for request cache)
 * 	  3) generate content request for each input control
 * 
 */
public interface IDrillthroughContext{

    public String getTargetCmPath();
    
    public String generateParmasString();

    public String toPromptAnswer();
    
    public String toQueryString();

    public String toXML() ;

}
