// Stand-in for the BI bus SDK bean PingOptions: options of a content manager ping.
package com.norbevia.developer.schemas.bibus._3;

public class PingOptions implements java.io.Serializable {
    public PingOptions() { }
}
