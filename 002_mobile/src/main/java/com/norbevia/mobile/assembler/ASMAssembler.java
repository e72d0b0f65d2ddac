/*
 * Translates line-oriented assembly text into VM code through an IVMWriter in a single pass.
 * assemble reads UTF-8 lines and parseLine splits each one into a keyword and up to two operands.
 * Each line is then handled as a label, a dotted meta directive or an instruction, and
 * processParameter turns every operand into a string id, image blob id, symbol value or integer.
 * The mnemonic and constant tables are static and built once for all instances, while the label
 * table, string cache and counters are reset at the start of every assemble call. An error on a
 * line is counted and logged, and assembly carries on with the next line.
 */
package com.norbevia.mobile.assembler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMHtmlHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOpcodeHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Assemble an input stream into an output VM.
 *
 * This is where we convert the textual mnemonics and label symbols
 * into their final binary encoded values. It manages symbol tables
 * for the instructions and the string ids, and hands image references
 * to the report compiler to be stored as blobs.
 */
public class ASMAssembler
{
	/**
	 * Holds one parsed line; any of the three fields stays null when the line has fewer tokens,
	 * and parseLine rejects a line with more than three.
	 */
	private static class Tokens
	{
		public String keyword;	// mnemonic, pseudo op or label with trailing ":"
		public String p1;
		public String p2;

		Tokens() {
			keyword = null;
			p1 = null;
			p2 = null;
		}
	}

	/**
	 * Describes one opcode slot by its table index; slots with no mnemonic are never matched, and
	 * counts left unset stay at zero.
	 */
	private static class Instruction
	{
		public String mnemonic;
		public int minParamCount;
		public int maxParamCount;
	}

	/**
	 * Mode -1 marks an absent operand; every operand kind handled in processParameter sets mode 0,
	 * and value then carries the string id, blob id, symbol value or integer.
	 */
	private static class Parameter
	{
		public int mode;
		public int value;

		Parameter() {
			this.mode = -1;
			this.value = 0;
		}
	}

	/**
	 * Named value kept in both the label table and the constant table, keyed by name.
	 */
	private static class Symbol
	{
		public String name;
		public int value;
	}

	private static final char CHAR_QUOTE = '"';
	private static String LABEL_SUFFIX = ":";
	private static String META_PREFIX = ".";

	private static Class CLASS = ASMAssembler.class;
	/**
	 * Read once when the class initialises, so the trace output in assemble follows the log level
	 * in effect at that moment.
	 */
	private static boolean wouldDebugLog = VM.wouldLog(CLASS, 0);

	// line types
	private static final int LINE_INSTRUCTION = 0;
	private static final int LINE_LABEL = 1;
	private static final int LINE_META = 2;

	// instruction table
	private static Instruction[] s_instructionTable;
	/**
	 * Maps meta names and named constants to Symbol entries and is shared by all instances.
	 */
	private static Map s_constantTable;
	/**
	 * Volatile, so a thread that reads true also sees the table references assigned before the
	 * flag was written.
	 */
	private static volatile boolean s_tablesBuilt;
	protected ReportCompiler m_reportCompiler;
	// options
	private final boolean removeExtraSpaces;

	// this assembler's state
	private int lineCount;
	private int pageCount;
	private int tableCount;
	private int errorCount;
	private IVMWriter writer;
	/**
	 * Labels of the current run, added as label lines are read, so a label is found only by
	 * operands on later lines.
	 */
	private Map m_symbolTable;
	/**
	 * Maps each literal's text, taken before HTML stripping, to the string id the writer returned
	 * for it.
	 */
	private Map m_stringCache;

	static final int BYTE_ARRAY_INITIAL_CAPACITY = 1024;
	static final int RENDER_STRING_MAX_SIZE = 255;

	public ASMAssembler(boolean removeExtraSpaces, ReportCompiler reportCompiler)
	{
		this.removeExtraSpaces = removeExtraSpaces;
		this.m_reportCompiler = reportCompiler;
	} // ASMAssembler()

	public void assemble(InputStream in, IVMWriter aWriter) throws CMException
	{
		// The tables are static and shared by every assembler, so they are built once under a
		// class lock; the outer unsynchronized check only skips the lock once both are fully built.
		if (!s_tablesBuilt) {
			synchronized (CLASS) {
				if (s_instructionTable == null) {
					buildInstructionTable();
				}
				if (s_constantTable == null) {
					buildConstantTable();
				}
				s_tablesBuilt = true;
			}
		}

		VM.log(CLASS, 1, "assemble begin");
		long startTime = System.currentTimeMillis();

		// Resets the per-run state so one instance can assemble another stream without labels or
		// cached string ids from an earlier writer carrying over.
		lineCount = 0;
		pageCount = 0;
		tableCount = 0;
		errorCount = 0;
		this.writer = aWriter;
		m_symbolTable = new TreeMap();
		m_stringCache = new TreeMap();

		// The writer supplies the starting address and returns the next address after each write;
		// labels bind to that running value.
		int address = writer.onWriterOpen();

		BufferedReader reader;
		try {
			reader = new BufferedReader (new InputStreamReader(in, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new CMException(1002,
			                      new String[] {"UTF-8"}, "missing UTF-8 encoding");
		}

		// The address is logged before the first line and after every line, so each traced source
		// line sits between its start and end addresses.
		if (wouldDebugLog) {
			VM.log(CLASS, 0, CMStringHelper.formatAddress(address) + ":");
		}
		for (;;) {
			String line = null;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				// leave line == null to end
			}
			if (line == null) {
				break;
			}
			if (wouldDebugLog) {
				VM.log(CLASS, 0, line);
			}
			// Incremented before parsing so error messages name the line being processed, counting
			// the first line as 1.
			++lineCount;

			try {
				Tokens tokens = new Tokens();
				parseLine(line, tokens);

				// Blank lines give no keyword and write nothing.
				if (tokens.keyword == null) {
					continue;
				}
				int lineType = getLineType(tokens);
				switch (lineType) {
					case LINE_INSTRUCTION:
						address = processInstruction(address, tokens);
						break;
					case LINE_LABEL:
						processLabel(address, tokens);
						break;
					case LINE_META:
						address = processMeta(address, tokens);
						break;
					default:
						throw new CMException(1201,
						                      "syntax error");
				} // switch
			} catch (CMException e) {
				// format error message and log it
				++errorCount;
				String error = "line " + Integer.toString(lineCount) + ": " + e.getMessage();
				VM.log(CLASS, 3, error);
			} // catch
			if (wouldDebugLog) {
				VM.log(CLASS, 0, CMStringHelper.formatAddress(address) + ":");
			}
		} // forever read lines

		// Closed after the last line even when some lines failed; failures show up only in the
		// log, because assemble does not throw for them.
		writer.onWriterClose();

		if (errorCount > 0) {
			// format error message and log it
			String error = "error count: " + Integer.toString(errorCount);
			VM.log(CLASS, 3, error);
		}

		long stopTime = System.currentTimeMillis();
		VM.log(CLASS, 1, "assemble end in " + Long.toString(stopTime - startTime) + "ms");
	} // assemble

	/**
	 * Reads at most four tokens from a new ASMTokenizer: the first becomes the keyword and the
	 * next two the operands, and a fourth is an error, e.g. "TableFreeze 1 2 3" fails at "3".
	 */
	private void parseLine(String line, Tokens tokens) throws CMException
	{
		ASMTokenizer tokenizer = new ASMTokenizer();
		tokenizer.setString(line);
		String mnemonic = tokenizer.getNextToken();
		if (mnemonic == null) {
			// blank line
			return;
		}
		tokens.keyword = mnemonic;

		String p1 = tokenizer.getNextToken();
		if (p1 == null) {
			// label or instruction without parameters
			return;
		}
		tokens.p1 = p1;

		String p2 = tokenizer.getNextToken();
		if (p2 == null) {
			// one parameter
			return;
		}
		tokens.p2 = p2;

		String extra = tokenizer.getNextToken();
		if (extra == null) {
			// two parameters
			return;
		}
		throw new CMException(1202,
		                      "found extra text near '" + extra + "'");
	} // parseLine

	/**
	 * The label suffix is checked first, so a keyword such as ".x:" is a label and not a meta
	 * line; any other keyword is treated as an instruction and checked later by mnemonic lookup.
	 */
	private int getLineType(Tokens tokens)
	{
		if (tokens.keyword != null &&
		    tokens.keyword.endsWith(LABEL_SUFFIX)) {
			return LINE_LABEL;
		}
		if (tokens.keyword != null &&
		    tokens.keyword.startsWith(META_PREFIX)) {
			return LINE_META;
		}
		return LINE_INSTRUCTION;
	} // getLineType

	/**
	 * Binds the keyword minus its trailing colon to the current address, e.g. "loop:" gives loop
	 * the address at which the next instruction will be written.
	 */
	private void processLabel(int address, Tokens tokens)
	 throws CMException
	{
		String name = tokens.keyword.substring(0, tokens.keyword.length() - LABEL_SUFFIX.length());
		insertSymbol(name, address, m_symbolTable);
	} // processLabel

	/**
	 * Finds, by linear scan, the table index whose mnemonic equals the keyword exactly, case
	 * included; that index is the instruction number passed to the opcode encoder and to image
	 * storage.
	 */
	private int processInstruction(int address, Tokens tokens)
	 throws CMException
	{
		int opcode = -1;
		if (tokens.keyword == null || tokens.keyword.length() == 0) {
			throw new CMException(1202, "missing mnemonic");
		}
		int	instruction = -1;
		for (int i = 0; i < s_instructionTable.length; ++i) {
			if (s_instructionTable[i] != null &&
			    s_instructionTable[i].mnemonic != null &&
			    s_instructionTable[i].mnemonic.equals(tokens.keyword)) {
				instruction = i;
				break;
			}
		}
		if (instruction == -1) {
			throw new CMException(1201, "invalid mnemonic: " + tokens.keyword);
		}

		// validate parameter count
		int paramCount = 0;
		if (tokens.p1 != null) {
			++paramCount;
		}
		if (tokens.p2 != null) {
			++paramCount;
		}
		// Only the minimum is enforced; a count above the maximum is logged as a warning, and both
		// operands are still processed below.
		if (paramCount < s_instructionTable[instruction].minParamCount) {
			throw new CMException(1200, "missing parameters");
		}
		if (paramCount > s_instructionTable[instruction].maxParamCount) {
			VM.log(CLASS, 2, "extra parameters will be ignored");
		}

		// compiler support for PageBegin and TableBegin
		switch (instruction)
		{
			// Index 71 is PageBegin in the table; pageCount rises for every page, named or not, so
			// an unnamed third page gets the operand "3", which is parsed as an integer.
			case 71:
				++pageCount;
				// set page name
				if (paramCount == 0) {
					tokens.p1 = Integer.toString(pageCount);
					VM.log(CLASS, 2, "set unamed page: " + tokens.p1);
				}
				break;
			// Index 73 is TableBegin; an unnamed second table gets the quoted name "_table 2",
			// which processParameter stores as a string literal.
			case 73:
				++tableCount;
				// set table name
				if (paramCount == 0) {
					tokens.p1 = CHAR_QUOTE + "_table " + Integer.toString(tableCount) + CHAR_QUOTE;
					VM.log(CLASS, 2, "set unamed table name: " + tokens.p1);
				}
				break;
		}

		// Operands are converted in order, so any string or blob from p1 is written to the writer
		// before one from p2.
		Parameter p1 = processParameter(instruction, tokens.p1);
		Parameter p2 = processParameter(instruction, tokens.p2);
		// An absent operand adds mode -1 and value 0 to the encoded instruction.
		opcode = VMOpcodeHelper.encodeOpcode(instruction, p1.mode, p2.mode);
		address = writer.onWriterWriteCode(opcode, p1.value, p2.value);
		return address;
	} // processInstruction

	/**
	 * Handles a dotted directive such as ".Title" with one operand. The keyword's constant (2 for
	 * .Title) becomes the first operand. The directive's single operand is converted like an
	 * instruction operand and emitted as the second, under instruction index 4.
	 */
	private int processMeta(int address, Tokens tokens)
	 throws CMException
	{
		// check parameters (p1 present and p2 absent)
		if (tokens.p1 == null) {
			throw new CMException(1200, "meta is missing p1");
		}
		else if (tokens.p2 != null) {
			throw new CMException(1200, "extra p2 parameter in meta");
		}

		// get meta constant (sequence number in opcode)
		int metaConstant = findSymbol(s_constantTable, tokens.keyword);

		// store sequence number in instruction p1
		Parameter p1 = new Parameter();
		p1.mode = 0;
		p1.value = metaConstant;

		// process parameter as a meta instruction operand
		Parameter p2 = processParameter(4, tokens.p1);

		// encode instruction
		int opcode = VMOpcodeHelper.encodeOpcode(4, p1.mode, p2.mode);
		address = writer.onWriterWriteCode(opcode, p1.value, p2.value);
		return address;
	} // processMeta

	/**
	 * Sized to 131 so that the highest index used, 130 for Size, fits; each mnemonic is placed by
	 * index, so the index and not the statement order is the encoded instruction number, and
	 * unnamed slots keep a null mnemonic.
	 */
	private void buildInstructionTable()
	{
		s_instructionTable = new Instruction[131];

		// instantiate all instructions
		for (int i = 0; i < s_instructionTable.length; ++i) {
			s_instructionTable[i] = new Instruction();
		}

		s_instructionTable[87].mnemonic = "BackColor";
		s_instructionTable[87].minParamCount = 1;
		s_instructionTable[87].maxParamCount = 1;

		// Entries that set no counts accept no operands, since min and max both stay 0.
		s_instructionTable[112].mnemonic = "BlockBegin";

		s_instructionTable[113].mnemonic = "BlockEnd";

		s_instructionTable[64].mnemonic = "BodyBegin";

		s_instructionTable[65].mnemonic = "BodyEnd";

		s_instructionTable[94].mnemonic = "BorderColor";
		s_instructionTable[94].minParamCount = 1;
		s_instructionTable[94].maxParamCount = 1;

		s_instructionTable[2].mnemonic = "Call";
		s_instructionTable[2].minParamCount = 1;
		s_instructionTable[2].maxParamCount = 1;

		s_instructionTable[96].mnemonic = "ChartBegin";

		s_instructionTable[97].mnemonic = "ChartEnd";

		s_instructionTable[93].mnemonic = "ClearStyle";
		s_instructionTable[93].minParamCount = 1;
		s_instructionTable[93].maxParamCount = 1;

		s_instructionTable[0].mnemonic = "End";

		s_instructionTable[85].mnemonic = "Font";
		s_instructionTable[85].minParamCount = 1;
		s_instructionTable[85].maxParamCount = 1;

		s_instructionTable[95].mnemonic = "Flow";
		s_instructionTable[95].minParamCount = 1;
		s_instructionTable[95].maxParamCount = 1;

		s_instructionTable[66].mnemonic = "FooterBegin";

		s_instructionTable[67].mnemonic = "FooterEnd";

		s_instructionTable[90].mnemonic = "GroupBegin";

		s_instructionTable[91].mnemonic = "GroupEnd";

		s_instructionTable[69].mnemonic = "HeaderBegin";

		s_instructionTable[70].mnemonic = "HeaderEnd";

		s_instructionTable[89].mnemonic = "Image";
		s_instructionTable[89].minParamCount = 1;
		s_instructionTable[89].maxParamCount = 2;

		s_instructionTable[100].mnemonic = "Label";
		s_instructionTable[100].minParamCount = 1;
		s_instructionTable[100].maxParamCount = 1;

		s_instructionTable[68].mnemonic = "NextLine";

		s_instructionTable[1].mnemonic = "Nop";

		s_instructionTable[71].mnemonic = "PageBegin";
		s_instructionTable[71].minParamCount = 0;
		s_instructionTable[71].maxParamCount = 1;

		s_instructionTable[72].mnemonic = "PageEnd";

		s_instructionTable[3].mnemonic = "Return";

		s_instructionTable[98].mnemonic = "SpotBegin";
		s_instructionTable[98].minParamCount = 2;
		s_instructionTable[98].maxParamCount = 2;

		s_instructionTable[123].mnemonic = "SpotIndex";
		s_instructionTable[123].minParamCount = 1;
		s_instructionTable[123].maxParamCount = 1;

		s_instructionTable[124].mnemonic = "SpotLeft";
		s_instructionTable[124].minParamCount = 1;
		s_instructionTable[124].maxParamCount = 1;

		s_instructionTable[125].mnemonic = "SpotUp";
		s_instructionTable[125].minParamCount = 1;
		s_instructionTable[125].maxParamCount = 1;

		s_instructionTable[126].mnemonic = "SpotRight";
		s_instructionTable[126].minParamCount = 1;
		s_instructionTable[126].maxParamCount = 1;

		s_instructionTable[127].mnemonic = "SpotDown";
		s_instructionTable[127].minParamCount = 1;
		s_instructionTable[127].maxParamCount = 1;

		s_instructionTable[99].mnemonic = "SpotEnd";

		s_instructionTable[73].mnemonic = "TableBegin";
		s_instructionTable[73].minParamCount = 0;
		s_instructionTable[73].maxParamCount = 1;

		s_instructionTable[80].mnemonic = "TableCell";
		s_instructionTable[80].minParamCount = 0;
		s_instructionTable[80].maxParamCount = 2;

		s_instructionTable[81].mnemonic = "TableEnd";

		s_instructionTable[82].mnemonic = "TableFreeze";
		s_instructionTable[82].minParamCount = 2;
		s_instructionTable[82].maxParamCount = 2;

		s_instructionTable[83].mnemonic = "TableRow";

		s_instructionTable[84].mnemonic = "Text";
		s_instructionTable[84].minParamCount = 1;
		s_instructionTable[84].maxParamCount = 1;

		s_instructionTable[88].mnemonic = "TextAlign";
		s_instructionTable[88].minParamCount = 1;
		s_instructionTable[88].maxParamCount = 1;

		s_instructionTable[86].mnemonic = "TextColor";
		s_instructionTable[86].minParamCount = 1;
		s_instructionTable[86].maxParamCount = 1;

		s_instructionTable[92].mnemonic = "SetStyle";
		s_instructionTable[92].minParamCount = 1;
		s_instructionTable[92].maxParamCount = 1;

		// drill instructions
		s_instructionTable[108].mnemonic = "DrillContextBegin";
		s_instructionTable[108].minParamCount = 0;
		s_instructionTable[108].maxParamCount = 1;

		s_instructionTable[109].mnemonic = "DrillContextEnd";
		s_instructionTable[109].minParamCount = 0;
		s_instructionTable[109].maxParamCount = 1;

		s_instructionTable[101].mnemonic = "DrillIndex";
		s_instructionTable[101].minParamCount = 1;
		s_instructionTable[101].maxParamCount = 1;

		s_instructionTable[102].mnemonic = "DrillParameter";
		s_instructionTable[102].minParamCount = 2;
		s_instructionTable[102].maxParamCount = 2;

		s_instructionTable[111].mnemonic = "DrillParameterMun";
		s_instructionTable[111].minParamCount = 1;
		s_instructionTable[111].maxParamCount = 1;

		s_instructionTable[103].mnemonic = "DrillTargetInfoBegin";
		s_instructionTable[103].minParamCount = 0;
		s_instructionTable[103].maxParamCount = 1;

		s_instructionTable[104].mnemonic = "DrillTargetInfoEnd";
		s_instructionTable[104].minParamCount = 0;
		s_instructionTable[104].maxParamCount = 1;

		s_instructionTable[105].mnemonic = "DrillCMPath";
		s_instructionTable[105].minParamCount = 1;
		s_instructionTable[105].maxParamCount = 1;

		s_instructionTable[110].mnemonic = "DrillLabel";
		s_instructionTable[110].minParamCount = 1;
		s_instructionTable[110].maxParamCount = 1;

		s_instructionTable[106].mnemonic = "DrillParamNameType";
		s_instructionTable[106].minParamCount = 2;
		s_instructionTable[106].maxParamCount = 2;

		s_instructionTable[107].mnemonic = "DrillSearchObject";
		s_instructionTable[107].minParamCount = 1;
		s_instructionTable[107].maxParamCount = 1;

		//Border
		s_instructionTable[114].mnemonic = "BorderDisplay";
		s_instructionTable[114].minParamCount = 1;
		s_instructionTable[114].maxParamCount = 1;

		s_instructionTable[128].mnemonic = "BorderHorizontalColour";
		s_instructionTable[128].minParamCount = 2;
		s_instructionTable[128].maxParamCount = 2;

		s_instructionTable[129].mnemonic = "BorderVerticalColor";
		s_instructionTable[129].minParamCount = 2;
		s_instructionTable[129].maxParamCount = 2;

		s_instructionTable[115].mnemonic = "MailToBegin";
		s_instructionTable[115].minParamCount = 0;
		s_instructionTable[115].maxParamCount = 1;

		s_instructionTable[116].mnemonic = "MailToEnd";
		s_instructionTable[116].minParamCount = 0;
		s_instructionTable[116].maxParamCount = 1;

		s_instructionTable[117].mnemonic = "MailTo";
		s_instructionTable[117].minParamCount = 1;
		s_instructionTable[117].maxParamCount = 1;

		s_instructionTable[118].mnemonic = "MailToCC";
		s_instructionTable[118].minParamCount = 1;
		s_instructionTable[118].maxParamCount = 1;

		s_instructionTable[119].mnemonic = "MailToBCC";
		s_instructionTable[119].minParamCount = 1;
		s_instructionTable[119].maxParamCount = 1;

		s_instructionTable[120].mnemonic = "MailToSubBody";
		s_instructionTable[120].minParamCount = 2;
		s_instructionTable[120].maxParamCount = 2;

		s_instructionTable[121].mnemonic = "DrillUpDownContext";
		s_instructionTable[121].minParamCount = 0;
		s_instructionTable[121].maxParamCount = 1;

		s_instructionTable[122].mnemonic = "DrillWidget";
		s_instructionTable[122].minParamCount = 0;
		s_instructionTable[122].maxParamCount = 1;

		s_instructionTable[130].mnemonic = "Size";
		s_instructionTable[130].minParamCount = 1;
		s_instructionTable[130].maxParamCount = 2;

	} // buildInstructionTable

	/**
	 * Dotted names are the keys processMeta looks up; the plain names below are reached through
	 * operand symbol lookup after labels.
	 */
	private void buildConstantTable() {

		s_constantTable = new TreeMap();

		insertSymbol(META_PREFIX + "Timestamp", 3, s_constantTable);
		insertSymbol(META_PREFIX + "Title", 2, s_constantTable);
		insertSymbol(META_PREFIX + "Version", 1, s_constantTable);

		insertSymbol(META_PREFIX + "GatewayUrl", 6, s_constantTable);
		insertSymbol(META_PREFIX + "CMPath", 7, s_constantTable);
		insertSymbol(META_PREFIX + "SourcePath", 5, s_constantTable);
		insertSymbol(META_PREFIX + "PageCount", 4, s_constantTable);
		insertSymbol(META_PREFIX + "STATUS", 8, s_constantTable);
		insertSymbol(META_PREFIX + "DRILLSTR", 9, s_constantTable);
		insertSymbol(META_PREFIX + "SourceCode", 16, s_constantTable);
		insertSymbol(META_PREFIX + "StoreID", 17, s_constantTable);
		insertSymbol(META_PREFIX + "ThumbnailSmall", 18, s_constantTable);
		insertSymbol(META_PREFIX + "Dashboard", 19, s_constantTable);
		insertSymbol(META_PREFIX + "Description", 20, s_constantTable);
		insertSymbol(META_PREFIX + "BURSTVALUE", 21, s_constantTable);

		// Font styles use separate bits, BOLD 1, UNDERLINE 2 and ITALIC 4, so each combined name
		// below is their OR.
		insertSymbol("BOLD", 1, s_constantTable);
		insertSymbol("ITALIC", 4, s_constantTable);
		insertSymbol("NORMAL", 0, s_constantTable);
		insertSymbol("UNDERLINE", 2, s_constantTable);

		// Values overlap between groups (CENTER and UNDERLINE are both 2); only the number reaches
		// the output, so the name chosen does not change the encoding.
		insertSymbol("CENTER", 2, s_constantTable);
		insertSymbol("LEFT", 0, s_constantTable);
		insertSymbol("RIGHT", 1, s_constantTable);

		insertSymbol("LEFTTORIGHT", 0, s_constantTable);
		insertSymbol("RIGHTTOLEFT", 1, s_constantTable);

		// Each of these is a distinct power of two, from 1 to 64.
		insertSymbol("SELECTOBJECT", 1, s_constantTable);
		insertSymbol("SELECTPAGE", 2, s_constantTable);
		insertSymbol("TABLELAYOUT", 4, s_constantTable);
		insertSymbol("DRILLTHROUGH", 8, s_constantTable);
		insertSymbol("MAILTO", 16, s_constantTable);
		insertSymbol("DRILLUP", 32, s_constantTable);
		insertSymbol("DRILLDOWN", 64, s_constantTable);

		// combined font styles
		insertSymbol("BOLD|UNDERLINE", 3,
		             s_constantTable);
		// Example: BOLD|ITALIC is 1|4 = 5; only these spellings are keys, so "ITALIC|BOLD" is not
		// found.
		insertSymbol("BOLD|ITALIC", 5,
		             s_constantTable);
		insertSymbol("ITALIC|UNDERLINE", 6,
		             s_constantTable);
		insertSymbol("BOLD|ITALIC|UNDERLINE", 7,
		             s_constantTable);
	} // buildConstantTable

	/**
	 * Classifies an operand by its first characters in a fixed order: a quote starts a string
	 * literal, a URL scheme prefix an image, an identifier start a symbol, and a digit or
	 * minus-digit an integer; anything else is an error.
	 */
	private Parameter processParameter(int instruction, String string)
	 throws CMException
	{
		Parameter p = new Parameter();
		// Null covers an operand that the line did not have.
		if (string == null || string.length() == 0) {
			p.mode = -1; // no parameter
			p.value = 0;
			return p;
		}
		// A leading quote makes a string literal; the closing quote is checked on the same token,
		// so a lone quote character is reported as missing its end quote.
		if (string.charAt(0) == CHAR_QUOTE) {
			if (string.length() < 2 || string.charAt(string.length() - 1) != CHAR_QUOTE) {
				throw new CMException(1202,
				                      "string literal missing end quote: " + string);
			}
			String literal = string.substring(1, string.length() - 1);
			if (removeExtraSpaces) {
				// remove leading, trailing and duplicate spaces
				literal = literal.trim();

				// collapse each run of spaces into its first space character
				StringBuffer clean = new StringBuffer(literal.length());
				// Example: "a   b" becomes "a b"; the inner loop moves i to the last space of a
				// run and the first one is appended, and because Character.isSpaceChar does not
				// match tabs, inner tab runs are kept.
				for (int i = 0; i < literal.length(); ++i) {
					char ch = literal.charAt(i);
					if (Character.isSpaceChar(ch)) {
						for (/**/;
						     i < literal.length() - 1 && Character.isSpaceChar(literal.charAt(i + 1));
						     ++i) {
						}
					}
					clean.append(ch);
				} // for
				literal = clean.toString();
			}

			// Identical literals share one id through insertString.
			p.value = insertString(literal);
			p.mode = 0;
			return p;
		}
		// Checked before the identifier case, since "cid:", "http" and "file" also begin with
		// letters and would otherwise be looked up as symbols.
		if (string.startsWith("cid:") ||
		    string.startsWith("http://") ||
		    string.startsWith("https://") ||
		    string.startsWith("file://")) {
			p.value = insertImageBlob(instruction, string);
			p.mode = 0;
			return p;
		}
		if (Character.isJavaIdentifierStart(string.charAt(0))) {
			// Labels are searched before constants, so a label with a constant's name hides that
			// constant.
			p.value = findSymbol(m_symbolTable, s_constantTable, string);
			p.mode = 0;
			return p;
		}
		// A bare "-", or a minus not followed by a digit, falls through to the invalid-parameter
		// error.
		if (Character.isDigit(string.charAt(0)) ||
		    '-' == string.charAt(0) && string.length() > 1 && Character.isDigit(string.charAt(1))) {
			int literal;
			try {
				literal = CMStringHelper.parseIntegerLiteral(string);
			} catch (NumberFormatException e) {
				throw new CMException(1202,
				                      "invalid integer literal: " + string);
			}
			p.value = literal;
			p.mode = 0;
			return p;
		}
		throw new CMException(1200, "invalid parameter: " + string);
	} // processParameter

	/**
	 * Insert a symbol into the given symbol table and assign it
	 * the given value.
	 *
	 * @pre valid name, value and table
	 * @post symbol table contains a symbol
	 */
	private void insertSymbol(String name, int value, Map table) {

		// Uses put, so an existing name is replaced instead of rejected; a repeated label keeps
		// only its last address.
		Symbol symbol = new Symbol();
		symbol.name  = name;
		symbol.value = value;
		table.put(symbol.name, symbol);
	} // insertSymbol

	/**
	 * Insert a string literal from the assembly program into
	 * the datastore for the compiled program.
	 *
	 * We use a string pool (string cache) per program to ensure
	 * that there is only a single string in the datastore for
	 * each string literal in the assembly program. In this way
	 * if a string appears many times the datastore is smaller.
	 *
	 * @post string written to datastore
	 * @return string id returned by the writer
	 */
	private int insertString(String aString)
	 throws CMException {

		// find literal in string cache
		Integer stringID = (Integer) m_stringCache.get(aString);
		// The cache key is the text before HTML stripping, so two literals that differ only in
		// markup are written as separate strings.
		if (stringID == null) {
			// write it through the writer
			int rc = writer.onWriterWriteString(CMHtmlHelper.stripHtml(aString));
			stringID = new Integer(rc);

			// save it in the string cache
			m_stringCache.put(aString, stringID);
		}

		// return the string id
		return stringID.intValue();
	} // insertString

	/**
	 * Insert a blob in the datastore for the program.
	 *
	 * @post blob written to datastore
	 * @return blob id
	 */
	private int insertImageBlob(int instruction, String originalBlobUrl)
		throws CMException {

		// store it in the datastore; get the new blob id
		Integer blobID = m_reportCompiler.storeImageResource(instruction, originalBlobUrl, writer)
																		 .getBlobID();

		// return the blob id
		return blobID.intValue();
	} // insertImageBlob

	/**
	 * Single-table lookup used for meta keywords; a missing name throws instead of yielding a
	 * default.
	 */
	private int findSymbol(Map table, String name) throws CMException {
		Symbol symbol = (Symbol) table.get(name);
		if (symbol == null) {
			throw new CMException(1202,
			                      "unrecognized symbol: " + name);
		}
		return symbol.value;
	}

	/**
	 * Returns the first match, checking table1 before table2, and throws only when neither table
	 * holds the name.
	 */
	private int findSymbol(Map table1, Map table2, String name) throws CMException {
		Symbol symbol = (Symbol) table1.get(name);
		if (symbol == null) {
			symbol = (Symbol) table2.get(name);
		}
		if (symbol == null) {
			throw new CMException(1202,
			                      "unrecognized symbol: " + name);
		}
		return symbol.value;
	}

} // ASMAssembler
