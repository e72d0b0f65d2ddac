package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.prompts.Prompt;

import java.io.PrintStream;

public class VmPromptElement extends VmElement {
	
	// Constructor
	public VmPromptElement (Document page, IElement parent, Prompt prompt) {
		
		// This element type code is 17.
		super (page, 17, parent);
		this.prompt = prompt;
	}
	
	// Retrieve the prompt object for this element
	public Prompt getPrompt() {
		
		return prompt;
	}
	
    /**
     * Generate the code for this element; no prompt type currently emits any code.
     * @param stlgen semantic translation layer
     * @param os program stream
     */
	public void generateProgram(IGenerator stlgen, PrintStream os) {
		
        // Every prompt type takes the default branch, so no code is written, but prompt must not
        // be null.
        switch(prompt.type()) {
        default:
            break;
        }
	}

	private Prompt prompt; // Reference to corresponding prompt object from the model
}
