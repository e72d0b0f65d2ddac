/*
 * Maps an opcode to the sizes of its operands p1 and p2, returned as a sum of the flags below.
 * Opcodes not listed fall to the default and get NONE.
 */
package com.norbevia.mobile.vm.instruction;

public final class INLookup
{
    /**
     * Each flag is a distinct power of two or zero, so one P1 size and one P2 size add into a
     * single int without overlap.
     */
    public static final int NONE = 0;
    public static final int P1NONE = 1;
    public static final int P1BYTE = 2;
    public static final int P1SHORT = 4;
    public static final int P1INT = 8;
    public static final int P2NONE = 16;
    public static final int P2BYTE = 32;
    public static final int P2SHORT = 64;
    public static final int P2INT = 128;

    // Returns the operand size flags (P1xxx | P2xxx) for the given opcode
    public static int getArgs(int op)
    {
        switch (op)
        {
            // 4 is P1SHORT: one short operand and no second one.
            case 73:
                return 4;
            case 80:
            case 82:
            case 94:
                // 68 is P1SHORT (4) plus P2SHORT (64): two short operands.
                return 68;
            case 84:
            case 85:
            case 86:
            case 87:
            case 100:
            case 101:
            case 105:
            case 107:
            case 110:
            case 111:
            case 114:
            case 117:
            case 118:
            case 119:
            case 121:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                // 8 is P1INT: one int operand. Opcodes 100, 105 and 117, for example, pass it to
                // the reader as a string index.
                return 8;
            case 88:
            case 92:
            case 93:
            case 95:
                // 2 is P1BYTE, one byte operand. Opcode 95 (Flow) only accepts 0 or 1 in it.
                return 2;
            case 89:
            case 98:
            case 102:
            case 106:
            case 120:
            case 128:
            case 129:
            case 130:
                // 136 is P1INT (8) plus P2INT (128). Opcodes 102, 106 and 120 read two strings
                // with it.
                return 136;
            default:
                // NONE, for opcodes without operands such as 1, 103, 104, 108 and 109.
                return 0;
        }
    }
}
