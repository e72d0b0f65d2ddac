package com.norbevia.mobile.generator.input.ldx;

/**
 * This class is used to collect information about a data table/cell 
 * associated with a grid_cgs spec.  When this class is activated, data from the 
 * LDX section dataElementInfo is processed.
 */
public class LdxCGSDataInfoElement extends LdxElement
{
	private final LdxCGSColumns cgsDataColumns;

	public LdxCGSDataInfoElement( LdxSourceHandler handler, LdxCGSColumns cgsDataColumns )
	{
		super( handler );
		this.cgsDataColumns  = cgsDataColumns;
	}

	public void reset()
	{
		super.reset();
	}

	public void processEvent( int evt )
	{
		switch( evt )
		{
			case 130043:
				handler.popFsm();
				break;

			case 130044:
				// A fresh handler is created for each column-info block, and the opening event is
				// re-injected so it sees that event as well.
				handler.pushFsm( new CGSColInfoElement( handler, cgsDataColumns ) );
				handler.injectEvent( evt );
				break;
		}
	}

	// This is a private inner class, used to process column information (dataItemInfo) in ldx
	private class CGSColInfoElement extends LdxElement
	{
		private LdxCGSColumn currentColInfo;
		private final LdxCGSColumns cgsDataColumns;

		public CGSColInfoElement( LdxSourceHandler handler, LdxCGSColumns cgsDataColumns )
		{
			super( handler );

			this.cgsDataColumns = cgsDataColumns;
			this.currentColInfo = new LdxCGSColumn();
		}

		public void reset()
		{
			super.reset();

			currentColInfo = new LdxCGSColumn();
		}

		public void processEvent( int evt )
		{
			super.processEvent( evt );

			switch( evt )
			{
				case 1010:
					handler.RecordTextNodeOn();
					break;

				case 1011:
					currentColInfo.id = handler.getTextNode(); 
					handler.RecordTextNodeOff(); 
					break;

				case 110004:
					handler.RecordTextNodeOn();
					break;

				case 110005:
					currentColInfo.type = handler.getTextNode(); 
					handler.RecordTextNodeOff(); 
					break;

				case 130045:
					// set the doc type for the column of which we found id
					setColumnType( currentColInfo.id, currentColInfo.type, cgsDataColumns );

					handler.popFsm();
					break;
			}
		} //processEvent

	}

	// Searches for a column with the specified id and sets the type for it.
	// Returns true if a matching column was found, false otherwise.
	private boolean setColumnType( String id, String type, LdxCGSColumns cgsDataColumns )
	{
		boolean set = false;

		// size() is -1 when the list is empty, so the loop simply does not run.
		for( int i=0; i<cgsDataColumns.size(); ++i )
		{
			LdxCGSColumn col = cgsDataColumns.get( i );

			if( col != null && col.id != null && col.id.equals( id ) )
			{
				col.type = type;
				set = true;
				break;
			}
		}

		return set;
	}


}
