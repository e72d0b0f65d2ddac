/*
 * Holds public, mutable option values, with int codes for database source and output mode; the
 * defaults are the test database and human output.
 */
package com.norbevia.mobile.assembler;

public class ASMOptions {

	public static final int DATABASE_TEST = 0;
	public static final int DATABASE_FILE = 1;
	public static final int DATABASE_JDBC = 2;

	public static final int OUTPUT_NONE = 0;
	public static final int OUTPUT_HUMAN = 1;

  // option values
	public int minSeverity = 3;
	public int database = DATABASE_TEST;
	public int output = OUTPUT_HUMAN;

}
