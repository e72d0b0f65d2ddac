// Stand-in for the BI bus SDK bean RunOptionBoolean: a boolean report run option.
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionBoolean extends RunOption {
    private boolean value;

    public RunOptionBoolean() { }

    public boolean isValue() { return value; }
    public void setValue(boolean value) { this.value = value; }
}
