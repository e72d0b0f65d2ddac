// Stand-in for the BI bus SDK bean SimpleParmValueItem: a single parameter value.
package com.norbevia.developer.schemas.bibus._3;

public class SimpleParmValueItem extends ParmValueItem {
    private String use;
    private String display;

    public SimpleParmValueItem() { }

    public String getUse() { return use; }
    public void setUse(String use) { this.use = use; }

    public String getDisplay() { return display; }
    public void setDisplay(String display) { this.display = display; }
}
