/*
 * Stack contract for generic elements; IDocument.createGenericElementStack supplies one, and pop
 * and peek may throw EmptyStackException.
 */
package com.norbevia.mobile.generator;

import java.util.EmptyStackException;

public interface GenericElementStack {
	void push(IGenericElement elm);
	IGenericElement pop() throws EmptyStackException;
	IGenericElement peek() throws EmptyStackException;
	void empty();
	
	IGenericElement emptyInstance();
}
