package com.norbevia.mobile.generator.input.ldx;

/**
 * Table inside a repeater; rows are handled by a dedicated row element.
 */
public class LdxRepeaterTableElement extends LdxTableElement
{
	public LdxRepeaterTableElement(LdxSourceHandler handler)
	{
		super(handler);
	}

	public void processEvent(int token)
	{
		switch (token)
		{
			case 1040:
				// hand the row over to a row element and replay its start event there
				handler.pushFsm(new LdxRowElement(handler, 1040, 1300));
				handler.injectEvent(token);

				break;

			case 5003:
				handler.createAndAddElement(10);

				break;

			case 5004:
				handler.popCurrentElement();

				handler.popFsm();

				break;

			default:
				super.processEvent(token);
		}
	}
}
