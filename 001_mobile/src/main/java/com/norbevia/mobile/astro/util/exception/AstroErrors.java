/*
 * Error codes carried by AstroServerException, each one a String constant whose value is exactly
 * its own name. A code therefore reads the same in a log, in the JSON built by getErrorString and
 * in Java code. Codes are plain strings rather than an enum, so any string can be passed as a
 * code. Matching is always by string value, through equals in getErrorString and Objects.equals in
 * AstroServerException.equals.
 */
package com.norbevia.mobile.astro.util.exception;

public class AstroErrors {
	/**
	 * Keep each value identical to its constant name when adding a code, so that a code read from
	 * a serialized error response can be matched against these constants with equals.
	 */
	public static final String ASR_ERROR_LOADING_MANIFEST_INVALID_ROOT = "ASR_ERROR_LOADING_MANIFEST_INVALID_ROOT";
	public static final String ASR_ERROR_LOADING_MANIFEST_INVALID_CONTENT_PACKAGE_PATH="ASR_ERROR_LOADING_MANIFEST_INVALID_CONTENT_PACKAGE_PATH";
	public static final String ASR_ERROR_PARSING_REPORT = "ASR_ERROR_PARSING_REPORT";
	public static final String ASR_MANIFEST_VERSION_ERROR = "ASR_MANIFEST_VERSION_ERROR";
	public static final String ASR_MISSING_COLUMN_MEASURE = "ASR_MISSING_COLUMN_MEASURE";
	public static final String ASR_MISSING_COLUMN_RELATIONSHIP = "ASR_MISSING_COLUMN_RELATIONSHIP";
	public static final String ASR_MISSING_COLUMN_SEQUENCE = "ASR_MISSING_COLUMN_SEQUENCE";
	public static final String ASR_MISSING_PARAM_DATAPACK = "ASR_MISSING_PARAM_DATAPACK";
	public static final String ASR_MISSING_PARAM_EXPERIENCE = "ASR_MISSING_PARAM_EXPERIENCE";
	public static final String ASR_MISSING_PARAM_MANIFEST = "ASR_MISSING_PARAM_MANIFEST";
	public static final String ASR_MISSING_SCHEMA = "ASR_MISSING_SCHEMA";
	public static final String ASR_VALIDATION_ERROR_MANIFEST = "ASR_VALIDATION_ERROR_MANIFEST";
	public static final String ASR_ERROR_FINDING_DATAPACK = "ASR_ERROR_FINDING_DATAPACK";
	public static final String ASR_ERROR_FINDING_EXPERIENCE = "ASR_ERROR_FINDING_EXPERIENCE";
	public static final String ASR_ERROR_PARSING_MANIFEST_SPEC= "ASR_ERROR_PARSING_MANIFEST_SPEC";
	public static final String ASR_ERROR_UNEXPECTED_EXCEPTION = "ASR_ERROR_UNEXPECTED_EXCEPTION";
	public static final String ASR_ERROR_INVALID_DATAPACK_MULTIPLE_TIME_DIMENSIONS = "ASR_ERROR_INVALID_DATAPACK_MULTIPLE_TIME_DIMENSIONS";
	public static final String ASR_ERROR_INVALID_DATAPACK_NO_TIME_DIMENSION = "ASR_ERROR_INVALID_DATAPACK_NO_TIME_DIMENSION";
	public static final String ASR_ERROR_AMBIGUOUS_COLUMN_EXCEPTION = "ASR_ERROR_AMBIGUOUS_COLUMN_EXCEPTION";
	public static final String ASR_ERROR_AMBIGUOUS_PRESERVE_ORDER_COLUMN_EXCEPTION = "ASR_ERROR_AMBIGUOUS_PRESERVE_ORDER_COLUMN_EXCEPTION";
	public static final String ASR_ERROR_COGMOBMDE_ROW_NON_UNIQUE_EXCEPTION = "ASR_ERROR_COGMOBMDE_ROW_NON_UNIQUE_EXCEPTION";
	public static final String ASR_ERROR_INVALID_DATAPACK_SOURCE_REPORT = "ASR_ERROR_INVALID_DATAPACK_SOURCE_REPORT";
	public static final String ASR_ERROR_COLUMNINFO_FOR_LIST_REPORT_ARE_NOT_SET_PROPERLY = "ASR_ERROR_COLUMNINFO_FOR_LIST_REPORT_ARE_NOT_SET_PROPERLY";
	public static final String ASR_ERROR_PARENT_AND_CHILD_IN_RELATIONSHIP_ARE_NOT_IN_SAME_TIME_HIERARCHY = "ASR_ERROR_PARENT_AND_CHILD_IN_RELATIONSHIP_ARE_NOT_IN_SAME_TIME_HIERARCHY";
	public static final String ASR_ERROR_PARSING_CONTENT_PACKAGE_NAME = "ASR_ERROR_PARSING_CONTENT_PACKAGE_NAME";
	public static final String ASR_ERROR_COGMOBMDE_DISABLED_BY_SECURITY_CONFIG = "ASR_ERROR_COGMOBMDE_DISABLED_BY_SECURITY_CONFIG";


	
	/**
	 * The only code that getErrorString treats specially. When the exception holds at least one
	 * parameter, that first parameter is returned as the whole response instead of a JSON object.
	 * The caller must therefore put the complete message text in parameters[0].
	 */
	public static final String ASR_UNKNOWN_ERROR_CODE = "ASR_UNKNOWN_ERROR_CODE";

}
