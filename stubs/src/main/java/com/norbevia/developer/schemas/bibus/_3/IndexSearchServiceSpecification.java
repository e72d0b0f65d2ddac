// Stand-in for the BI bus SDK bean IndexSearchServiceSpecification: an index search specification.
package com.norbevia.developer.schemas.bibus._3;

public class IndexSearchServiceSpecification extends AsynchSpecification {
    public IndexSearchServiceSpecification() { }
}
