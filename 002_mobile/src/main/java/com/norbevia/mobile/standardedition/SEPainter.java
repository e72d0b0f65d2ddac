/*
 * Extends the VM painter contract with setup from a host, size and drawing offset, and with
 * cropping of encoded image bytes.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.vm.IVMPainter;

public abstract class SEPainter implements IVMPainter {

    public abstract void initialize(ISEPainterHost host, int cx, int cy, int offsetX, int offsetY);

    public abstract void cropImage(int imageType, byte bytes[], int w, int h);

}
