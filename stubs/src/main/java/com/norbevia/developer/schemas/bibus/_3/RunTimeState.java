// Stand-in for the BI bus SDK bean RunTimeState: the run-time state content store object (saved session state).
package com.norbevia.developer.schemas.bibus._3;

public class RunTimeState extends BaseClass {
    private AnyTypeProp state;

    public RunTimeState() { }

    public AnyTypeProp getState() { return state; }
    public void setState(AnyTypeProp state) { this.state = state; }
}
