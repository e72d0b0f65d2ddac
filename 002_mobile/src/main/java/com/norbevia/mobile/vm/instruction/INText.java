/*
 * Handles a text operand in two passes: in the build pass it adds a text leaf node, and in exec
 * state 5 it appends the string to the text being collected.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.node.TextNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;
import com.norbevia.mobile.vm.render.TextState;

public class INText extends INBase
{
	public INText()
	{
		super(84, "Text");
	}

	public void execute(State state, int p1, int p2)
			throws CMException
	{
		BuildState buildState;
		TextState textState;
		TextNode textNode;
		String text;
		
		// The string is loaded from p1 before the switch, so it is read in every state; a null
		// result makes both branches do nothing.
		text = state.reader.onReaderLoadString(p1);
		
		switch (state.exec)
		{
		case 0:
			if (text != null)
			{
				buildState = (BuildState)state;
				textNode = new TextNode(text);
				// The text node is pushed only so that flag 16384 can be set on it and its
				// ancestors, then it is popped at once, leaving the previous node current.
				buildState.pushBuildNode(textNode, false);
				Node.setStyle_AllAncestors(state.getCurrentNode(), 16384, false);

				buildState.popCurrentNode(0);
			}
			break;

		case 5:
			if (text != null)
			{
				textState = (TextState)state;
				textState.appendText(text);
			}
			break;
		}
	}
}

// eof "INText.java"
