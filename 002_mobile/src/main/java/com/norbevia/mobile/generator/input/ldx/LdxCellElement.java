/*
 * Handles one table cell, delimited by a start event and the event one above it. The start event
 * creates the cell element. The close event marks it as a title if asked, pops it and this
 * handler, then re-sends the close event to the handler now on top. Colspan and rowspan text
 * recorded in between is parsed onto the cell.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.vm.VM;

public class LdxCellElement extends LdxElement
{
  private static Class CLASS = LdxCellElement.class;

  protected int m_startEvent;
  protected int m_closeEvent;
  protected boolean m_isTitle;
  /**
   * Guards the pop on close, so an element is removed only if this handler created one.
   */
  protected boolean m_currentElementPushed = false;

  public LdxCellElement( LdxSourceHandler handler, int start, boolean isTitle )
  {
    super( handler );
    m_startEvent = start;
    m_closeEvent = start + 1;
    m_isTitle = isTitle;
  }

  public LdxCellElement( LdxSourceHandler handler, int start )
  {
    super( handler );
    m_startEvent = start;
    m_closeEvent = start + 1;
  }

  public void reset()
  {
    m_isTitle = false;
    m_currentElementPushed = false;
  }

  public void processEvent( int evt )
  {
    if( evt == m_startEvent )
    {
      handler.createAndAddElement( 2 );
      m_currentElementPushed = true;
    }
    else if( evt == m_closeEvent )
    {
      // Must run before popCurrentElement, while the cell is still the current element.
      if (m_isTitle) handler.getCurrentElement().setIsTitle( true );

      if( m_currentElementPushed )
      {
        handler.popCurrentElement();
      }

      handler.popFsm();
      handler.injectEvent( evt );
    }
    else
    {
      switch( evt )
      {
        case 1500:
          handler.RecordTextNodeOn();
          break;

        case 1501:
          handleColumnspan();
          break;

        case 1600:
          handler.RecordTextNodeOn();
          break;

        case 1601:
          handleRowspan();
          break;

        case 2300:
          handler.pushFsm( new LdxSourceObserver( handler, 2301 ) );
          break;

        default:
          super.processEvent( evt );
      }
    }
  }


  protected void handleColumnspan()
  {
	int span;
    try
    {
      // Text '3' sets a colspan of 3, while '1' is the default and is not stored. Any other
      // integer, including 0 or a negative one, is stored; non-numeric or null text is logged and
      // skipped.
      span = Integer.parseInt( handler.getTextNode() );

      if( span != 1 )
        handler.getCurrentElement().setColspan( new Integer( span ) );
    }
    catch( NumberFormatException ex ) 
    { 
      VM.log( CLASS, 2, "invalid colspan: " + handler.getTextNode() );
    }
    // Recording is turned off whether or not parsing succeeded.
    handler.RecordTextNodeOff(); 
  }

  protected void handleRowspan()
  {
	int span;
    try
    {
      span = Integer.parseInt( handler.getTextNode() );

      if( span != 1 )
        handler.getCurrentElement().setRowspan( new Integer( span ) );
    }
    catch( NumberFormatException ex ) 
    { 
      VM.log( CLASS, 2, "invalid rowspan: " + handler.getTextNode() );
    }
    handler.RecordTextNodeOff();
  }
}
