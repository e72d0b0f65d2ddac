/*
 * Holds string constants for building and reading the SOAP XML exchanged with the mobile service:
 * namespace prefixes and URIs, a request property key, element and attribute local names,
 * run-option names, memo-part field names and status values. ElementWrapper.isArray pairs
 * ATTRIBUTE_ARRAY_TYPE with NS_URI_SOAP_ENC to recognise arrays. As static final String literals
 * these are compile-time constants that the compiler copies into each class using them, so a
 * changed value takes effect there only after those classes are recompiled.
 */
package com.norbevia.mobile.c8.request;

/**
 * contains the values for Norbevia 8
 * 
 * 
 */
public class C8SOAPConstant {
    // Prefixes and URIs
    public static final String RNS_1_PREFIX = "rns1";
    public static final String BIBUS_PREFIX = "bus";
    public static final String XSI_PREFIX = "xsi";
    public static final String NS_URI_MOBILE_SERVICE = "http://developer.norbevia.com/schemas/mobileService/1";
    public static final String NS_URI_BIBUS = "http://developer.norbevia.com/schemas/bibus/3/";
    /**
     * ElementWrapper.isArray compares this exactly against an attribute's namespace URI, so the
     * trailing slash is significant.
     */
    public static final String NS_URI_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String NS_URI_XSI = "http://www.w3.org/2001/XMLSchema-instance";

    // Request Properties
    public static final String PROP_REQ_ENVELOPE = "request.envelope";

    // Elements
    public static final String ELEMENT_OPTIONS = "options";
    public static final String ELEMENT_OBJECTPATH = "objectPath";
    /**
     * Holds the same text as MEMOPART_NAME, so the two compare equal.
     */
    public static final String ELEMENT_NAME = "name";
    public static final String ELEMENT_VALUE = "value";
    public static final String ELEMENT_TRACKING = "tracking";
    public static final String ELEMENT_REQ_CONTEXT = "requestContext";
    public static final String ELEMENT_CNV_CONTEXT = "conversationContext";
    public static final String ELEMENT_CNV_ID = "id";
    public static final String ELEMENT_PARTS = "parts";
    public static final String ELEMENT_FORM_FIELD_VARS = "formFieldVars";
    public static final String ELEMENT_LOCALES = "locales";
    public static final String ELEMENT_LOCALE = "locale";
    public static final String ELEMENT_BURST_ID = "burstID";

    // Attribute Name
    public static final String ATTRIBUTE_ARRAY_TYPE = "arrayType";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_HREF = "href";

    // Attribute values
    public static final String ATTRIBUTE_VALUE_MIMEATTACHMENT = "memoPartMIMEAttachment";
    public static final String ATTRIBUTE_TYPE_MEMOPART_COMPOSITE = "memoPartComposite";

    // RunOptions ele
    public static final String RUN_OPTIONS_PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
    public static final String RUN_OPTIONS_SECONDARY_WAIT_THRESHOLD = "secondaryWaitThreshold";
    public static final String RUN_OPTIONS_INCLUDE_PRI_REQUEST = "alwaysIncludePrimaryRequest";
    public static final String RUN_OPTIONS_TO = "to";
    public static final String RUN_OPTIONS_RUNCONTEXT = "runContext";
    public static final String RUN_OPTIONS_MEMOPART = "memoPart";
    /**
     * Unlike the other run-option names, this is a full URI with a fragment, not a bare local
     * name.
     */
    public static final String RUN_OPTIONS_CONTEXT = "http://developer.norbevia.com/ceba/constants/mobileGenericOptionEnum#context";

    // Memo part element
    public static final String MEMOPART_NAME = "name";
    public static final String MEMOPART_CONTENTID = "contentID";
    public static final String MEMOPART_DATATYPE = "dataType";
    public static final String MEMOPART_DATA = "data";
    public static final String MEMOPART_CONTENT_LOCATION = "contentLocation";

    // stillWorking
    public static final String STATUS_STILL_WORKING = "stillWorking";
    public static final String STATUS_WORKING = "working";
    /**
     * The completed status text is "complete", not "completed", so comparisons must use this
     * constant's exact value.
     */
    public static final String STATUS_COMPLETED = "complete";
}
