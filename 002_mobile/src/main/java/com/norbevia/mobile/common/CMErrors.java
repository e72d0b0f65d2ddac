/*
 * Defines the numeric error codes of the mobile code as int constants grouped by area: generic
 * codes from 1000, server codes from 1101, VM codes from 1200, validation codes from 1400,
 * location codes from 1501, client-side codes from 2000, config test codes from 2100 and RSS
 * request codes from 2200. A code travels inside CMException, which prints it in its plain
 * message. CMException also uses the code's decimal text as the resource key for the localized
 * message, and a value with no matching string shows the unknown-error text instead. Nothing
 * checks that values are unique, so a new constant needs a value that no other constant here
 * already takes.
 */
package com.norbevia.mobile.common;

/**
 * Declared final, so the set of codes can't be widened by subclassing. Callers read the static
 * fields directly, as CMExceptionMissingCredentials does with SERVER_MISSING_CREDENTIAL.
 */
public final class CMErrors {
	
	//Generic errors
	public static final int GENERIC = 1000;
	public static final int UNSUPPORTED_FEATURE = 1001;
	public static final int UNSUPPORTED_ENCODING = 1002;
	public static final int STACK = 1003;
	public static final int FILE_READ = 1004;
	public static final int URL_READ = 1005;
	public static final int MALFORMED_URL = 1006;
	public static final int TRANSFORM_FAILURE = 1007;
	public static final int PARSER_CONFIGURATION = 1008;
	public static final int SAX = 1009;
	/**
	 * The generic numbering jumps from 1009 to 1011, so no constant in this class takes 1010.
	 */
	public static final int INVALID_URL_SCHEME = 1011;
	public static final int TASK_EXCEPTION = 1012;
	public static final int SERVER_BUSY = 1013;
	
	//Validation
	public static final int VALIDATE_OUT_OF_RANGE = 1400;
	public static final int VALIDATE_NUMERIC_ONLY = 1401;
	public static final int VALIDATE_AFTER_ONLY = 1402;
	public static final int VALIDATE_BEFORE_ONLY = 1403;
	public static final int VALIDATE_REQUIRED = 1404;
	public static final int VALIDATE_INVALID_SELECTION = 1405;
	public static final int VALIDATE_ERROR_FILLING_PROMPTS = 1406;
	/**
	 * Validation numbering jumps from 1406 to 1408, so no constant in this class takes 1407.
	 */
	public static final int VALIDATE_TO_LOW	= 1408;
	public static final int VALIDATE_TO_HIGH = 1409;
	public static final int VALIDATE_EARLIEST_ACCEPTABLE = 1410;
	public static final int VALIDATE_LATEST_ACCEPTABLE = 1411;
	public static final int VALIDATE_PROMPTS_INVALID = 1412;
	/**
	 * Codes 1413 to 1416 are the four combinations of mandatory or optional with plural or
	 * singular. Codes 1418 and 1419 carry the mandatory and optional split without the plural or
	 * singular part, so a handler must test both groups.
	 */
	public static final int VALIDATE_UNSUPPORTED_MANDATORY_PLURAL = 1413;
	public static final int VALIDATE_UNSUPPORTED_OPTIONAL_PLURAL = 1414;
	public static final int VALIDATE_UNSUPPORTED_MANDATORY_SINGULAR = 1415;
	public static final int VALIDATE_UNSUPPORTED_OPTIONAL_SINGULAR = 1416;
	public static final int VALIDATE_ILLEGAL_ARGUMENT = 1417;
	public static final int VALIDATE_UNSUPPORTED_OPTIONAL = 1418;
	public static final int VALIDATE_UNSUPPORTED_MANDATORY = 1419;
	public static final int VALIDATE_FIX_PROMPTS = 1420;
	
	//Server errors
	public static final int SERVER_BAD_REPORT_PATH = 1101;
	/**
	 * The server codes are declared after the validation block but sit numerically below it,
	 * between the generic and VM ranges.
	 */
	public static final int SERVER_CONNECT_TO_NORBEVIA_SERVER_FAILED = 1102;
	public static final int SERVER_LOGIN_FAILED = 1103;
	public static final int SERVER_LOGOFF_FAILED = 1104;
	public static final int SERVER_QUERY_FAILED = 1105;
	public static final int SERVER_RESPONSE_PARSE_ERROR = 1106;
	/**
	 * The server numbering skips 1107, going straight from 1106 to 1108.
	 */
	public static final int SERVER_INVALID_IMAGE_TYPE = 1108;
	public static final int SERVER_DOWNLOAD_FAILED = 1109;
	public static final int SERVER_BAD_CONTENT_TYPE = 1110;
	public static final int SERVER_RUN_REPORT_FAILED = 1111;
	public static final int SERVER_AUTHENTICATION_FAILED = 1112;
	public static final int SERVER_PROMPT_ERROR = 1113;
	public static final int SERVER_SERVICE_FAILED = 1114;
	public static final int SERVER_IMAGE_DOWNLOAD_FAILED = 1115;
	public static final int SERVER_BLOB_DECODE_FAILED = 1116;
	public static final int SERVER_CODE_DECODE_FAILED = 1117;
	public static final int SERVER_STRING_DECODE_FAILED = 1118;
	public static final int SERVER_DATABASE_DRIVER_FAILED = 1119;
	public static final int SERVER_DATABASE_QUERY_FAILED = 1120;
	public static final int SERVER_DATABASE_UPDATE_FAILED = 1121;
	public static final int SERVER_FAILED_TO_GENERATE_RENDER_ID = 1122;
	public static final int SERVER_RENDER_INSERT_FAILED = 1123;
	public static final int SERVER_DATABASE_STRING_READ_FAILED = 1124;
	public static final int SERVER_DATABASE_PREPARE_STATEMENT_FAILED = 1125;
	public static final int SERVER_DATABASE_INSERT_BLOB_FAILED = 1126;
	public static final int SERVER_DATABASE_BLOB_READ_FAILED = 1127;
	public static final int SERVER_DATABASE_RENDER_READ_FAILED = 1128;
	public static final int SERVER_DATABASE_CODE_READ_FAILED = 1129;
	public static final int SERVER_BAD_ADDRESS = 1130;
	public static final int SERVER_NODE_NOT_FOUND = 1131;
	public static final int SERVER_NODE_IMAGE_NOT_FOUND = 1132;
	public static final int SERVER_IMAGE_SAVE_FAILED = 1133;
	public static final int SERVER_READ_FILE_FAILED = 1134;
	public static final int SERVER_RESPONSE_WRITE_FAILED = 1135;
	public static final int SERVER_BAD_RENDERID = 1136;
	public static final int SERVER_BAD_PARAMETER = 1137;
	public static final int SERVER_BUILD_CACHE_IO_ERROR = 1138;
	public static final int SERVER_USER_NOT_FOUND = 1139;
	public static final int SERVER_FAILED_TO_GENERATE_USER_ID = 1140;
	public static final int SERVER_USER_ADD_FAILED = 1141;
	public static final int SERVER_MISSING_CREDENTIAL = 1142;
	public static final int SERVER_SCHEDULE_DATABASE_READ_FAILED = 1143;
	public static final int SERVER_SCHEDULE_DATABASE_WRITE_FAILED = 1144;
	/**
	 * The number inside SERVER_DPR_ERR_2022 is not its value: CMException prints it as code 1145.
	 * Likewise SERVER_DPR_ERR_2058 is 1151 and SERVER_DPR_ERR_2014 is 1167.
	 */
	public static final int SERVER_DPR_ERR_2022 = 1145;
	public static final int SERVER_DATABASE_CONFIGURATION = 1146;
	public static final int SERVER_DATABASE_CONNECTION_POOL_INTERNAL = 1147;
	public static final int SERVER_DATABASE_SCHEMA_UPGRADE_FAILED = 1148;
	public static final int SERVER_CREDENTIAL_PATH_FAILED = 1149;
	public static final int SERVER_READ_CONFIGURATION_FAILED = 1150;
	public static final int SERVER_DPR_ERR_2058 = 1151;
	public static final int SERVER_SERVER_ERROR = 1152;
	/**
	 * The numbering jumps from 1152 to 1155 here.
	 */
	public static final int SERVER_DATABASE_DISPOSED = 1155;
	public static final int SERVER_BAD_HTTP_RESPONSE_CODE = 1156;
	public static final int SERVER_INVALID_RESPONSE = 1157;
	public static final int SERVER_UNSUPPORTED_AUTHENTICATION = 1158;
	public static final int SERVER_NOT_AVAILABLE = 1159;
	public static final int SERVER_INTERNAL = 1160;
	public static final int SERVER_COMM_ERROR = 1161;
	public static final int SERVER_BUS_OPERATION_FAILED = 1162;
	/**
	 * The status number in names such as SERVER_403, SERVER_413, SERVER_404 and SERVER_400 is not
	 * the code's value. SERVER_403, for example, is reported as 1163.
	 */
	public static final int SERVER_403 = 1163;
	public static final int SERVER_413 = 1164;
	public static final int SERVER_RENDER_NOT_FOUND = 1165;
	public static final int SERVER_DATABASE_VERSION_NOT_SUPPORTED = 1166;
	public static final int SERVER_DPR_ERR_2014 = 1167;
	public static final int SERVER_SCHEDULE_NOT_SUPPORTED = 1168;
    public static final int SERVER_RUN_SCHEDULED_REPORT_FAILED = 1169;
    public static final int SERVER_404 = 1170;
    public static final int SERVER_400 = 1171;
    public static final int SERVER_RUN_CANCELLED = 1172;
    public static final int SERVER_OUTPUT_TOO_LARGE = 1173;
    public static final int SERVER_DEVICE_NOT_FOUND = 1174;
    public static final int SERVER_NO_CAPABILITIES = 1175;
	public static final int SERVER_RUN_CANCELLED_BY_USER = 1176;
	public static final int SERVER_NO_RESPONSE_FROM_VIEWER = 1177;
	public static final int SERVER_VALIDATION = 1178;
	public static final int SERVER_RUN_REPORT_FAILED_NO_RUN_PERMISSION = 1179;
	public static final int SERVER_NEXT_PAGE_HIT_CAP = 1180;
	public static final int SERVER_NEXT_PAGE_PASSPORT_EXPIRES = 1181;
	public static final int SERVER_ADMIN_PRIVLEDGES_REQUIRED = 1182;
	public static final int SERVER_SKIN_FEATURE_DISABLED = 1183;
	public static final int SERVER_SKIN_NAME_REQUIRED = 1184;
	public static final int SERVER_SKIN_GROUP_REQUIRED = 1185;
	public static final int SERVER_SKIN_FILE_REQUIRED = 1186;
	/**
	 * This code (1187) is separate from SERVER_OUTPUT_TOO_LARGE (1173), so a check against one
	 * value will not match the other.
	 */
	public static final int SERVER_OUTPUT_TOO_LARGE_OLDWAY = 1187;
	
	
    //VM
    public static final int VM_BAD_PARAMETER = 1200;
    public static final int VM_BAD_INSTRUCTION = 1201;
    public static final int VM_BAD_PROGRAM = 1202;
    public static final int VM_ASSEMBLER_PROGRAM_NOT_FOUND = 1203;
    public static final int VM_ASSEMBLER_OUTPUT_FILE_WRITE_FAILED = 1204;
    public static final int VM_CCS_RESULT = 1205;
    public static final int VM_BAD_SEQUENCE = 1206;
    public static final int VM_DEMO_LOAD_FAILED = 1207;
    public static final int VM_OPTIONS_ERROR = 1208;
    
    
    //Location Services 3
	public static final int LOCATION_CANNOT_START = 1501;
	public static final int LOCATION_CANNOT_READ = 1502;
	public static final int LOCATION_CANNOT_PARSE_CONFIG = 1503;
    
    /**
     * ERROR_GENERIC (2000) is a different value from GENERIC (1000), so a check for one does not
     * catch the other.
     */
    public static final int ERROR_GENERIC = 2000;
	public static final int ERROR_FAILED_TO_BUILD_SCENE = 2001;
	public static final int ERROR_FAILED_TO_PAINT_SCENE = 2002;
	public static final int ERROR_CONNECT_TO_MOBILE_SERVER_FAILED = 2003;
	public static final int ERROR_INVALID_RESPONSE_RETURNED = 2004;
	public static final int ERROR_FAILED_TO_RUN_REPORT = 2005;
	/**
	 * The client numbering skips 2006 between these two codes.
	 */
	public static final int ERROR_CONNECT_FAILED = 2007;
	public static final int ERROR_INVALID_IMAGE_TYPE = 2008;
	public static final int ERROR_IMAGE_DOWNLOAD_FAILED = 2009;
	public static final int ERROR_SERVER_RESPONSE_PARSE_FAILED = 2010;
	public static final int ERROR_SERVER_NOT_AVAILABLE_IN_DEMO = 2011;
	public static final int ERROR_DEVICE_IS_OFFLINE = 2012;
	/**
	 * The client numbering jumps from 2012 to 2015 here.
	 */
	public static final int ERROR_FULL_SYNC_FAILED = 2015;
	public static final int ERROR_DATABASE_OPEN_FAILED = 2016;
	public static final int ERROR_DATABASE_READ_FAILED = 2017;
	public static final int ERROR_SYNC_FAILED = 2018;
	public static final int ERROR_RENDER_READ_FAILED = 2019;
	/**
	 * Further jumps follow: 2020, 2022 and 2024 have no constant in this class.
	 */
	public static final int ERROR_SETTINGS_FILE_MISSING = 2021;
	public static final int ERROR_LEASE_EXPIRED = 2023;
	public static final int ERROR_DRILLTHROUGH_FAILURE = 2025;
	public static final int ERROR_SERVER_VERION_IS_OLDER  = 2026;
	public static final int ERROR_REGISTRY = 2027;
	public static final int ERROR_SERIALIZATION = 2028;
	public static final int ERROR_NO_PORTAL_ROOTS = 2029;
	public static final int ERROR_OPERATION_CANCELLED = 2030;
	public static final int ERROR_READING_CACHE = 2031;
	
	//config test
	public static final int CONFIGTEST_ERROR_2100 = 2100;
	public static final int CONFIGTEST_ERROR_2101 = 2101;
	public static final int CONFIGTEST_ERROR_2102 = 2102;
	public static final int CONFIGTEST_ERROR_2103 = 2103;
	public static final int CONFIGTEST_ERROR_2104 = 2104;
	public static final int CONFIGTEST_ERROR_2105 = 2105;
	public static final int CONFIGTEST_ERROR_2106 = 2106;
	
	//RSS request errors
	public static final int RSS_CREATE_OBJECT_ERROR = 2200;
	public static final int RSS_PROMPT_SESSION_ERROR = 2201;
	public static final int RSS_GET_ROUTING_HINT_ERROR = 2202;
	public static final int RSS_FORMPROMPT_ERROR = 2203;
	public static final int RSS_REQUEST_ERROR = 2204;
	public static final int RSS_GENERAL_REQUEST_ERROR = 2205;
}
