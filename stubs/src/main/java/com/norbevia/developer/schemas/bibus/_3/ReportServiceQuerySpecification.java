// Stand-in for the BI bus SDK bean ReportServiceQuerySpecification: a query specification for the report service.
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceQuerySpecification extends AsynchSpecification {
    public ReportServiceQuerySpecification() { }
}
