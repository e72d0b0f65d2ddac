// Stand-in for the BI bus SDK bean ReportServiceAnalysisSpecification: an analysis specification for the report service.
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceAnalysisSpecification extends AsynchSpecification {
    public ReportServiceAnalysisSpecification() { }
}
