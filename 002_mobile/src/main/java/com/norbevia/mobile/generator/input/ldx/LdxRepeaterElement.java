/*
 * On token 2300 this pushes a new LdxSourceObserver onto the handler's state-machine stack. It
 * ignores 5000, pops the stack on 5001 and passes other tokens to LdxElement.
 */
package com.norbevia.mobile.generator.input.ldx;

public class LdxRepeaterElement extends LdxElement
{
	public LdxRepeaterElement(LdxSourceHandler handler)
	{
		super(handler);
	}

	public void processEvent(int token)
	{
		switch (token)
		{
			case 2300:
				handler.pushFsm(new LdxSourceObserver(handler, 2301));

				break;

			case 5000:
				break;

			case 5001:
				handler.popFsm();

				break;

			default:
				super.processEvent(token);
		}
	}
}
