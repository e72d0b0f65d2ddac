// Stand-in for the BI bus SDK bean Report: the report content store object.
package com.norbevia.developer.schemas.bibus._3;

public class Report extends AuthoredReport {
    private Specification specification;

    public Report() { }

    public Specification getSpecification() { return specification; }
    public void setSpecification(Specification specification) { this.specification = specification; }
}
