/*
 * Holds an optional error message; isError reports whether one is set, and setting null clears it.
 */
package com.norbevia.mobile.server.bbl;

public class ISPError
{
    private String error = null;
    
    public boolean isError()
    {
        return (error != null) ? true : false;
    }
    
    public void setError(String err)
    {
        error = err;
    }
    
    public String getError()
    {
        return error;
    }
    
}
