/*
 * Declares indexed and by-name access to an element's attribute names and values.
 */
package com.norbevia.mobile.server.bbl;

public interface IBBLAttributes
{
    public int getLength();

    public String getQName(int index);

    public String getValueAtIndex(int index);

    public String getValueWithKey(String key);
}
