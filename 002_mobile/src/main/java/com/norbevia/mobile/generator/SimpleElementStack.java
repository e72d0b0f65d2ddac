/*
 * Keeps generic elements in last-in, first-out order on a java.util.Stack. pop and peek on an
 * empty stack throw EmptyStackException, and emptyInstance offers the shared NullElement to
 * callers that want a placeholder instead.
 */
package com.norbevia.mobile.generator;

import java.util.EmptyStackException;
import java.util.Stack;

public class SimpleElementStack implements GenericElementStack {
    private Stack<IGenericElement> m_stack = new Stack<>();

    public void push(IGenericElement elm) {
        m_stack.push(elm);
    }

    public IGenericElement pop() throws EmptyStackException {
        return m_stack.pop();
    }

    public IGenericElement peek() throws EmptyStackException {
        return m_stack.peek();
    }

    public void empty() {
        m_stack.clear();
    }

    public IGenericElement emptyInstance() {
        return NullElement.instance();
    }
}
