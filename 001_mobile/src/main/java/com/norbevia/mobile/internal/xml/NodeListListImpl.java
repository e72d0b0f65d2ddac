/*
 * A package-private IterableNodeList backed by a LinkedList. It keeps nodes in the order they were
 * added and skips any node that is already present.
 */
package com.norbevia.mobile.internal.xml;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Node;

class NodeListListImpl<T extends Node> implements IterableNodeList<T>
{
    private LinkedList<T> items;

    public NodeListListImpl()
    {
        items = new LinkedList<T>();
    }

    @Override
    public int getLength()
    {
        return items.size();
    }

    @Override
    public T item(int index)
    {
        // LinkedList.get throws IndexOutOfBoundsException for an out-of-range index and walks the
        // list to reach the position.
        return items.get(index);
    }

    void add(T node)
    {
        // contains uses equals and scans the whole list, so each add takes linear time.
        if (!items.contains(node))
        {
            items.addLast(node);
        }
    }

    @Override
    public Iterator<T> iterator()
    {
        // This returns the LinkedList's own iterator, so calling remove on it changes items
        // directly.
        return items.iterator();
    }
}
