package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.vm.VM;

import java.io.PrintStream;

/**
 * Represent the data used for a row [in a table] in the text stream.
 */
public class VmRowElement extends VmElement {
	private static Class CLASS = VmRowElement.class;

    /**
     * Initialize a row.
     * @param page owning document
     * @param parent this new instance's running parent
     */
    public VmRowElement(Document page, IElement parent) {
        super(page, 9, parent);
    }
    
    /** Copy ctor. */
    public VmRowElement(VmRowElement original) {
        super(original);
    }
    
    /**
     * Returns the children as cells. Non-cell children are removed from the row for good, and null
     * is returned if conversion still fails.
     */
    public VmCellElement[] getCells() {
    	VmCellElement[] result;
    	try {
    		// simplest way is just to treat the list as an array, and let the VM throw a fit
        	result = (VmCellElement[])m_children.toArray(new VmCellElement[0]);
    	}catch(ArrayStoreException ex) {
    		// we have a type violation -- find and remove all the bad guys (2 = cell element type)
    		for(int ii = 0; ii < m_children.size(); ++ii) {
    			VmElement element = (VmElement)m_children.get(ii);
    			if(element.getElementType() != 2) {
    				// Stepping ii back after removal re-checks the element that moved into this
    				// slot.
    				m_children.removeElementAt(ii);
    				--ii;
    			}
    		}
    		
    		// now use a simple call
    		try {
            	result = (VmCellElement[])m_children.toArray(new VmCellElement[0]);
        	}catch(Exception e) {
        		// The first exception is the one logged here.
        		VM.log(CLASS, 2, "Encountered table row without cell contents", ex);
        		result = null;
        	}
    	}
    	return result;
    }

    public void debugDumpObject(PrintStream os) {
        os.println("row: "+m_children.size()+" cell(s)");
    }
}
