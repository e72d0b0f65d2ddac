// Stand-in for the BI bus SDK bean AuthoredReport: the base of the authored reports.
package com.norbevia.developer.schemas.bibus._3;

public class AuthoredReport extends BaseReport {
    public AuthoredReport() { }
}
