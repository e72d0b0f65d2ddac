/*
 * Turns a Serializable object into a Base64 string through Java object serialization and CMBase64,
 * and turns such a string back into the object. deserializeToBase64 expects text produced by
 * serializeToBase64.
 */
package com.norbevia.mobile.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class CMSerializerHelper
{

  public static String serializeToBase64( Serializable s ) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream( baos );
    out.writeObject( s );
    // Flushing and closing before toByteArray makes sure the object stream's buffered bytes reach
    // baos.
    out.flush();
    out.close();
    return CMBase64.encodeBytes( baos.toByteArray() );
  }

  public static Serializable deserializeToBase64( String s ) throws IOException, ClassNotFoundException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream( CMBase64.decode( s ) );
    ObjectInputStream in = new ObjectInputStream( bais );
    // A null written by serializeToBase64 comes back as null.
    return (Serializable)in.readObject();
  }

}
