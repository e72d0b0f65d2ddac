/*
 * Walks a DOM NodeList by index and casts each node to targetClass. It reads the length once, when
 * the iterator is created, and keeps a position that advances on each call to next. Removal is not
 * supported.
 */
package com.norbevia.mobile.internal.xml;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListIterator<E extends Node> implements Iterator<E>
{
    private final Class<E> targetClass;
    private final NodeList nodeList;
    private final int nbNodes;
    private int position;

    NodeListIterator(NodeList nodeList, Class<E> targetClass)
    {
        this.nodeList = nodeList;
        // Because the length is cached here, a live NodeList that grows or shrinks later does not
        // change where iteration stops.
        this.nbNodes = nodeList.getLength();
        this.position = 0;
        this.targetClass = targetClass;
    }

    @Override
    public boolean hasNext()
    {
        return (position < nbNodes);
    }

    @Override
    public E next()
    {
        // next does not check hasNext first. Past the end, DOM item returns null and cast passes
        // it through, so next returns null.
        Node node = nodeList.item(position);
        E retNode = targetClass.cast(node);
        this.position++;
        return retNode;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
