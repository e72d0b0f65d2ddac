package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.vm.IVMReader;

/*
 * TextState collects the text loaded from VM code.
 */
public class TextState extends State {

	private StringBuffer sb;

	public TextState(IVMReader reader) {
		super(5, reader);
		this.sb = new StringBuffer();
	}

	
	public String getLoadedText() {
		return sb.toString();
	}
	
	
	public void appendText(String text) {
		this.sb.append(text);
	}

}
