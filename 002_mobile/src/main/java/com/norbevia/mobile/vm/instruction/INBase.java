/*
 * Abstract base for VM instructions. Each subclass fixes an int code and a mnemonic through this
 * constructor and implements execute, which receives the current State and two int operands.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.State;

/**
 * Instruction base class
 */
public abstract class INBase
{
    private final int instruction;
    private final String mnemonic;

    public INBase(int instruction, String mnemonic)
    {
        this.instruction = instruction;
        this.mnemonic = mnemonic;
    }

    public final int getInstruction()
    {
        return this.instruction;
    }

    public final String getMnemonic()
    {
        return this.mnemonic;
    }

    public abstract void execute(State state, int intParam1, int intParam2)
    throws CMException;
}
