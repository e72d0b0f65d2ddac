// Stand-in for the BI bus SDK bean Shortcut: the shortcut content store object.
package com.norbevia.developer.schemas.bibus._3;

public class Shortcut extends BaseClass {
    private BaseClassArrayProp target;

    public Shortcut() { }

    public BaseClassArrayProp getTarget() { return target; }
    public void setTarget(BaseClassArrayProp target) { this.target = target; }
}
