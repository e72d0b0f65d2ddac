/*
 * Combines a DOM NodeList with Iterable and narrows item to the node type T.
 */
package com.norbevia.mobile.internal.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface IterableNodeList<T extends Node> extends NodeList, Iterable<T>
{
    @Override
    public T item(int index);
}
