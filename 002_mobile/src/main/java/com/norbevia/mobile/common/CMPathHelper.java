package com.norbevia.mobile.common;

/**
 * Operates on file and directory paths.
 */
public class CMPathHelper
{
	public static char DIR_SEPARATOR = '/';

	public static class SplitPathResult
	{
		/**
		 * Includes the directory separator at the end.
		 * Is null if path doesn't contain any directory separators.
		 */
		public String dir;
		/**
		 * Is null if path ends in a directory separator.
		 */
		public String file;    // do not include trailing '/'
	}

	public static class SplitFileResult
	{
		public String fname;
		/**
		 * Includes ext separator.
		 */
		public String ext;
	}

	public static String getParent (String path)
	{
		if (path.equals ("/"))
		{
			return "/";
		}
		// A trailing slash is stripped first, so "/a/b/" gives "/a/" and "/a/" gives "/".
		if (path.endsWith ("/"))
		{
			String p = path.substring (0, path.lastIndexOf ('/'));
			p = p.substring (0, p.lastIndexOf ('/') + 1);
			if (p.length() == 0)
			{
				return "/";
			}
			return p;
		}
		// A path with no slash gives "".
		return path.substring (0, path.lastIndexOf ('/') + 1);
	}

    public static boolean isDir( String path )
    {
        path = cleanPath(path);
        return path.length() > 0  &&  path.charAt(path.length()-1) == DIR_SEPARATOR;
    }

    public static boolean isFile( String path )
    {
        path = cleanPath(path);
        return path.length() == 0  ||  path.charAt(path.length()-1) != DIR_SEPARATOR;
    }

    public static String ensureDir( String path )
    {
        path = cleanPath(path);
        // An empty or null path becomes "/".
        if( path.length() == 0  ||  path.charAt(path.length()-1) != DIR_SEPARATOR )
        {
            path += DIR_SEPARATOR;
        }
        return path;
    }

    public static String ensureFile( String path )
    {
        path = cleanPath(path);
        if( path.length() > 0  &&  path.charAt(path.length()-1) == DIR_SEPARATOR )
        {
            path = path.substring(0, path.length()-1);
        }
        return path;
    }

    public static SplitPathResult splitPath( String path )
    {
        return splitPath( path, true );
    }

    public static SplitPathResult splitSourcePath( String path )
    {
        // Splits the path as given, without cleaning it first.
        return splitPath( path, false );
    }

    /**
     * Splits path into dir and file parts. <br>
     * dir is null if the path has no directory separator;
     * file is null if the path ends in a directory separator.
     */
    private static SplitPathResult splitPath( String path, boolean toCleanPath )
    {
        SplitPathResult result = new SplitPathResult();

        if( toCleanPath )
        {
            path = cleanPath(path);
        }

        int index = CMStringHelper.lastIndexOf( path, DIR_SEPARATOR );
        if( index == -1 )
        {
            // no path... it's a file.
            result.dir = null;
            result.file = path;
        }
        else if( index == path.length()-1 )
        {
            // ends in '/'... path is a dir.
            result.dir = path;
            result.file = null;
        }
        else
        {
            result.dir = path.substring( 0, index+1 );
            result.file = path.substring( index+1 );
        }

        return result;
    }

    /**
     * Gets non-null filename and file extension parts.
     * The extension starts at the last "." and includes it; it is empty
     * if the filename contains no ".". <br>
     * splitFile("tabs.8.png") = tabs.8, .png <br>
     * splitFile("xyz") = xyz, "" <br>
     */
    public static SplitFileResult splitFile( String filename )
    {
        SplitFileResult result = new SplitFileResult();

        filename = cleanPath(filename);

        int index = CMStringHelper.lastIndexOf( filename, '.' );
        if( index == -1 )
        {
            // no ext, file is just fname.
            result.fname = filename;
            result.ext = "";
        }
        else
        {
            result.fname = filename.substring( 0, index );
            result.ext = filename.substring( index );
        }

        return result;
    }

	public static String getPathExt( String pathName )
	{
		SplitPathResult sp = splitPath( pathName );
		// A path ending in "/" has a null file, which splitFile turns into an empty name and
		// extension.
		SplitFileResult sf = splitFile( sp.file );
		return sf.ext;
	}

	public static String getPathFname( String pathName )
	{
        SplitPathResult sp = splitPath( pathName );
        SplitFileResult sf = splitFile( sp.file );
        return sf.fname;
	}

    public static String slashSafeAppend( String firstPart, String secondPart )
    {
        String appended = null;

        if( firstPart == null )
        {
            return secondPart;
        }
        if( secondPart == null )
        {
            return firstPart;
        }

        firstPart = ensureDir(firstPart);   // always ensure "foo/.../.." ends in slash

        // Drops only one leading slash, since firstPart now ends in one; "a" plus "/b" gives
        // "a/b".
        if( secondPart.startsWith("/") )
        {
            appended = firstPart + secondPart.substring(1);
        }
        else
        {
            appended = firstPart + secondPart;
        }

        return appended;
    }

	private static String cleanPath( String path )
	{
		if( path == null )
		{
			path = "";   // this obviously isn't a path.
		}

		// Use slash always.
		path = path.replace( '\\', DIR_SEPARATOR );		// backslash to slash
		// Trimming happens after the replace, so surrounding whitespace is removed but inner
		// spaces stay.
		path = path.trim();

		return path;
	}
}
