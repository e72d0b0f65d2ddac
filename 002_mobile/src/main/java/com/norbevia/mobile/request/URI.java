/*
 * Parses URI text into scheme, host, port, path segments and query with a character-driven state
 * machine, dropping "." segments and folding ".." into the preceding segment as it goes.
 * followRedirect resolves another parsed URI against this one. getPath and toString rebuild the
 * text from the segments plus the leading and trailing slash flags. In gateway mode, once the
 * parser is in the path state, a slash ends the path and everything after it becomes the query.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class representing a URI.
 */
public class URI
{
	public static final int SCHEME_OR_HOST_OR_PATH_OR_QUERY = 0;
	public static final int HOST_OR_PATH_2 = 3;
	public static final int HOST = 4;
	public static final int PORT = 5;
	public static final int PATH = 6;
	public static final int QUERY = 7;
	public static final int HOST_OR_PATH_1 = 8;
	
	private String scheme = "";
	private String host = "";
	private String query = "";
	private String[] paths = null;
	private boolean leadingSlash = false, trailingSlash = false;
	/**
	 * Defaults to 80, and toString omits the port whenever it is 80, whatever the scheme.
	 */
	private int port = 80;
	
	private URI() 
	{ 
	}
	
	/*
	 * Adds the collected path element to the list, skipping empty and "."
	 * elements and resolving ".." against the previous element. Returns a
	 * fresh buffer for the next element.
	 */
	private static StringBuffer _handlePathElement(URI uri, StringBuffer pathElement, Vector pathElements)
	{
		// Example: elements [a, b] followed by ".." give [a]. With [] or [..] the ".." is kept, so
		// leading ".." segments survive for followRedirect to resolve against a base path.
		String p = pathElement.toString();
		if (p.length() == 0 || p.equals("."))
		{
			// ignore
		} else if (p.equals("..")) 
		{
			if (pathElements.size() <= 0 || pathElements.elementAt(pathElements.size()-1).equals("..") )
			{
				pathElements.addElement(p);				
			} else { // remove the last earlier path element
				pathElements.removeElementAt(pathElements.size()-1);
			}
		} else {
			pathElements.addElement(p);
		}
		return new StringBuffer();
	}
	
	public static URI parseURI(String uri, boolean gateway) throws CMException
	{
		if (uri == null || uri.length() == 0) {
			return new URI();
		}
		char[] chars = uri.toCharArray();
		URI parsed = new URI();
		int state = 0;
		StringBuffer sb = new StringBuffer();
		Vector pathElements = new Vector();
		for (int i = 0; i < chars.length; i++)
		{
			switch (state)
			{
			case SCHEME_OR_HOST_OR_PATH_OR_QUERY:
				// The buffer holds only letters in this state, so a colon always ends a scheme.
				// "localhost:8080" therefore reads localhost as a scheme and then fails on the
				// digit.
				if (chars[i] == ':')
				{
					parsed.scheme = sb.toString();
					sb = new StringBuffer();
					state = HOST_OR_PATH_1;
				} else if (chars[i] == '/')
				{
					String p = sb.toString();
					if (p.length() == 0) {
						parsed.leadingSlash = true;
					} else {
						pathElements.addElement(p);
					}
					parsed.trailingSlash = true;
					sb = new StringBuffer();
					state = PATH;
				} else if (isAlpha(chars[i]))
				{
					sb.append(chars[i]);
				} else if (chars[i] == '?') 
				{
					sb = _handlePathElement(parsed, sb, pathElements);
					state = QUERY;
				} else {
					sb.append(chars[i]);
					state = PATH;
				}
				break;
			case HOST_OR_PATH_1:
				if (chars[i] == '/')
				{	
					state = HOST_OR_PATH_2;
				} else if (chars[i] == '?')
				{
					sb = _handlePathElement(parsed, sb, pathElements);
					state = QUERY;
				} else {
					throw new CMException(1006, uri);
				}
				break;
			case HOST_OR_PATH_2:
				if (chars[i] == '/')
				{
					state = HOST;
				} else {
					// no second slash: treat the rest as an absolute path
					parsed.leadingSlash = true;					
					// A single slash after the scheme means an absolute path with no host.
					state = PATH;
				}
				break;
			case HOST:
				if (chars[i] == ':')
				{
					parsed.host = sb.toString();
					sb = new StringBuffer();
					state = PORT;
				} else if (chars[i] == '/') 
				{
					parsed.host = sb.toString();
					sb = new StringBuffer();
					parsed.leadingSlash = true;
					state = PATH;
				} else if (chars[i] == '?') 
				{
					throw new CMException(1006, uri);
				} else {
					sb.append(chars[i]);
				}
				break;
			case PORT:
				if (isNumeric(chars[i])) 
				{
					sb.append(chars[i]);
				} else if (chars[i] == '/') {
					try 
					{
						parsed.port = Integer.parseInt(sb.toString());
					} catch (NumberFormatException nfe) 
					{
						throw new CMException(1006, uri);
					}
					parsed.leadingSlash = true;
					sb = new StringBuffer();
					state = PATH;
				} else {
					throw new CMException(1006, uri);
				}
				break;
			case PATH:
				// In gateway mode '?' is an ordinary path character. With gateway set, "/svc/a/b"
				// yields the segment svc and the query a/b.
				if ((!gateway && chars[i] == '?') || (gateway && chars[i] == '/'))
				{
					sb = _handlePathElement(parsed, sb, pathElements);
					state = QUERY;
				} else if (chars[i] == '/') 
				{
					sb = _handlePathElement(parsed, sb, pathElements);
					parsed.trailingSlash = true;
				} else {
					sb.append(chars[i]);
					// A segment made only of dots keeps the flag set by the preceding slash.
					if (chars[i] != '.') {
						// .. is not a trailing slash
						parsed.trailingSlash = false;
					}
				}
				break;
			case QUERY:
				sb.append(chars[i]);
				break;
			}
		}
		switch (state)
		{
		case SCHEME_OR_HOST_OR_PATH_OR_QUERY:
			if (sb.length() == 0) return null;
			// it is a path
			sb = _handlePathElement(parsed, sb, pathElements);
			break;
		case HOST_OR_PATH_1:
			// this is an error since we can't have a scheme without a host
			throw new CMException(1006, uri);
		case HOST_OR_PATH_2:
			// it's a path
			parsed.leadingSlash = true;
			break;
		case HOST:
			if (sb.length() == 0) throw new CMException(1006, uri);
			parsed.host = sb.toString();
			parsed.port = 80;
			break;
		case PORT:
			if (sb.length() == 0) throw new CMException(1006, uri);
			try 
			{
				parsed.port = Integer.parseInt(sb.toString());
			} catch (NumberFormatException nfe) 
			{
				throw new CMException(1006, uri);
			}
			break;
		case PATH:
			sb = _handlePathElement(parsed, sb, pathElements);
			break;
		case QUERY:
			parsed.query = sb.toString();
			break;
		}
		parsed.paths = new String[pathElements.size()];
		pathElements.copyInto(parsed.paths);
		// Keeps getPath from returning "//" for input such as "/".
		if (parsed.leadingSlash && parsed.paths.length == 0)
		{
			parsed.trailingSlash = false;
		}
		return parsed;
	}
	
	/**
	 * Updates this URI to point at the redirect target.
	 * @param redirect The redirect address as a URI
	 */
	public void followRedirect(URI redirect)
	{
		// A redirect with a host replaces every part of this URI.
		if (redirect.host != null && redirect.host.length() > 0) {			
			scheme = redirect.scheme;
			host = redirect.host;			
			port = redirect.port;
			leadingSlash = redirect.leadingSlash;
			paths = redirect.paths;
			trailingSlash = redirect.trailingSlash;
			query = redirect.query;
		} else {
			// The path is replaced, and the current scheme, host and port are kept; the query is
			// taken from the redirect further down.
			if (redirect.leadingSlash) {
				// Absolute path
				leadingSlash = redirect.leadingSlash;
				paths = redirect.paths;			
				trailingSlash = redirect.trailingSlash;
			} else if (redirect.paths != null && redirect.paths.length != 0)
			{		
				// Relative path
				
				// check for .. and take those out
				int leftLength = (trailingSlash || this.paths.length == 0) ? this.paths.length : this.paths.length - 1;
				// leftLength keeps the whole current path when it ends in a slash and otherwise
				// drops the last segment. Each leading ".." in the redirect then removes one more
				// segment. Example: base a/b/c without a trailing slash and redirect ../d give
				// left [a, b], then [a], and the result a/d.
				int rightStart = 0;
				int rightLength =  redirect.paths.length;
				while (leftLength > 0 && rightStart <= rightLength && redirect.paths[rightStart].equals(".."))
				{
					rightStart++; rightLength--; leftLength--;
					if (leftLength <= 0) leftLength = 0; // this is allowed -- go one level up, have no left side
				}
				// When everything cancels out, getPath prints only the leading slash, if there is
				// one.
				if (leftLength + rightLength == 0) {
					paths = null;
				} else {
					String[] oldLeftPaths =this.paths;
					paths = new String[leftLength + rightLength];
					System.arraycopy(oldLeftPaths, 0, paths, 0, leftLength);
					System.arraycopy(redirect.paths, rightStart, paths, leftLength, rightLength);
					if (rightLength > 0) {
						trailingSlash = redirect.trailingSlash;
					} else {
						trailingSlash = true;
					}
				}
			} else if (redirect.query != null && redirect.query.length() != 0) 
			{
				query = redirect.query;
			} else {
				// An empty redirect resolves to the directory of the current path by dropping its
				// last segment.
				if (!trailingSlash && paths.length > 0) {
					String[] oldPaths = paths;
					paths = new String[oldPaths.length - 1];
					System.arraycopy(oldPaths, 0, paths, 0, oldPaths.length - 1);
					trailingSlash = true;
				}
			}
			// Every redirect without a host replaces the query, so a redirect that gives only a
			// path leaves the query empty.
			query = redirect.query;
		}
	}
	
	public String getScheme()
	{
		return scheme;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}
	
	/**
	 * Example: a leading slash, segments [a, b] and a trailing slash give "/a/b/".
	 */
	public String getPath()
	{
		StringBuffer sb = new StringBuffer();
		if (leadingSlash)
		{
			sb.append("/");
		}
		if (paths != null) {
			boolean first = true;
			for (int i = 0; i < paths.length; i++)
			{
				if (first) {
					first = false;
				} else {
					sb.append("/");
				}
				sb.append(paths[i]);
			}
			if (trailingSlash)
			{
				sb.append("/");
			}
		}
		return sb.toString();
	}

	public String getQuery()
	{
		return query;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public void setQuery(String query)
	{
		this.query = query;
	}
		
	private Class CLASS = URI.class;
	
	public String toString()
	{
		return (scheme != null && scheme.length() != 0 ? scheme + "://" : "" )
		       + host 
		       + (port == 80 ? "" : ":" + port)
		       + (getPath())
		       + (query != null && query.length() != 0 ? "?" + query : "");
		
	}
	
	public URI copy() 
	{
		URI copy = new URI();
		copy.scheme = this.scheme;
		copy.host = this.host;
		copy.port = this.port;
		copy.leadingSlash = this.leadingSlash;
		copy.paths = new String[paths.length];
		System.arraycopy(this.paths, 0, copy.paths, 0, this.paths.length);
		copy.trailingSlash = this.trailingSlash;
		copy.query = this.query;
		return copy;
	}
	
	/**
	 * Splits the query on '&' and each part at its first '='. "a=1&b=" maps a to 1 and b to the
	 * empty string. A repeated name keeps its last value, and no decoding is applied.
	 */
	public Hashtable getArguments()
	{
		if (this.query == null) {
			return null;
		}
		String[] queries = CMStringHelper.split(this.query,'&',false);
		Hashtable ret = new Hashtable();
		for (int i = 0; i < queries.length; i++)
		{
			int p = queries[i].indexOf('=');
			// A segment with no '=' is skipped.
			if (p >= 0)
			{
				ret.put(queries[i].substring(0,p), queries[i].substring(p+1, queries[i].length()));
			}
		}
		return ret;
	}
	
	public void appendToPath(String addition) throws CMException
	{
		// The addition is resolved only against itself, so "x/../y" adds y while "../y" is
		// appended literally as ".." then y. The trailing flag follows the addition.
		URI additionUri =URI.parseURI(addition, false);
		if (additionUri.paths.length > 0)
		{
			String[] oldPaths = paths;
			paths = new String[oldPaths.length + additionUri.paths.length];
			System.arraycopy(oldPaths, 0, paths, 0, oldPaths.length);
			System.arraycopy(additionUri.paths, 0, paths, oldPaths.length, additionUri.paths.length);
			trailingSlash = additionUri.trailingSlash;
		}
	}
	
	/**
	 * Slash flags are not compared, so "/a" and "a/" are equal.
	 */
	public boolean equals(Object rhs)
	{
		if (rhs == null) return false;
		if (! (rhs instanceof URI)) return false;
		URI other = (URI)rhs;
		if ( CMStringHelper.compareStrings(this.scheme, other.scheme) != 0) return false;
		if ( CMStringHelper.compareStrings(this.host, other.host) != 0) return false;
		if ( this.port != other.port) return false;
		if ( this.paths.length != other.paths.length) return false;
		if ( CMStringHelper.compareStrings(this.query, other.query) != 0) return false;
		for (int i = 0; i < this.paths.length; i++)
		{
			if ( ! this.paths[i].equals(other.paths[i]) ) return false;
		}
		return true;
	}
	
	private static boolean isAlpha(char c)
	{
		return (c >= 'a' && c <='z') || (c >= 'A' && c <= 'Z');
	}
	
	private static boolean isNumeric(char c)
	{
		return (c >= '0' && c <= '9');
	}
}
