package com.norbevia.mobile.server.util;

import com.norbevia.mobile.server.tabs.TabInfoHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.xml.sax.SAXException;

/**
 * Implementations rewrite resources found in parsed input, write through the writer set on them,
 * and parse streams against tab information.
 */
public interface IResourceHandler {

    /***
     * @param sResource
     *            - this is the resource string encountered
     * @param sFoundInContextOf
     *            - this is whatever the resource relative to (i.e. base uri)
     *            containing the encountered resource.
     */

    public String resourceEncountered(String sResource, String sFoundInContextOf);

    /**
     * Set this before doParse, since output goes through this writer.
     */
    public void setOutStreamWriter(OutputStreamWriter ostreamwriter);
    public void doParse(InputStream in,TabInfoHandler tih)throws SAXException, IOException;
    
}
