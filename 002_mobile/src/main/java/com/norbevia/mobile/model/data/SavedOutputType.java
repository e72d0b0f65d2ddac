package com.norbevia.mobile.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed set of saved output formats, each with the format name used by the content store, an
 * integer code and a file extension. Instances are created only here.
 */
public class SavedOutputType {

	/**
	 * Must be declared before the constants below. Static initializers run in textual order, and
	 * each constructor adds its instance to this list.
	 */
	private static final List types = new ArrayList();

	/**
	 * The codes are stored in MOB_RENDERS.SAVED_OUTPUT_TYPE, so they must never change. NONE (a
	 * render that is not a saved output) is 0 and every saved format is above 0.
	 */
	public static final SavedOutputType NONE = new SavedOutputType(types, "<null>", 0, "");
	/**
	 * Several formats share an extension: XLS, XLWA and singleXLS all give "xls", and
	 * spreadsheetML and xlsxData both give "xlsx". So the extension cannot identify a type.
	 */
	public static final SavedOutputType HTML = new SavedOutputType(types, "HTML", 1, "html");
	public static final SavedOutputType HTML_FRAGMENT = new SavedOutputType(types, "HTMLFragment", 2, "html");
	public static final SavedOutputType XHTML = new SavedOutputType(types, "XHTML", 3, "xhtml");
	public static final SavedOutputType MHT = new SavedOutputType(types, "MHT", 4, "mht");
	public static final SavedOutputType PDF = new SavedOutputType(types, "PDF", 5, "pdf");
	public static final SavedOutputType XLS = new SavedOutputType(types, "XLS", 6, "xls");
	public static final SavedOutputType XLWA = new SavedOutputType(types, "XLWA", 7, "xls");
	public static final SavedOutputType SINGLE_XLS = new SavedOutputType(types, "singleXLS", 8, "xls");
	public static final SavedOutputType SPREADSHEET_ML = new SavedOutputType(types, "spreadsheetML", 9, "xlsx");
	public static final SavedOutputType XLSX_DATA = new SavedOutputType(types, "xlsxData", 10, "xlsx");
	public static final SavedOutputType CSV = new SavedOutputType(types, "CSV", 11, "csv");
	public static final SavedOutputType XML = new SavedOutputType(types, "XML", 12, "xml");

	private final String format;
	private final int type;
	private final String ext;

	/**
	 * Private, so no types are added after class initialization. Declaration order is the order in
	 * which parse searches.
	 */
	private SavedOutputType(List types, String _format, int _type, String _ext) {
		this.format = _format;
		this.type = _type;
		this.ext = _ext;
		types.add(this);
	}

	public int getType() {
		return type;
	}

	/**
	 * The file extension without the dot; "" for NONE.
	 */
	public String getExt() {
		return ext;
	}

	/**
	 * Returns the format name, which parse(String) reads back.
	 */
	@Override
	public String toString() {
		return format;
	}

	/**
	 * Linear search over the registered types; -1 (no type set) and unknown codes give NONE.
	 */
	public static SavedOutputType parse(int type) {
		// Each code is used once, so the first match is the only one.
		for (int i = 0; i < types.size(); i++) {
			SavedOutputType t = (SavedOutputType) types.get(i);
			if (t.getType() == type)
				return t;
		}
		return NONE;
	}

	/**
	 * Matches the format name exactly, as the content store writes it ("HTML", "spreadsheetML");
	 * null and unknown formats give NONE.
	 */
	public static SavedOutputType parse(String format) {
		for (int i = 0; i < types.size(); i++) {
			SavedOutputType t = (SavedOutputType) types.get(i);
			// equals is called on the stored format, which is never null, so a null argument does
			// not throw.
			if (t.format.equals(format))
				return t;
		}
		return NONE;
	}
}
