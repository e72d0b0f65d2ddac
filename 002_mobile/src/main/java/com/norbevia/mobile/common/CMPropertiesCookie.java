/*
 * Holds a set of string properties and converts them to and from one cookie string of the form
 * "key=value|key=value", with each value passed through CMUrlHelper using '*'. When written, the
 * whole string is wrapped in double quotes. The cached cookie string stays in use until
 * setProperty or removeProperty change the map. Those calls clear the cache and set the dirty
 * flag, and toString then rebuilds the string on its next call. Parsing in the string constructor
 * skips segments with no '=', an empty key, or a value whose decoding throws
 * StringIndexOutOfBoundsException.
 */
package com.norbevia.mobile.common;

import java.util.Enumeration;
import java.util.Hashtable;

public class CMPropertiesCookie
{
  /**
   * The map read by equals and toString. The Hashtable constructor stores the caller's table
   * itself, so later changes the caller makes to that table show up here.
   */
  private final Hashtable properties;
  /**
   * Set only by setProperty when a value really changes and by removeProperty, and never cleared.
   */
  private boolean         dirty  = false;
  /**
   * Cached serialized form, where null means stale and makes toString rebuild it. The string
   * constructor keeps its input without surrounding quotes, while a rebuilt form includes them.
   */
  private String          cookie = null;

  public CMPropertiesCookie()
  {
    properties = new Hashtable();
    // The empty map keeps an empty cached string, so toString returns "" rather than the pair of
    // quotes it would build.
    cookie = "";
  }

  public CMPropertiesCookie( String cookie )
  {
    properties = new Hashtable();

    if( cookie == null || cookie.length() == 0 )
    {
      this.cookie = "";
    }
    else
    {
      // Strips one pair of surrounding quotes, matching what toString writes.
      if( cookie.startsWith( "\"" ) && cookie.endsWith( "\"" ) )
      {
        cookie = cookie.substring( 1 );
        cookie = cookie.substring( 0, cookie.length() - 1 );
      }

      this.cookie = cookie;

      // Walks the '|'-separated segments: e is the next bar or the end, and s moves one past it.
      // For "a=1||b=2" the segment between the two bars has s == e and is skipped.
      for( int s = 0, e; s < cookie.length(); s = e + 1 )
      {
        e = cookie.indexOf( '|', s );
        if( e == -1 )
          e = cookie.length();

        if( s < e )
        {
          String pair = cookie.substring( s, e );
          // Splits at the first '=', so later '=' characters stay in the value: "k=a=b" gives key
          // "k" and raw value "a=b".
          int y = pair.indexOf( '=' );
          if( y == -1 )
            continue;
          String key = pair.substring( 0, y );
          if( key == null || key.length() <= 0 )
            continue;

          try
          {
            // A decode failure drops only this entry. A repeated key keeps the value parsed last,
            // because put replaces the earlier one.
            String value = CMUrlHelper.decodeUrl( pair.substring( y + 1 ), '*' );
            properties.put( key, value );
          }
          catch( StringIndexOutOfBoundsException e1 )
          {
            // malformed encoded value; entry is skipped
          }
        }
      }
    }

  }

  /**
   * A null cache makes the first toString serialize the given table. dirty stays false.
   */
  public CMPropertiesCookie( Hashtable properties )
  {
    this.properties = properties;
    this.cookie = null;
  }

  public String getProperty( String property )
  {
    return (String)properties.get( property );
  }

  public void setProperty( String property, String value )
  {
    // Writes only when CMStringHelper.compareStrings reports a difference, so setting an equal
    // value leaves the cache and the dirty flag as they were.
    if( CMStringHelper.compareStrings( value, (String)properties.get( property ) ) != 0 )
    {
      properties.put( property, value );
      cookie = null;
      dirty = true;
    }
  }

  public String toString()
  {
    // Keys come in Hashtable enumeration order, which is not sorted. For example, {a: x, b: y}
    // gives "\"a=x|b=y\"" or the reverse order, with each value as encodeUrl returns it.
    if( cookie == null )
    {
      StringBuffer sb = new StringBuffer();
      String prefix = "";
      sb.append( "\"" );
      Enumeration e = properties.keys();
      while( e.hasMoreElements() )
      {
        String key = (String)e.nextElement();
        String value = (String)properties.get( key );
        sb.append( prefix );
        sb.append( key );
        sb.append( '=' );
        sb.append( CMUrlHelper.encodeUrl( value, '*' ) );
        // The separator goes before every key but the first, so no trailing '|' appears.
        prefix = "|";
      }
      sb.append( "\"" );
      cookie = sb.toString();
    }
    return cookie;
  }
  
  /**
   * With equal sizes, finding a matching value in rhs for every key here means both maps hold the
   * same entries. The cached strings and dirty flags play no part.
   */
  public boolean equals( Object o )
  {
    if( o != null && o instanceof CMPropertiesCookie )
    {
      CMPropertiesCookie rhs = (CMPropertiesCookie)o;
      if( properties.size() != rhs.properties.size() )
        return false;
      Enumeration e = properties.keys();
      while( e.hasMoreElements() )
      {
        String key = (String)e.nextElement();
        String value = (String)properties.get( key );
        String rhsValue = (String)rhs.properties.get( key );
        // A key missing from rhs gives null here, which equals rejects.
        if( !value.equals( rhsValue ) )
          return false;
      }
      
      return true;
    }

    return false;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * Clears the cache and marks dirty even when the key was absent, unlike setProperty.
   */
  public void removeProperty( String prop )
  {
    properties.remove( prop );
    cookie = null;
    dirty = true;
  }
}
