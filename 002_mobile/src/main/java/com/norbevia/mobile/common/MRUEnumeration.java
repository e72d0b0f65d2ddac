/*
 * Enumerates the keys of linked CacheObject entries, starting at the given tail and following
 * getPrevious links until one is null.
 */
package com.norbevia.mobile.common;

import java.util.Enumeration;

class MRUEnumeration implements Enumeration
{
    CacheObject head;
    CacheObject current;

    MRUEnumeration(CacheObject tail)
    {
        current = tail;
        head = tail;
    }

    public boolean hasMoreElements()
    {
        return current != null;
    }

    public Object nextElement()
    {
        Object key = current.getKey();
        current = current.getPrevious();
        return key; 
    }
}
