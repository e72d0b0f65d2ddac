// Stand-in for the BI bus SDK bean AsynchDetailReportOutput: the report output detail of an asynchronous reply.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportOutput extends AsynchDetail {
    private String[] outputPages;

    public AsynchDetailReportOutput() { }

    public String[] getOutputPages() { return outputPages; }
    public void setOutputPages(String[] outputPages) { this.outputPages = outputPages; }
}
