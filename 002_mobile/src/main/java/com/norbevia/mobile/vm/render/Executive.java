/*
 * Runs the bytecode program read through a State's reader. executeProgram steps one record at a
 * time from a start address up to an exclusive end address. It handles End, Call and Return itself
 * and sends every other opcode to an instruction handler from a static table, passing the State
 * and the record's two parameters. The node helpers run either a node's whole address range or
 * just the parts before its first child and after its last child, using the ranges that BuildState
 * records.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.common.CMIntStack;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.instruction.INBackColor;
import com.norbevia.mobile.vm.instruction.INBase;
import com.norbevia.mobile.vm.instruction.INBlockBegin;
import com.norbevia.mobile.vm.instruction.INBlockEnd;
import com.norbevia.mobile.vm.instruction.INBodyBegin;
import com.norbevia.mobile.vm.instruction.INBodyEnd;
import com.norbevia.mobile.vm.instruction.INBorderColor;
import com.norbevia.mobile.vm.instruction.INBorderDisplay;
import com.norbevia.mobile.vm.instruction.INBorderHorizontalColor;
import com.norbevia.mobile.vm.instruction.INBorderVerticalColor;
import com.norbevia.mobile.vm.instruction.INChartBegin;
import com.norbevia.mobile.vm.instruction.INChartEnd;
import com.norbevia.mobile.vm.instruction.INClearStyle;
import com.norbevia.mobile.vm.instruction.INDrillBegin;
import com.norbevia.mobile.vm.instruction.INDrillCMPath;
import com.norbevia.mobile.vm.instruction.INDrillContextBegin;
import com.norbevia.mobile.vm.instruction.INDrillContextEnd;
import com.norbevia.mobile.vm.instruction.INDrillEnd;
import com.norbevia.mobile.vm.instruction.INDrillIndex;
import com.norbevia.mobile.vm.instruction.INDrillLabel;
import com.norbevia.mobile.vm.instruction.INDrillNameType;
import com.norbevia.mobile.vm.instruction.INDrillParamMun;
import com.norbevia.mobile.vm.instruction.INDrillParameters;
import com.norbevia.mobile.vm.instruction.INDrillSearchPath;
import com.norbevia.mobile.vm.instruction.INDrillUpDownContext;
import com.norbevia.mobile.vm.instruction.INDrillUpDownWidget;
import com.norbevia.mobile.vm.instruction.INFlow;
import com.norbevia.mobile.vm.instruction.INFont;
import com.norbevia.mobile.vm.instruction.INFooterBegin;
import com.norbevia.mobile.vm.instruction.INFooterEnd;
import com.norbevia.mobile.vm.instruction.INGroupBegin;
import com.norbevia.mobile.vm.instruction.INGroupEnd;
import com.norbevia.mobile.vm.instruction.INHeaderBegin;
import com.norbevia.mobile.vm.instruction.INHeaderEnd;
import com.norbevia.mobile.vm.instruction.INImage;
import com.norbevia.mobile.vm.instruction.INLabel;
import com.norbevia.mobile.vm.instruction.INMailtoBCC;
import com.norbevia.mobile.vm.instruction.INMailtoBegin;
import com.norbevia.mobile.vm.instruction.INMailtoCC;
import com.norbevia.mobile.vm.instruction.INMailtoEnd;
import com.norbevia.mobile.vm.instruction.INMailtoSubBody;
import com.norbevia.mobile.vm.instruction.INMailtoTo;
import com.norbevia.mobile.vm.instruction.INNextLine;
import com.norbevia.mobile.vm.instruction.INNop;
import com.norbevia.mobile.vm.instruction.INSetStyle;
import com.norbevia.mobile.vm.instruction.INSize;
import com.norbevia.mobile.vm.instruction.INSpotBegin;
import com.norbevia.mobile.vm.instruction.INSpotDown;
import com.norbevia.mobile.vm.instruction.INSpotEnd;
import com.norbevia.mobile.vm.instruction.INSpotIndex;
import com.norbevia.mobile.vm.instruction.INSpotLeft;
import com.norbevia.mobile.vm.instruction.INSpotRight;
import com.norbevia.mobile.vm.instruction.INSpotUp;
import com.norbevia.mobile.vm.instruction.INTableBegin;
import com.norbevia.mobile.vm.instruction.INTableCell;
import com.norbevia.mobile.vm.instruction.INTableEnd;
import com.norbevia.mobile.vm.instruction.INTableFreeze;
import com.norbevia.mobile.vm.instruction.INTableRow;
import com.norbevia.mobile.vm.instruction.INText;
import com.norbevia.mobile.vm.instruction.INTextAlign;
import com.norbevia.mobile.vm.instruction.INTextColor;

public class Executive
{
	/**
	 * Evaluated once at class load; every trace message below is guarded by it, so no message
	 * strings are built when tracing is off.
	 */
	private static final boolean isDebugLog = VM.wouldLog( Executive.class, 0 );


	/**
	 * Returns the address where execution stopped: endAddress, a record that could not be loaded,
	 * a halting instruction, a premature Return, or the address that threw. Static synchronized,
	 * so only one program runs at a time across all callers. Passing -1 as haltInstruction never
	 * halts, because the masked opcode is 0..255.
	 */
	public static synchronized int executeProgram( State state, int startAddress, int endAddress, int haltInstruction )
	{
		IVMReader.CodeRecord buf;
		INBase instruction;
		int record_instruction;
		int record_p1;
		int record_p2;
		int currentAddress = -1;
		CMIntStack callStack = null;

		try
		{
			currentAddress = startAddress;

			// endAddress is exclusive and is tested for equality only.
			while( currentAddress != endAddress )
			{
				instruction = null;
				// The record buffer belongs to the State, so handlers and BuildState read the
				// current address from it through getCurrentCodeRecord.
				buf = state.getCurrentCodeRecord();

				// A failed load ends execution and returns the address that could not be loaded.
				if( !state.reader.onReaderLoadCode( currentAddress, buf ) )
				{
					return currentAddress;
				}

				// The address is forced back to currentAddress because other code reads
				// buf.address as the current position.
				if( buf.address != currentAddress )
				{
					VM.log( CLASS, 2, "reader returned incorrect address" ); //$NON-NLS-1$
					buf.address = currentAddress;
				}

				// The low 8 bits choose the instruction, so record_instruction is always 0..255.
				record_instruction = buf.opcode & 0x0FF;
				buf.opcode >>= 2;
				record_p2 = buf.p2;
				buf.opcode >>= 2;
				record_p1 = buf.p1;

				switch( record_instruction )
				{
				// Call pushes the call site and jumps to p1. The continue skips both the halt
				// check and the increment, so the target record runs next.
				case 2:
					if( isDebugLog )
					{
						VM.log( CLASS, 0, "@ " + CMStringHelper.formatAddress( currentAddress ) + " " + "Call" + " " + CMStringHelper.formatAddress( record_p1 ) );
					}

					if( callStack == null )
					{
						// The stack is created only on the first Call, with capacity
						// MAX_CALL_STACK_DEPTH.
						callStack = new CMIntStack( Executive.MAX_CALL_STACK_DEPTH );
					}

					callStack.push( currentAddress );

					currentAddress = record_p1;
					continue;
				case 3:
					if( isDebugLog )
					{
						VM.log( CLASS, 0, "@ " + CMStringHelper.formatAddress( currentAddress ) + " " + "Return" );
					}

					// A Return with no pending Call ends execution at that Return.
					if( callStack == null || callStack.isEmpty() )
					{
						VM.log( CLASS, 3, "premature Return @" + CMStringHelper.formatAddress( currentAddress ) ); //$NON-NLS-1$
						return currentAddress;
					}

					// The increment below moves past the Call. For example, a Call at 10 to 50
					// with a Return at 55 pops 10, and execution goes on at 11.
					currentAddress = callStack.pop();
					break;
				// End only logs. Execution continues at the next address unless haltInstruction is
				// 0.
				case 0:
					if( isDebugLog )
					{
						VM.log( CLASS, 0, "@ " + CMStringHelper.formatAddress( currentAddress ) + " " + "End" );
					}
					break;
				default:
					// Opcodes 131..255 fall outside the table, and table slots without a handler
					// stay null; both are logged as invalid and skipped.
					if( record_instruction >= 0 && record_instruction < Executive.s_instructions.length )
					{
						instruction = Executive.s_instructions[record_instruction];
					}

					if( instruction == null )
					{
						VM.log( CLASS, 2, CMStringHelper.formatAddress( currentAddress ) + " invalid instruction - 0x" + Integer.toHexString( record_instruction ) ); //$NON-NLS-1$
					}
					else
					{
						if( isDebugLog )
						{
							VM.log( CLASS, 0, "@ " + CMStringHelper.formatAddress( currentAddress ) + " " + instruction.getMnemonic() + " " + record_p1 + "," + record_p2 );
						}

						instruction.execute( state, record_p1, record_p2 );
					}
					break;
				}

				// The halt check runs after the instruction has executed, and the returned address
				// is that instruction's own address, not the next one.
				if( record_instruction == haltInstruction )
				{
					return currentAddress;
				}

				currentAddress++;
			}
		}
		catch( Exception ex )
		{
			// Exceptions from the reader or a handler end the run; the address that failed is
			// returned below.
			VM.log( CLASS, 3, CMStringHelper.formatAddress( currentAddress ) + ": " + ex.getMessage(), ex ); //$NON-NLS-1$
		}

		return currentAddress;
	}

	/**
	 * -1 marks an unset address, so a node without both ends of its range runs nothing.
	 */
	public static void executeNode( Node node, State state )
	{
		int startAddress = node.getStartAddress();
		int endAddress = node.getEndAddress();

		if( startAddress != -1 && endAddress != -1 )
		{
			Executive.executeProgram( state, startAddress, endAddress, -1 );
		}
	}

	/**
	 * Runs only the code before the first child, from the node's start to that child's start. For
	 * example, a node at 20 with its first child at 25 runs 20..24. A leaf node runs its whole
	 * range.
	 */
	public static void executeNodeEnter( Node node, State state )
	{
		int startAddress = node.getStartAddress();
		int endAddress = node.getEndAddress();

		if( startAddress != -1 && endAddress != -1 )
		{
			Node child;
			int childStartAddress;
			int childEndAddress;

			if( node.getChildCount() > 0 )
			{
				child = node.getChild( 0 );

				childStartAddress = startAddress;
				childEndAddress = child.getStartAddress();

				Executive.executeProgram( state, childStartAddress, childEndAddress, -1 );
			}
			else
			{
				Executive.executeProgram( state, startAddress, endAddress, -1 );
			}
		}
	}

	/**
	 * Runs only the code after the last child, from that child's end to the node's end. For
	 * example, a last child ending at 40 inside a node ending at 44 runs 40..43. A leaf runs
	 * nothing here, because executeNodeEnter already covered its whole range.
	 */
	public static void executeNodeExit( Node node, State state )
	{
		int startAddress = node.getStartAddress();
		int endAddress = node.getEndAddress();

		if( startAddress != -1 && endAddress != -1 )
		{
			Node child;
			int childStartAddress;
			int childEndAddress;

			if( node.getChildCount() > 0 )
			{
				child = node.getChild( node.getChildCount() - 1 );

				childStartAddress = child.getEndAddress();
				childEndAddress = endAddress;

				Executive.executeProgram( state, childStartAddress, childEndAddress, -1 );
			}
		}
	}


	/**
	 * Indexed by opcode; 131 slots make 130 the highest opcode with a handler.
	 */
	private static final INBase[] s_instructions = new INBase[131];

	static
	{
		s_instructions[87] = new INBackColor();
		s_instructions[112] = new INBlockBegin();
		s_instructions[113] = new INBlockEnd();
		s_instructions[64] = new INBodyBegin();
		s_instructions[65] = new INBodyEnd();
		s_instructions[94] = new INBorderColor();
		s_instructions[96] = new INChartBegin();
		s_instructions[97] = new INChartEnd();
		s_instructions[93] = new INClearStyle();
		s_instructions[85] = new INFont();
		s_instructions[95] = new INFlow();
		s_instructions[66] = new INFooterBegin();
		s_instructions[67] = new INFooterEnd();
		s_instructions[90] = new INGroupBegin();
		s_instructions[91] = new INGroupEnd();
		s_instructions[69] = new INHeaderBegin();
		s_instructions[70] = new INHeaderEnd();
		s_instructions[89] = new INImage();
		s_instructions[100] = new INLabel();
		s_instructions[68] = new INNextLine();
		// Opcodes 1, 71 and 72 all execute as no-ops, each with its own instance.
		s_instructions[1] = new INNop();
		s_instructions[71] = new INNop();
		s_instructions[72] = new INNop();
		s_instructions[73] = new INTableBegin();
		s_instructions[80] = new INTableCell();
		s_instructions[81] = new INTableEnd();
		s_instructions[82] = new INTableFreeze();
		s_instructions[83] = new INTableRow();
		s_instructions[84] = new INText();
		s_instructions[88] = new INTextAlign();
		s_instructions[86] = new INTextColor();
		s_instructions[92] = new INSetStyle();

		s_instructions[98] = new INSpotBegin();
		s_instructions[123] = new INSpotIndex();
		s_instructions[124] = new INSpotLeft();
		s_instructions[125] = new INSpotUp();
		s_instructions[126] = new INSpotRight();
		s_instructions[127] = new INSpotDown();
		s_instructions[99] = new INSpotEnd();

		s_instructions[101] = new INDrillIndex();
		s_instructions[102] = new INDrillParameters();
		s_instructions[103] = new INDrillBegin();
		s_instructions[104] = new INDrillEnd();
		s_instructions[105] = new INDrillCMPath();
		s_instructions[110] = new INDrillLabel();
		s_instructions[106] = new INDrillNameType();
		s_instructions[107] = new INDrillSearchPath();
		s_instructions[108] = new INDrillContextBegin();
		s_instructions[109] = new INDrillContextEnd();
		s_instructions[111] = new INDrillParamMun();

		s_instructions[114] = new INBorderDisplay();

		s_instructions[115] = new INMailtoBegin();
		s_instructions[116] = new INMailtoEnd();
		s_instructions[117] = new INMailtoTo();
		s_instructions[118] = new INMailtoCC();
		s_instructions[119] = new INMailtoBCC();
		s_instructions[120] = new INMailtoSubBody();

		s_instructions[121] = new INDrillUpDownContext();
		s_instructions[122] = new INDrillUpDownWidget();
		s_instructions[128] = new INBorderHorizontalColor();
		s_instructions[129] = new INBorderVerticalColor();
		s_instructions[130] = new INSize();
	}

	private static Class CLASS = Executive.class;
	/**
	 * Capacity of the Call stack created in executeProgram.
	 */
	private static final int MAX_CALL_STACK_DEPTH = 3;
}
