// Stand-in for the BI bus SDK bean ListTenantsOptions: options of a tenant listing.
package com.norbevia.developer.schemas.bibus._3;

public class ListTenantsOptions implements java.io.Serializable {
    public ListTenantsOptions() { }
}
