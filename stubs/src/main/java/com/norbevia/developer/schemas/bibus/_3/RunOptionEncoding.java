// Stand-in for the BI bus SDK bean RunOptionEncoding: the attachment encoding run option.
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionEncoding extends RunOption {
    private EncodingEnum value;

    public RunOptionEncoding() { }

    public EncodingEnum getValue() { return value; }
    public void setValue(EncodingEnum value) { this.value = value; }
}
