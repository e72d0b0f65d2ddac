package com.norbevia.mobile.common;

public interface MobileException
{
    /**
     * Returns the error code to be used to look up the error message
     * @return error code to be used to look up the formatting string for the error message
     */
    public int getErrorCode();
    
    /**
     * Returns the error parameters to be used to format the error message
     * @return error parameters to be used to format the error message
     */
    public String[] getErrorParams();

    /**
     * Returns any additional payload for the exception.
     * @return object to be included with this exception.
     */
    public Object getArgument();
    
    /**
     * Returns any chained throwables to this exception
     */
    public Throwable getCause();
  
}
