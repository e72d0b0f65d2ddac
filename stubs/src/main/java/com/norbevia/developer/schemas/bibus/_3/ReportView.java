// Stand-in for the BI bus SDK bean ReportView: the report view content store object.
package com.norbevia.developer.schemas.bibus._3;

public class ReportView extends BaseReport {
    private BaseClassArrayProp base;

    public ReportView() { }

    public BaseClassArrayProp getBase() { return base; }
    public void setBase(BaseClassArrayProp base) { this.base = base; }
}
