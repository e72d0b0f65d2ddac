/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package com.norbevia.mobile.assembler;

public class ASMBlobReader {

	public ASMBlobReader() {
	}

} // ASMBlobReader
