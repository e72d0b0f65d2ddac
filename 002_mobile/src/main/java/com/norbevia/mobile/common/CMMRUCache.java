/*
 * Keeps at most cacheSize key/value pairs and evicts the entry put or updated longest ago. The
 * Hashtable maps each key to its CacheObject node, and the same nodes form a doubly linked list
 * from head (oldest) to tail (newest), so every insert or removal must update both. get reads a
 * value without moving its node.
 */
package com.norbevia.mobile.common;

import java.util.Enumeration;
import java.util.Hashtable;

public class CMMRUCache implements ICMCache
{
    public int size()
    {
        return this.hashtable.size();
    }
    
    public int capacity()
    {
        return this.cacheSize;
    }
    
    public CMMRUCache(int size)
    {
        super();
        
        if (size <= 0)
            throw new IllegalArgumentException("MRU cache must contain at least one entry");

        this.cacheSize = size;
    }
    
    public void put(Object key, Object value)
    {
        CacheObject entry = (CacheObject) this.hashtable.get(key);
        
        if (entry != null)
        {
            entry.setValue(value);
            
            touchEntry(entry);
        }
        else
        {
            // When full, the head node is unlinked, dropped from the table and reused for the new
            // key, so the size stays at cacheSize. For example, with capacity 2 holding A then B,
            // putting C evicts A.
            if (this.hashtable.size() == this.cacheSize)
            {
                entry = purgeEntry();
                entry.setKey(key);
                entry.setValue(value);
            }
            else 
                entry = new CacheObject(key, value);
            
            addEntry(entry);
            
            // entry.getKey() is the new key in both branches, since a reused node was given it by
            // setKey.
            this.hashtable.put(entry.getKey(), entry);
        }
    }
    
    public Object get(Object key)
    {
        CacheObject entry = (CacheObject) this.hashtable.get(key);
        
        if (null != entry)
            return entry.getValue();
        return null;
    }
    
    public void remove(Object key)
    {
        CacheObject entry = (CacheObject) this.hashtable.get(key);
        
        if (null != entry)
        {
            removeEntry(entry);
            
            this.hashtable.remove(entry.getKey());
        }
    }
    
    public void cleanAll()
    {
        // A new table replaces the old one, and the head and tail links are dropped, so old nodes
        // are no longer reached from the cache.
        this.hashtable = new Hashtable();
        this.head = null;
        this.tail = null;
    }
    
    public Enumeration elements()
    {
       return new MRUEnumeration(this.tail); 
    }
   
    protected void addEntry(CacheObject entry) 
    {
        if (head == null)
        {
            head = entry;
            tail = entry;
            return;           
        }
        
        tail.setNext(entry);
        entry.setPrevious(tail);
        
        tail = entry;
    }

    /**
     * head and tail move off the entry before its neighbours are joined. Its own links are then
     * cleared so addEntry can append it again. For a lone entry, head and tail both become null.
     */
    protected void removeEntry(CacheObject entry)
    {
        if (entry == this.head)
            this.head = entry.getNext();

        if (tail == entry)
            tail = entry.getPrevious();

        CacheObject previous = entry.getPrevious();
        CacheObject next = entry.getNext();
        
        if (null != previous)
            previous.setNext(next);
        if (null != next)
            next.setPrevious(previous);

        entry.setPrevious(null);
        entry.setNext(null);
    }
    
    protected void touchEntry(CacheObject entry)
    {
        // The tail is already the newest, so nothing moves.
        if (tail == entry)
            return;
        removeEntry(entry);
        addEntry(entry);
    }
    protected CacheObject purgeEntry()
    {
        // Needs a non-empty list; put calls this only when the table is full, and the capacity is
        // at least one.
        CacheObject entry = head;
        removeEntry(entry);
        this.hashtable.remove(entry.getKey());
        entry.setValue(null);

        return entry;
    }

    Hashtable hashtable = new Hashtable();
    
    int cacheSize;
    CacheObject head;
    CacheObject tail;

}
