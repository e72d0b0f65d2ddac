package com.norbevia.mobile.vm;

public class VMOpcodeHelper {

	public static final class CodeRecord {
		public int instruction = -1, p1mode = 0, p1 = 0, p2mode = 0, p2 = 0;
	}
	
	/**
	 * The instruction fills the low 8 bits, p2mode the 2 bits above it and p1mode the 2 bits
	 * above that; the layout is the same whichever modes are set.
	 */
	public static int encodeOpcode(int instruction, int p1mode, int p2mode) {
		int opcode = 0;
		if (p1mode > 0) {
			opcode |= p1mode;
		}
		opcode <<= 2;
		if (p2mode > 0) {
			opcode |= p2mode;
		}
		opcode <<= 8;
		opcode |= instruction;
		return opcode;
	}
	
	public static void decode(int opcode, int p1, int p2, CodeRecord rec) {
		// The instruction is taken as the low 8 bits, and the modes from the bits above it,
		// matching the layout of encodeOpcode.
		rec.instruction = opcode & 255;		// 8 bits
		opcode >>= 8;
		rec.p2mode = opcode & 3;
		opcode >>= 2;
		rec.p1mode = opcode & 3;
		rec.p1 = p1;
		rec.p2 = p2;
	}

	public static int decodeOpcodeToInstruction(int opcode) {
		return opcode & 255;
	}
	
}
