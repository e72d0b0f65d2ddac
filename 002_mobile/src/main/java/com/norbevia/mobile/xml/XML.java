/*
 * Gathers the string constants used to build or match XML: element and attribute names, item
 * types, permission names, status values and chunk types. It also holds RenderComparator, which
 * orders Render objects either by label or by render time. Each order has an integer identifier,
 * so a chosen sort can be stored as an int and turned back into its comparator through
 * fromIdentifier. Several constants share the same string, such as "cmPath", "type", "renderID"
 * and "location-needed", so a test against either constant matches the same name.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.model.data.Render;

import java.util.Comparator;

/*
 * XML contains the XML element names that are used when building or parsing XML documents.
 */
public class XML {

	/**
	 * Text placed between OPEN_CDATA and CLOSE_CDATA is read by an XML parser as plain character
	 * data, so characters such as '<' and '&' need no escaping there; the text itself must not
	 * contain the closing sequence, or the section ends early.
	 */
	public static final String OPEN_CDATA = "<![CDATA[";
	public static final String CLOSE_CDATA = "]]>";

	public static final String XML_ABOUT = "about";
	public static final String XML_BUILD = "build";
	public static final String XML_BYTES = "bytes";
	public static final String XML_CHUNK = "chunk";
	public static final String XML_CMPATH = "cmPath";
	public static final String XML_CODE = "code";
	public static final String XML_COPYRIGHT = "copyright";
	public static final String XML_COUNT = "count";
	public static final String XML_CREATIONTIME = "creationTime";
	public static final String XML_DESCRIPTION = "description";
	public static final String XML_DETAILS = "details";
	public static final String XML_DRILLPARAMS = "drillParams";
	public static final String XML_ENDTIME = "endTime";
	public static final String XML_ERROR = "error";
	public static final String XML_INBOX = "inbox";
	public static final String XML_INDEX = "index";
	public static final String XML_ISDISABLE = "isDisable";
	public static final String XML_ITEM = "item";
	public static final String XML_ITEMTYPE = "itemType";
	public static final String XML_JOB = "job";
	public static final String XML_LABEL = "label";
	public static final String XML_LAST_UPDATED = "lastUpdated";
	public static final String XML_LOCATION_NEEDED = "location-needed";
	public static final String XML_MAJOR = "major";
	public static final String XML_MAXVERSIONS = "maxVersions";
	public static final String XML_MESSAGE = "message";
	public static final String XML_MINOR = "minor";
	public static final String XML_MINOR2 = "minor2";
	public static final String XML_MINOR3 = "minor3";
	public static final String XML_MODIFIED = "modified";
	public static final String XML_NEXTDUE = "nextDue";
	public static final String XML_NEXT_CALL = "nextCall";
	public static final String XML_OWNERID = "ownerID";
	public static final String XML_OUTPUT = "output";
	public static final String XML_OUTPUTS = "outputs";
	public static final String XML_PARAM = "param";
	public static final String XML_PRODUCT = "product";
	public static final String XML_RENDER = "render";
	public static final String XML_ID = "id";
	/**
	 * Holds the same string as XML_HISTORY_RENDER_ID, so either constant matches a "renderID"
	 * name.
	 */
	public static final String XML_RENDERID = "renderID";
	public static final String XML_RENDERSTATUS = "renderStatus";
	public static final String XML_RENDERTIME = "renderTime";
	public static final String XML_REPORT = "report";
	public static final String XML_RESPONSE = "response";
	public static final String XML_S2 = "s2";
	public static final String XML_SAVEDOUTPUTTYPE = "savedOutputType";
	public static final String XML_SECONDS = "seconds";
	public static final String XML_SOURCECODE = "sourceCode";
	public static final String XML_USER = "user";
	public static final String XML_SETTING= "setting";
	public static final String XML_SETTINGS="settings";
	public static final String XML_SIZE = "size";
	public static final String XML_SOURCEPATH = "sourcePath";
	public static final String XML_STARTTIME = "startTime";
	public static final String XML_STATUS = "status";
	public static final String XML_STOREID = "storeId";
	public static final String XML_PROMPTID = "promptId";
	public static final String XML_CONTEXTID = "ctxID";
	public static final String XML_TICKET = "ticket";
	public static final String XML_TIMESTAMP = "timestamp";
	public static final String XML_TYPE = "type";
	public static final String XML_VENDOR = "vendor";
	public static final String XML_VERSION = "version";
	public static final String XML_BURSTVALUE = "burstValue";	
	public static final String XML_PARENTID = "parentID";
	
	// For drill through
	public static final String XML_DRILL_THROUGH = "DrillThrough";
	public static final String XML_DRILL_CONTEXT = "DrillContext";
	public static final String XML_DRILL_INDEX = "DrillIndex";
	public static final String XML_DRILL_PARAM = "Parameter";
	public static final String XML_DRILL_PNAME = "name";
	public static final String XML_DRILL_PVALUE = "value";
	public static final String XML_DRILL_SELECTCHOICES = "selectChoices";
	public static final String XML_DRILL_SELECTOPTION = "selectOption";
	public static final String XML_DRILL_PMUN = "mun";
	public static final String XML_DRILL_TARGET = "DrillTarget";
	public static final String XML_DRILL_CMPATH = "cmPath";
	public static final String XML_DRILL_PTYPE = "type";
	public static final String XML_DRILL_SPATH = "pathObj";
	
	public static final String XML_DRILL_AUTHORED_DRILL_REQUEST = "authoredDrillRequest";
	public static final String XML_NAME_ATTRIBUTE = "name";    
	public static final String XML_NAME_ATTRIBUTE_TARGET = "target";
	public static final String XML_NAME_ATTRIBUTE_SOURCE_CONTEXT = "sourceContext";

	public static final String XML_DRILL_PARAMETERS = "drillParameters";
	
	
	/**
	 * These names carry the "bus:" prefix, so they match only a qualified name that includes the
	 * prefix, not a bare local name.
	 */
	public static final String XML_BUS_PARAMETERS = "bus:parameters";
	public static final String XML_BUS_NAME = "bus:name";
	public static final String XML_BUS_TYPE = "bus:type";
	
	public static final String XML_ITEMTYPE_PACKAGE = "package";	
	public static final String XML_ITEMTYPE_DATASOURCE_CONNECTION = "personalPowerCube";	
	public static final String XML_ITEMTYPE_FOLDER = "folder";
	public static final String XML_ITEMTYPE_CONTENT = "content";
	public static final String XML_ITEMTYPE_REPORT = "report";
    public static final String XML_ITEMTYPE_ACTIVEREPORT = "interactiveReport";
    public static final String XML_ITEMTYPE_DASHBOARD = "dashboard";	
	public static final String XML_ITEMTYPE_QUERY = "query";
	public static final String XML_ITEMTYPE_ANALYSIS = "analysis";
	public static final String XML_ITEMTYPE_SHORTCUT = "shortcut";
	public static final String XML_ITEMTYPE_REPORTVIEW = "reportView";
	public static final String XML_ITEMTYPE_ACTIVEREPORTVIEW = "activeReportView";
	
	public static final String XML_ACCESSPERMISSION_READ = "canRead";
	public static final String XML_ACCESSPERMISSION_EXECUTE = "canExecute";
	public static final String XML_ACCESSPERMISSION_TRAVERSE = "canTraverse";

	/**
	 * XML_STATUS_LOCATION_NEEDED holds the same string as XML_LOCATION_NEEDED, so a status value
	 * and the element name compare equal.
	 */
	public static final String XML_STATUS_FAILURE = "failure";
	public static final String XML_STATUS_SUCCESS = "success";
	public static final String XML_STATUS_LOCATION_NEEDED = "location-needed";	
	
	public static final String XML_INPROGRESS = "renderInProgress";
	public static final String XML_INPROGRESS_STATUS = "status";
	public static final String XML_INPROGRESS_STATUS_INPROGRESS = "inProgress";
	public static final String XML_INPROGRESS_STATUS_NOT_INPROGRESS = "notInProgress";
	public static final String XML_INPROGRESS_P64GUID = "pp64guid";
	public static final String XML_INPROGRESS_PPS_TRACKING = "pps_tracking";

	// possible values for XML_CHUNK type attribute
	public static final String XML_CHUNKTYPE_CODE			= "code";
	public static final String XML_CHUNKTYPE_STRING			= "string";
	public static final String XML_CHUNKTYPE_BLOB			= "blob";
		
	//setting request and response 
	public static final String XML_SETTING_NAME = "name";
	public static final String XML_SETTING_ATTRIBUTE_CONFIGURATION_PROPERTY = "configurationProperty";
	public static final String XML_SETTING_ATTRIBUTE_CONFIGURATION_PROPERTY_GLOBAL_SETTING = "globalSetting";
	public static final String XML_SETTING_ATTRIBUTE_CONFIGURATION_PROPERTY_ADVANCED_SETTING = "advancedSetting";
    public static final String XML_SETTING_ATTRIBUTE_CLIENT_SETTING = "clientSetting";

	public static final String XML_SETTING_ATTRIBUTE_PROPERTY_ID = "propertyID";
	public static final String XML_SETTING_ATTRIBUTE_PROPERTYLABEL = "propertyLabel";
	public static final String XML_SETTING_ATTRIBUTE_PARENT_ID = "parentID";
	public static final String XML_SETTING_ATTRIBUTE_PARENT_LABEL = "parentLabel";
	public static final String XML_SETTING_ATTRIBUTE_DISPLAY_IN_EXPRESS_MODE = "displayInExpressMode";
	//history request and response
	public static final String XML_HISTORY_HISTORIES = "histories";
	public static final String XML_HISTORY_HISTORY = "history";
	public static final String XML_HISTORY_ID = "historyID";
	public static final String XML_HISTORY_LABEL = "renderLabel";
	public static final String XML_HISTORY_STOREID = "storeID";
	public static final String XML_HISTORY_RENDER_ID = "renderID";
	/**
	 * Defined through XML_TIMESTAMP, so a change to that string changes this one as well.
	 */
	public static final String XML_HISTORY_TIMESTAMP = XML_TIMESTAMP;
	public static final String XML_HISTORY_DETAILS = "details";
	
	//schedule request and response
	public static final String XML_SCHEDULE_SCHEDULES = "schedules";
	public static final String XML_SCHEDULE_SCHEDULE = "schedule";
	public static final String XML_SCHEDULE_ID = "scheduleID";
	public static final String XML_SCHEDULE_REPORT_LABEL = "label";
	public static final String XML_SCHEDULE_REPORT_STOREID = "storeID";
	public static final String XML_SCHEDULE_TIMESTAMP = "timestamp";
	
	
	
	/**
	 * Abstract base for the two render orderings; each instance keeps the integer identifier it
	 * was built with. The constructor is private, so only code inside XML can create instances,
	 * and the two static fields below are the only ones made here.
	 */
	public static abstract class RenderComparator implements Comparator {
		
		private final int identifier;
		
		private RenderComparator(int identifier) {
			this.identifier = identifier;
		}

		public int getIdentifier() {
			return this.identifier;
		}

		/**
		 * Maps a stored identifier back to its comparator: 1 gives NAME_ASCENDING, 2 gives
		 * DATE_DESCENDING, and any other value, including 0 or a negative number, gives null,
		 * which callers must handle.
		 */
		public static RenderComparator fromIdentifier(final int identifier) {
			
			switch(identifier) {
			case 1: return NAME_ASCENDING;
			case 2: return DATE_DESCENDING;
			default: return null;
			}
			
		}
		
		/**
		 * Returns -1, 0 or 1 by comparison instead of subtracting, so extreme values give the
		 * right sign; with lhs = Integer.MIN_VALUE and rhs = 1 the subtraction would wrap to a
		 * large positive number, while this returns -1.
		 */
		private static int intCompare(int lhs, int rhs) {
			if(lhs < rhs) {
				return -1;
			}
			if(lhs > rhs) {
				return 1;
			}
			return 0;
		}

		
		/**
		 * Sorts by label in ascending String.compareTo order, which goes by character code and is
		 * case-sensitive, so "Zeta" comes before "alpha". When two labels are equal, the lower
		 * renderID comes first: two renders labelled "Sales" with ids 7 and 3 sort as 3, then 7.
		 */
		public static RenderComparator NAME_ASCENDING = new RenderComparator(1) {
			public int compare(Object lhsO, Object rhsO) {
				
				// Any argument that is not a Render makes the pair compare as equal.
				if(lhsO instanceof Render && rhsO instanceof Render) {
					
					Render lhs = (Render)lhsO;
					Render rhs = (Render)rhsO;
					
					// A null label sorts before any non-null label. Two null labels return 0 at
					// once, so the renderID tie-break is not applied to them.
					if(lhs.label == null) {
						if(rhs.label == null) {
							return 0;
						}
						return -1;
					}
					if(rhs.label == null) {
						return 1;
					}
					int ret = lhs.label.compareTo(rhs.label);
					if(ret == 0) {
						return intCompare(lhs.renderID, rhs.renderID);
					}
					return ret;
				}
				return 0;
			}};
		
		
		/**
		 * Sorts by render time, newest first. When the times are equal, the higher renderID comes
		 * first: equal times with ids 3 and 7 sort as 7, then 3.
		 */
		public static RenderComparator DATE_DESCENDING = new RenderComparator(2) {
			public int compare(Object lhsO, Object rhsO) {
				
				if(lhsO instanceof Render && rhsO instanceof Render) {
					
					Render lhs = (Render)lhsO;
					Render rhs = (Render)rhsO;
					
					// A null renderTime sorts before any non-null time, so renders without a time
					// come first even in this descending order; two nulls compare as equal and
					// skip the renderID tie-break.
					if(lhs.renderTime == null) {
						if(rhs.renderTime == null) {
							return 0;
						}
						return -1;
					}
					if(rhs.renderTime == null) {
						return 1;
					}
					
					// Compares the millisecond values from getTime, with the results reversed so
					// that the later time sorts first: times of 2000 and 1000 give 1 here, which
					// places the 1000 entry after the 2000 entry.
					if(lhs.renderTime.getTime() < rhs.renderTime.getTime()) {		// reversed for descending
						return 1;
					}
					if(lhs.renderTime.getTime() > rhs.renderTime.getTime()) {
						return -1;
					}
					// The arguments are swapped relative to NAME_ASCENDING, so ties break by
					// descending renderID to match the descending time order.
					return intCompare(rhs.renderID, lhs.renderID);
				}
				return 0;
			}};
		
	}
	

	
}
