// Stand-in for the BI bus SDK bean RunOption: the base of the report run options.
package com.norbevia.developer.schemas.bibus._3;

public class RunOption extends Option {
    private RunOptionEnum name;

    public RunOption() { }

    public RunOptionEnum getName() { return name; }
    public void setName(RunOptionEnum name) { this.name = name; }
}
