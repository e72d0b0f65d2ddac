/*
 * Answers two yes/no questions about a render from the fields of the render row it wraps.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;

public class RenderHelper implements IRenderHelper {

	private final IRenderRow renderRow;
	
	public RenderHelper(IRenderRow aRenderRow){
		this.renderRow = aRenderRow;
	}
	
	@Override
	public boolean isSinglePageOrActiveReport() {
		
		// Sizes of 0 and 1 both return true, and a size of 2 returns false.
		return renderRow.getIntField(RenderRow.RenderField.RENDERSIZE) <= 1;
		
	}

	@Override
	public boolean isScheduledOrRunWithOptions() {
		// source code 1 marks a scheduled or run-with-options render
		return (1 == renderRow.getIntField(RenderRow.RenderField.SOURCECODE));
	}

}
