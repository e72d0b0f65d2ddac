package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

/**
 * Runs a report and reports its output and inbox association.
 */
public interface IC8ReportRunner {

    /**
     * run the given report
     * @param conn
     * @param pages
     * @param reportPath
     * @throws CMException
     */
    public void runReport(C8Connection conn, int[] pages, String reportPath) throws CMException;
    
    /**
     * check if this report run should be cancelled.
     * @throws CMException
     */
    public void checkCancel() throws CMException;
    
    /**
     * Whether a report needing prompts should throw rather than proceed.
     */
    public void setThrowPromptException(boolean throwPrompt);

    /**
     * @return true if the pages are separate
     */
    public boolean isSeparatePages();

    /**
     * @return the render ouput processor
     */
    public IReportOutputProcessor getReportOutputProcessor();

    /**
     * @return true if the report is associated with the userInbox
     */
    public boolean isRenderAssociatedWithUserInbox();

    /**
     * @param asssociateWithUserInbox - true if the report is asociated with the user inbox
     */
    public void setRenderAssociatedWithuserInbox(boolean asssociateWithUserInbox);
    
    /**
     * @param _memoPartManager the memo part manager to use
     */
    public void setMemoPartManager(MemoPartManager _memoPartManager);
}
