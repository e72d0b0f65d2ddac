/*
 * Switches the handler into echo mode for the span of a widget. The opening event pushes a widget
 * on the document, turns echo on, skips the next element and pushes an observer given 160002; on
 * 160002 each of these steps is undone and this handler pops itself.
 */
package com.norbevia.mobile.generator.input.ldx;

/**
 * Handles a bux widget element, echoing its content to the output.
 */
public class LdxBuxWidgetElement extends LdxElement
{
	private static Class CLASS = LdxBuxWidgetElement.class;
	
	public LdxBuxWidgetElement( LdxSourceHandler handler )
	{
		super( handler );
	}
	
	public void reset()
	{
	}

	public void processEvent( int evt )
	{
		switch( evt ) 
		{
			case 160001:
			{
				document.pushWidget();
				getHandler().setEchoMode(true);
				getHandler().skipNextElement();
				handler.pushFsm( new LdxSourceObserver( handler, 160002 ) );
				break;
			}
			case 160002:
			{
				document.popWidget();
				getHandler().setEchoMode(false);
				getHandler().skipNextElement();
				handler.popFsm();
				break;
			}
									
			default:
				super.processEvent( evt );
		}
	}	
}
