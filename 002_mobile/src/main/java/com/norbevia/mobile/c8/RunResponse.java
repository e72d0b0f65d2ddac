/*
 * Keeps a report run's results in memory: a main output stream, prompt-page and dropped-output
 * flags, a list of page responses, and a temporary file path. Pages are appended with
 * addPagedResponse and read back by their position in that list.
 */
package com.norbevia.mobile.c8;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RunResponse implements IRunResponse {
    /**
     * These fields are public, so they can be set directly as well as through the setters.
     */
    public InputStream runOutput = null;
    public boolean isPromptPage = false;

    private boolean m_outputDropped = false;
    private List<IPageResponse> m_pagedResponses = new ArrayList<IPageResponse>();
    private String m_buxTempFile;

    public RunResponse() {
        //don't do anything
    }

    public RunResponse(InputStream runStream) {
        this();
        runOutput = runStream;
    }

    @Override
    public InputStream getRunOutput() {
        return runOutput;
    }

    @Override
    public void setRunOutput(InputStream runOutput) {
        this.runOutput = runOutput;
    }

    @Override
    public boolean getIsPromptPage() {
        return isPromptPage;
    }

    @Override
    public void setIsPromptPage(boolean isPromptPage) {
        this.isPromptPage = isPromptPage;
    }

    @Override
    public void setOutputDropped(boolean outputDropped) {
        m_outputDropped = outputDropped;
    }
    
    @Override
    public boolean getOutputDropped() {
        return m_outputDropped;
    }
    
    @Override
    public void addPagedResponse(IPageResponse response)
    {
        m_pagedResponses.add(response);
    }

    @Override
    public InputStream getPage(int page)
    {
        // The index is zero-based in the order pages were added; an index outside zero to
        // getPageCount() minus one throws IndexOutOfBoundsException from the list.
        return m_pagedResponses.get(page).getContent();
    }
   
    @Override
    public int getPageCount() 
    {
        // Counts only the paged responses; the main run output stream is not included.
        return m_pagedResponses.size();
    }

    @Override
    public void setBuxTempFile(String tempFile) {
        m_buxTempFile = tempFile;
    }

    @Override
    public String getBuxTempFile() {
        return m_buxTempFile;
    }

}
