/*
 * Adapts an existing DOM NodeList to IterableNodeList. It casts each node to targetClass both in
 * item and through a NodeListIterator. getLength and item pass straight through to the wrapped
 * list.
 */
package com.norbevia.mobile.internal.xml;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IterableNodeListWrapper<E extends Node> implements IterableNodeList<E>
{
    private final NodeList nodeList;
    private final Class<E> targetClass;

    public IterableNodeListWrapper(NodeList nodeList, Class<E> targetClass)
    {
        this.nodeList = nodeList;
        this.targetClass = targetClass;
    }

    @Override
    public Iterator<E> iterator()
    {
        // Each call returns a new iterator that starts at position 0.
        return new NodeListIterator<E>(nodeList, targetClass);
    }

    @Override
    public int getLength()
    {
        return nodeList.getLength();
    }

    @Override
    public E item(int index)
    {
        Node node = nodeList.item(index);
        // Class.cast throws ClassCastException when the node is not of the target type. When item
        // returns null, for example past the end, null is passed through unchanged.
        E retNode = targetClass.cast(node);
        return retNode;
    }
}
