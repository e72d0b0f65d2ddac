/*
 * Maps int keys to objects using a fixed array of 20 buckets, each a singly linked chain of
 * entries; get, put and remove pick a bucket from the key's remainder modulo 20 and walk that
 * chain. The size is counted on each insert and removal. copy rebuilds the chains around the same
 * value objects. IntEnumeration walks the buckets in index order and each chain front to back. It
 * reads the live buckets, so changing the map during an enumeration changes what it sees.
 */
package com.norbevia.mobile.common;

public class IntMap
{
    private static class Entry
    {
        public Entry(int key, Object val, Entry next) { this.key = key; this.val = val; this.next = next; }
        public int key;
        public Object val;
        public Entry next = null; 
    }

    /**
     * The bucket count is fixed and the table never resizes, so chains lengthen as entries are
     * added.
     */
    private final int BUCKETS = 20;    
    private Entry[] buckets = new Entry[BUCKETS];
    private int size = 0;

    public Object get(int key)
    {
        int bucket = getBucket(key);
        Entry entry = buckets[bucket];
        while ( entry != null )
        {
            if ( entry.key == key )
            {
                return entry.val;
            }
            entry = entry.next;
        }
        return null;
    }

    /**
     * A key mapped to null reports false, because get returns null both for absent keys and for
     * null values.
     */
    public boolean contains(int key)
    {
        return get(key) != null;
    }

    /**
     * An existing key has its value replaced with no change to size; a new key gets a new entry
     * and increments size.
     */
    public void put(int key, Object val)
    {
        int bucket = getBucket(key);
        Entry entry = buckets[bucket];
        if ( entry == null )
        {
            buckets[bucket] = new Entry(key, val, null);
            ++size;
            return;
        }
        while ( entry != null )
        {
            if ( entry.key == key )
            {
                entry.val = val;
                return;
            }
            entry = entry.next;
        }
        // New entries go at the chain head, so the most recently added key in a bucket is found
        // first.
        entry = new Entry(key, val, buckets[bucket]);
        buckets[bucket] = entry;
        ++size;
    }

    /**
     * Unlinks the key's entry and returns its value, or returns null when the key is absent. The
     * head entry is handled first because it has no predecessor whose next link could be rewired.
     */
    public Object remove(int key)
    {
        int bucket = getBucket(key);
        Entry entry = buckets[bucket];
        if ( entry == null )
        {
            return null;
        }
        if ( entry.key == key )
        {
            buckets[bucket] = entry.next;
            --size;
            return entry.val;
        }
        Entry prev;
        do 
        {
            prev = entry;
            entry = entry.next;
            if ( entry == null )
            {
                return null;
            }
        } while ( entry.key != key );
        prev.next = entry.next;
        --size;
        return entry.val;
    }

    /**
     * Each chain is rebuilt in its original order, so lookups and enumeration on the copy match
     * the source while later puts and removes stay separate.
     */
    public IntMap copy()
    {
        IntMap copy = new IntMap();
        copy.size = this.size;
        copy.buckets = new Entry[buckets.length];
        for ( int i = 0; i < buckets.length; ++i )
        {
            if ( buckets[i] != null )
            {
                Entry e = buckets[i];
                Entry n = copy.buckets[i] = new Entry(e.key, e.val, null);
                while ( (e = e.next) != null )
                {
                    n.next = new Entry( e.key, e.val, null);
                    n = n.next;
                }
            }
        }
        return copy;
    }

    public int size()
    {
        return size;
    }

    public void clear()
    {
        for ( int i=0; i<BUCKETS; ++i )
        {
            buckets[i] = null;
        }
        size = 0;
    }

    /**
     * Java's remainder keeps the key's sign, so a negative key is mapped by negating it: -45 % 20
     * is -5, giving bucket 5, the same bucket as key 45.
     */
    private int getBucket(int key)
    {
        if ( key < 0 )
        {
            // negate the remainder so Integer.MIN_VALUE stays in range
            return -(key % BUCKETS);
        }
        return key % BUCKETS;
    }

    /**
     * A cursor over entries: next is the entry to hand out, and bucket is the index of the next
     * bucket to scan once the current chain ends.
     */
    public class IntEnumeration 
    {
        private int bucket = 0;
        private Entry next = null;

        private IntEnumeration()
        {
            findNext();
        }

        public boolean hasMoreElements()
        {
            return next != null;
        }

        /**
         * Returns the current entry's key and advances the cursor; next is dereferenced unchecked,
         * so callers test hasMoreElements first.
         */
        public int nextElement()
        {
            Entry ret = next;
            findNext();
            return ret.key;
        }

        /**
         * Shares the cursor with nextElement, so each call of either one consumes an entry; an
         * entry yields its key or its value, not both.
         */
        public Object nextValue()
        {
            Entry ret = next;
            findNext();
            return ret.val;
        }

        /**
         * Steps along the current chain, and when it runs out scans forward for the next non-empty
         * bucket; next stays null once all 20 buckets have been passed.
         */
        private void findNext()
        {
            if ( next != null )
            {
                next = next.next;
            }
            if ( next == null )
            {
                while ( bucket < BUCKETS )
                {
                    next = buckets[bucket++];
                    if ( next != null )
                    {
                        return;
                    }
                }
            }
        }
    }

    public IntEnumeration keys()
    {
        return new IntEnumeration();
    }
}
