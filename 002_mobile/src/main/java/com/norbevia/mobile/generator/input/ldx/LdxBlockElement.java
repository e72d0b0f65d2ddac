/*
 * Handles events inside a block: it creates a block element in the handler's element tree and
 * hands nested sections to other handlers. On the closing event it removes both itself and that
 * element.
 */
package com.norbevia.mobile.generator.input.ldx;

public class LdxBlockElement extends LdxElement
{
  public LdxBlockElement(LdxSourceHandler handler)
  {
    super(handler);
  }
  
  public void reset()
  {
  }

  public void processEvent( int evt )
  {
    switch( evt ) 
    {
      case 2300:
        handler.pushFsm( new LdxSourceObserver( handler, 2301 ) );
        break;
                
      case 120006:
        handler.createAndAddElement( 15 );
        break;

      case 120007:
        handler.popFsm();
        handler.popCurrentElement();
        break;

      case 130050:
        handler.pushFsm( new LdxBlockExtensionElement(handler) );
        // Re-sent after the push so the new handler receives this same event.
        handler.injectEvent(evt);
        break;
        
      default:
        super.processEvent( evt );
    }
  }
}
