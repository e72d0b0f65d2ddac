/*
 * Fills a shared LdxCGSColumns from a data table through a stack of nested event handlers. Each
 * column title builds one LdxCGSColumn with its ID, context and label and appends it. Each row
 * then walks its cells and stores every cell value in the column at the cell's position, under the
 * cell's context. Cells are matched to columns by order only: the nth cell of a row goes to the
 * nth title's column.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.IGenericElement;

/**
 * This class is used to collect information about a data table/cell 
 * associated with a grid_cgs spec.  When this class is activated, data from the 
 * LDX section dataElement is processed.
 */
public class LdxCGSDataElement extends LdxElement
{
	/**
	 * Shared with the caller and filled in place; titles append entries to it, and cells add
	 * values to existing entries.
	 */
	private final LdxCGSColumns cgsDataColumns;

	/**
	 * Per-cell scratch that holds the context key and the value text until the cell closes.
	 */
	private class Label
	{
		public String context = null;
		public String value   = null;
	}


	/**
	 * This class processes a dataTable element within a dataElement section.
	 */
	private class CGSDataTableElement extends LdxTableElement
	{
	  /**
	   * Position of the next cell in the current row; each new row handler resets it to 0, and
	   * each closed cell advances it.
	   */
	  int colIndex;

	  public CGSDataTableElement( LdxSourceHandler handler )
	  {
	    super ( handler );
	  }

	  public void reset()
	  {
	    super.reset();
	  }

	  public void processEvent( int evt )
	  {
	    switch( evt )
	    {
	      case 1040:
	        handler.pushFsm( new CGSDataRowElement( handler ) );
	        // Re-sent after the push so the new row handler receives its own start event.
	        handler.injectEvent( evt );
	        break;

	      case 1071:
	        handler.popFsm();
	        break;

	      case 1700:
	        handler.pushFsm( new CGSColTitleElement( handler ) );  
	        break;

	      default:
	        super.processEvent( evt );
	    }
	  } //processEvent

	  public class CGSColTitleElement extends LdxElement
	  {
	    private LdxCGSColumn currentColInfo = new LdxCGSColumn();

	    public CGSColTitleElement( LdxSourceHandler handler ) 
	    {
	      super( handler );
	    }

	    public void processEvent( int evt )
	    {
	      switch( evt )
	      {
	        case 1010:
	          handler.RecordTextNodeOn();
	          break;

	        case 1011:
	          currentColInfo.id = handler.getTextNode(); 
    		  handler.RecordTextNodeOff(); 
    		  break;
	        
	        case 1080:
	          // This flag belongs to the enclosing table, so once a formatted value (3800) has
	          // been seen for any title, plain 1080/1081 text no longer sets labels for later
	          // titles either.
	          if (CGSDataTableElement.this.m_hasFormatVal == false) handler.RecordTextNodeOn(); 
	          break;

	        case 1081:
	          if (CGSDataTableElement.this.m_hasFormatVal == false) {
	            currentColInfo.label = handler.getTextNode(); 
	            handler.RecordTextNodeOff(); 
	          }
	          break;

	        case 1701:
	          // Columns are appended in title order, which fixes the index each cell later uses.
	          cgsDataColumns.add(currentColInfo);
	          handler.popFsm();
	          break;

	        case 3800:
	          CGSDataTableElement.this.m_hasFormatVal = true;
	          handler.RecordTextNodeOn();
	          break;

	        case 3801:
	          currentColInfo.label = handler.getTextNode(); 
	          handler.RecordTextNodeOff(); 
	          break;

	        case 8000:
	          handler.RecordTextNodeOn();
	          break;

	        case 8001:
	          currentColInfo.context = handler.getTextNode(); 
	          handler.RecordTextNodeOff(); 
	          break;

	        default:
	          super.processEvent( evt );
	      }
	    } //processEvent
	  } //CGSColTitleElement


	  private class CGSDataRowElement extends LdxElement
	  {
	    public CGSDataRowElement( LdxSourceHandler handler )
	    {
	      super( handler );
	      colIndex = 0;
	    }

	    public void processEvent( int evt )
	    {
	      if( evt == 1300 )
	      {
	        handler.pushFsm( new CGSDataCellElement( handler ) );
	        handler.injectEvent( evt );
	      }
	      else if( evt == 1041 )
	      {
	        handler.popFsm();
	      }
	      else
	        super.processEvent( evt );
	    }
	  } //CGSDataRowElement


	  /**
	   * This class collects the value data for each cell in the data set.
	   */
	  public class CGSDataCellElement extends LdxElement
	  {
	    private Label currentLabel = new Label();
	    /**
	     * Once 3800 starts a formatted value, later 1080/1081 text is ignored, and 3801 overwrites
	     * any earlier plain text, so the formatted text is kept whichever order they arrive in.
	     */
	    boolean m_hasFormatVal = false;

	    public CGSDataCellElement( LdxSourceHandler handler ) 
	    {
	      super( handler );
	    }

	    public void reset()
	    {
	      m_hasFormatVal = false;
	    }

	    public void processEvent( int evt )
	    {
	      // Only the listed events are handled; unlike the other handlers here, nothing is passed
	      // on to LdxElement.
	      switch( evt )
	      {
	        case 1080:
	          if (m_hasFormatVal == false) handler.RecordTextNodeOn();
	          break;

	        case 1081:
	          if (m_hasFormatVal == false) {
	            currentLabel.value = handler.getTextNode();
	            handler.RecordTextNodeOff();
	          }
	          break;

	        case 1301:
	          // A cell with no context stores its value under the empty-string key.
	          if( currentLabel.context == null )
	            currentLabel.context = "";

	          LdxCGSColumn col = cgsDataColumns.get( colIndex );

	          // When a row has more cells than there are titled columns, the extra values are
	          // dropped, but colIndex still advances.
	          if (col != null)
	          {
	              col.addValue( currentLabel.context, currentLabel.value );
	          }
	          col=null;

	          ++colIndex;
	          handler.popFsm();
	          break;

	        case 3800:
	          m_hasFormatVal = true;
	          handler.RecordTextNodeOn();
	          break;

	        case 3801:
	          currentLabel.value = handler.getTextNode(); 
	          handler.RecordTextNodeOff(); 
	          break;

	        case 8000:
	          handler.RecordTextNodeOn();
	          break;

	        case 8001:
	          String ctx = CMStringHelper.replaceAll( handler.getTextNode(), "::", ":", true );
	          String context;

	          // Null or empty text yields the empty context. Text with a colon after its first
	          // character keeps only the first piece of the split, e.g. 'A:B' gives 'A'. A leading
	          // colon, as in ':X', sits at index 0, so that text is kept whole.
	          if( ctx == null || ctx.length() <= 0 ) context = "";
	          else if( ctx.indexOf( ":" ) > 0 )
	          {
	            String[] ctxArray = CMStringHelper.split( ctx, ':', true );
	            context = ctxArray[0];
	          }
	          else context = ctx;

	          currentLabel.context = context;
	          handler.RecordTextNodeOff(); 
	          break;
	      }
	    } //processEvent
	  } //CGSDataCellElement
	} //CGSDataTableElement


	/**
	 * Create a class to handle the cgs data elements.
	 */
	public LdxCGSDataElement( LdxSourceHandler handler, IGenericElement orign, LdxCGSColumns cgsDataColumns )
	{
		super( handler );
		this.cgsDataColumns  = cgsDataColumns;
	}

	public void processEvent( int evt )
	{
		// The base class sees every event, including the two handled below, before this switch
		// runs.
		super.processEvent( evt );

		switch( evt )
		{
			case 1070:
				handler.pushFsm( new CGSDataTableElement( handler ) );
				handler.injectEvent( evt );
				break;

			case 130041:
				handler.popFsm();
				break;
		}//switch
	}//processEvent
}//LdxCGSDataElement
