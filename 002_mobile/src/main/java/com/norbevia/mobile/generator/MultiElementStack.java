/*
 * Keeps two raw stacks, one per output, that move together: push splits a MultiElement into its
 * children, and pop and peek join the two tops into a new wrapper.
 */
package com.norbevia.mobile.generator;

import java.util.EmptyStackException;
import java.util.Stack;

public class MultiElementStack implements GenericElementStack {

    private Stack vmElementStack;
    private Stack htmlElementStack;

    public MultiElementStack() {
        vmElementStack = new Stack();
        htmlElementStack = new Stack();
    }

    @Override
    public void push(IGenericElement elm) {
        MultiElement muliElement = (MultiElement) elm;

        vmElementStack.push(muliElement.getElement("vm"));
        htmlElementStack.push(muliElement.getElement("html"));
    }

    @Override
    public IGenericElement pop() throws EmptyStackException {
        if (vmElementStack.peek() == null) {
            return null;
        }

        MultiElement element = new MultiElement();
        element.addElement("vm", (IElement) vmElementStack.pop());
        element.addElement("html", (IElement) htmlElementStack.pop());
        return element;
    }

    @Override
    public IGenericElement peek() throws EmptyStackException {
        // Each call builds a new wrapper around the current tops, so two calls never return the
        // same object.
        MultiElement element = new MultiElement();
        element.addElement("vm", (IElement) vmElementStack.peek());
        element.addElement("html", (IElement) htmlElementStack.peek());
        return element;
    }

    @Override
    public void empty() {
        vmElementStack.clear();
        htmlElementStack.clear();
    }

    @Override
    public IGenericElement emptyInstance() {
        return new MultiElement();
    }

}
