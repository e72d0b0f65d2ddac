package com.norbevia.mobile.common;

import java.util.Hashtable;

/**
 * Maps resource keys to other keys, from a table of {from, to} pairs.
 */
public class ResourceMapper
{
    /**
     * Hashtable rejects null keys and values, so a null in a pair, or mapKey(null), throws
     * NullPointerException.
     */
    private final Hashtable mappings = new Hashtable();

    /**
     * A later pair with the same "from" key replaces an earlier one.
     */
    public ResourceMapper(String[][] pseudoTable)
    {
        for (int i = 0; i < pseudoTable.length; i++)
        {
            // Each row needs at least two entries, and any further ones are ignored.
            mappings.put(pseudoTable[i][0], pseudoTable[i][1]);
        }
    }

    /**
     * Returns the key the given key maps to, or the key itself when it has no mapping.
     */
    public String mapKey(String key)
    {
        String mapped = (String) mappings.get(key);
        return (mapped == null) ? key : mapped;
    }
}
