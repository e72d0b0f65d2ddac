package com.norbevia.mobile.common;

/**
 * One node of the doubly linked list kept by CMMRUCache: a key, its value and the neighbouring
 * nodes.
 */
class CacheObject
{
    private Object key;
    private Object value;
    private CacheObject next;
    private CacheObject previous;

    /**
     * A new node is unlinked: next and previous stay null until set. The constructor is
     * package-private, so only this package creates nodes.
     */
    CacheObject(Object key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public Object getKey()
    {
        return key;
    }

    public void setKey(Object key)
    {
        this.key = key;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public CacheObject getNext()
    {
        return next;
    }

    public void setNext(CacheObject next)
    {
        this.next = next;
    }

    public CacheObject getPrevious()
    {
        return previous;
    }

    public void setPrevious(CacheObject previous)
    {
        this.previous = previous;
    }
}
