package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

/**
 * Represent the data used for a wrapper for a page.
 */
public class VmPageElement extends VmElement {

    /**
     * Initialize an element for a page.
     * @param page owning document
     * @param parent this new instance's running parent
     */
    public VmPageElement(Document page, IElement parent) {
        // This element type code is 7.
        super(page, 7, parent);
    }
    
    /** Copy ctor. */
    public VmPageElement(VmPageElement original) {
        super(original);
    }

    /**
     * Generate this element's children, then close the page. 
     */
    public void generateProgram(IGenerator stlgen, PrintStream os) {
        // emit all the elements
        super.generateProgram(stlgen, os);
        
        // emit the "close" instruction
        os.println("PageEnd");
    }

}
