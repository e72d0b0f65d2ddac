// Stand-in for the BI bus SDK bean TenantInfo: a tenant description.
package com.norbevia.developer.schemas.bibus._3;

public class TenantInfo implements java.io.Serializable {
    public TenantInfo() { }
}
