// Stand-in for the BI bus SDK bean HierarchicalParmValueItem: a hierarchical parameter value.
package com.norbevia.developer.schemas.bibus._3;

public class HierarchicalParmValueItem extends ParmValueItem {
    public HierarchicalParmValueItem() { }
}
