package com.norbevia.mobile.common;

/**
 * This ring buffer implementation keeps a fixed number of StringBuffers; when the ring wraps, the oldest buffer is replaced by a new one.
 * 
 */
public class CMCircularLogger implements ILogger {
	
	private final StringBuffer[] buffers;
	private int current = 0;
	private int flags;
	
	public static int FLAG_NONE = 0;
	public static int FLAG_SEPARATORS = 1;
	public static int FLAG_NEWLINES = 2;
	
	/**
	 * ringSize must be at least 1; only the first buffer exists up front, so unused slots stay
	 * null until next reaches them.
	 */
	public CMCircularLogger( int ringSize, int flags ) {
		this.buffers = new StringBuffer[ ringSize ];
		this.buffers[current] = new StringBuffer();
		this.flags = flags;
	}
	
	/**
	 * Logs the message to the current buffer.
	 */
	public void log( String info ) {
		this.buffers[current].append( info );
	}

	/**
     * This will convert an array of bytes into the log. Non-printable bytes will be converted to '.'.
     */
	public void log( byte[] bytes ) {
	    for( int i = 0; i < bytes.length; i++ ) {
	        // Only printable ASCII 32 to 126 is kept; bytes are signed, so values of 128 and above
	        // are negative and also become '.'.
	        if( bytes[i] >= 32 && bytes[i] <= 126 )
	            this.buffers[current].append( (char)bytes[i]);
	        else
	            this.buffers[current].append( '.' );
	    }
	}
	
	/**
	 * Starts a new buffer
	 */
	public void next() {
		// Wrapping overwrites the oldest buffer, so at most ringSize messages groups are kept.
		current++;
		if( current >= this.buffers.length )
			current = 0;
		this.buffers[current] = new StringBuffer();
	}
	
	/**
	 * Writes out the current information in the ring buffer into the StringBuffer
	 */
	public void dump( StringBuffer info ) {
        for( int i = 0; i < this.buffers.length; i++ ) {
            // Starts at the slot after current, so output goes oldest to newest and the current
            // buffer comes last.
            int b = ( i + current + 1 ) % this.buffers.length;
            if( this.buffers[b] != null ) {
                if( (flags & FLAG_SEPARATORS) != 0 )
                    info.append( "-------\n" );
                info.append( this.buffers[b] );
                if( (flags & FLAG_NEWLINES) != 0 )
                    info.append( "\n" );
            }
        }
	}
	
	public int getRingSize() {
		return buffers.length;
	}
}
