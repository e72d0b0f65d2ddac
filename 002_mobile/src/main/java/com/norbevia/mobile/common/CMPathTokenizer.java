package com.norbevia.mobile.common;

/**
 * This class tokenizes a local file system path into its parts
 * 
 *
 */
public class CMPathTokenizer
{
	// Do not include backslash in resulting part.  Flag set means backslashes are quotes.
	public static final int FLAG_BACKSLASH_QUOTE = (1<<0);
	
	/**
	 * Builds a CMPathTokenizer.
	 * @param flags Escape mechanism for the path.
 	 */
	public CMPathTokenizer( int flags )
	{
		m_flags = flags;
		m_path = null;
		m_part = null;
		m_nextPartIndex = 0;
	}

	/**
	 * Builds a CMPathTokenizer for a given flag and path.
	 * @param flags Escape mechanism for the path. 
	 * @param path Path to be tokenized
 	 */
	public CMPathTokenizer( int flags, String path )
	{
		m_flags = flags;
		setPath( path );
	}
	
	/**
	 * Sets the path to be tokenized.
	 * 
	 * @params path Path to be tokenized. 
	 */
	public void setPath( String path )
	{
		m_path = path;
		m_part = null;
		m_nextPartIndex = 0;
	}

	
	/**
	 * Returns the next part of a path.  If the current character is a slash, 
	 * or the end of the path is reached, return the part of the path that has been parsed so far, 
	 * with the slash. Otherwise store the character in a buffer and increment to next character 
	 * in the path. Eventually, we will have the next part of the path, which is returned.  
	 * 
	 * @return Next part of path.
	 */
	public String getNextPathPart()
	{
		if( null == m_path )
		{
			return null;	// not initialized
		}

		int length = m_path.length();
		if( m_nextPartIndex >= length )
		{
			return null;	// no more parts
		}

		// A part can never be longer than the rest of the path, so this buffer always suffices.
		char[] buffer = new char[length - m_nextPartIndex];
		boolean done = false;
		int indexIn = m_nextPartIndex;
		int indexOut = 0;
		while( !done && indexIn < length )
		{
			char ch = m_path.charAt( indexIn );
			// Without the flag a backslash is read as a separator, so the escape case below is
			// reached only when the flag is set.
			if( ch == '\\' && (m_flags & FLAG_BACKSLASH_QUOTE) == 0 )
			{
				// treat backslashes as if they were slashes
				ch = '/';
			}
			switch( ch )
			{
			// The separator stays at the end of the returned part; for example "a/b" gives "a/"
			// and then "b".
			case '/':
				buffer[indexOut++] = ch;
				indexIn++;
				done = true;
				break;
			case '\\':
				// Use next character as next part character, if it exists; a trailing backslash
				// is skipped.
				if ( indexIn + 1 < length )
				{
					ch = m_path.charAt( ++indexIn );
					buffer[indexOut++] = ch;
				}
				indexIn++;
				break;
			default:
				buffer[indexOut++] = ch;
				indexIn++;
				break;
			}
		}

		if( indexOut == 0 )
		{
			// The index is not advanced here, so later calls return null again.
			return null;	// must have been only escape characters
		}

		m_part = new String( buffer, 0, indexOut );
		m_nextPartIndex = indexIn;
		return m_part;
	}
	
	/**
	 * The escape mechanism for the path. 
	 */
	private int m_flags;
	/**
	 * The path being tokenized. 
	 */
	private String m_path;
	/**
	 * The last part returned. 
	 */
	private String m_part;
	/**
	 * Character index where the next part starts. 
	 */
	private int m_nextPartIndex;
}
