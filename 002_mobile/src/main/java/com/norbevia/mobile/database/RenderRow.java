/*
 * Holds one render record as a mutable row object, filled from a JDBC ResultSet in fixed column
 * order, from explicit constructor arguments, or field by field. Most fields are read and written
 * through typed setField and get*Field methods keyed by RenderField, and each type-specific switch
 * throws a RuntimeException for a field of another type. The portal item type and the output type
 * mask are coupled: a mask of 0 is derived from the portal item type, and if that type is not yet
 * known the derivation waits until the type is set. Writes back to the database go through
 * updateResultSet, which touches only the columns that differ.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.server.tabs.TabInfoHelper;
import com.norbevia.mobile.server.tabs.TabInfoList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class RenderRow implements IRenderRow {
	/**
	 * Keys for the generic accessors; each constant is handled by exactly one of the boolean,
	 * String or int switches, except RENDERTIME, EXCEPTION and TAB_INFO, which only isSet handles
	 * and which have their own getters and setters.
	 */
	public enum RenderField {
		RENDERID, OWNER_ID, LABEL, STOREID, CMPATH, SOURCEPATH, DESCRIPTION, RENDERTIME, RENDERSIZE, SOURCECODE, DRILLPARAMS, TMP_FILE, STATUS, PORTALITEM_ID, SAVED_NAME, PORTALITEM_TYPE, BASEDOC, SMALL_THUMB, MEDIUM_THUMB, LARGE_THUMB, IS_VIEWED, EXCEPTION, BURST_VALUE, OUTPUT_TYPE_MASK, EXECUTION_ID, IS_PROMPT_PAGE, HAS_MORE_PAGES, PASSPORT, TAB_INFO
	};

	/**
	 * In the int fields -1 means not set, and in the reference fields null does; isSet tests
	 * exactly these sentinels.
	 */
	private int renderID = -1, ownerID = -1;
	private String label, storeID, cmPath, sourcePath, description;
	private Date renderTime;
	private int renderSize = -1, sourceCode = -1;
	private String drillParams, tmpFile;
	private int status = -1, portalItemID = -1;
	private String savedName;
	private int portalItemType = -1;
	private String baseDoc;
	private String smallThumb, mediumThumb, largeThumb;
	private boolean isViewed = false;
	private Exception exception;
	private SavedOutputType savedOutputType;
	private Date creationTime;
	private String burstValue;
	private int m_outputTypeMask = -1;
	private String m_executionID;
	private boolean isPromptPage = false;
	/**
	 * Kept as an int so that -1 can mean unknown; the boolean accessors store 1 or 0 and treat
	 * only 1 as true.
	 */
	private int hasMorePages = -1;
	private String passport;
	private TabInfoList tabInfoList;
	/**
	 * Raised when a mask of 0 arrives before the portal item type is known; the next
	 * PORTALITEM_TYPE write then derives the mask and clears this flag.
	 */
	private boolean needToSetOutputTypeMask = false;

	/**
	 * Reads columns 1 upward by position, so the query's select list must match this order
	 * exactly; adding or moving a column shifts every later read.
	 */
	public RenderRow(ResultSet rs) throws SQLException {
		int i = 1;
		renderID = rs.getInt(i++);
		ownerID = rs.getInt(i++);
		label = rs.getString(i++);
		storeID = rs.getString(i++);
		cmPath = rs.getString(i++);
		sourcePath = rs.getString(i++);
		description = rs.getString(i++);
		renderTime = rs.getTimestamp(i++);
		renderSize = rs.getInt(i++);
		status = rs.getInt(i++);
		drillParams = rs.getString(i++);
		portalItemID = rs.getInt(i++);
		sourceCode = rs.getInt(i++);
		baseDoc = rs.getString(i++);
		smallThumb = rs.getString(i++);
		mediumThumb = rs.getString(i++);
		largeThumb = rs.getString(i++);
		// Only whether the viewed timestamp is null is kept, not the time itself.
		isViewed = (rs.getTimestamp(i++) != null);
		// The type goes through setField so its code is remapped, and it is read before the mask
		// so that a stored mask of 0 can be derived at once.
		setField(RenderField.PORTALITEM_TYPE, rs.getInt(i++));
		savedName = rs.getString(i++);
		savedOutputType = SavedOutputType.parse(rs.getInt(i++));
		creationTime = rs.getTimestamp(i++);
		burstValue = rs.getString(i++);
		m_executionID = rs.getString(i++);
		setField(RenderField.OUTPUT_TYPE_MASK, rs.getInt(i++));
		hasMorePages = rs.getInt(i++);
		passport = rs.getString(i++);
		// The last column holds the tab info as a string, which TabInfoHelper turns into the
		// TabInfoList kept on the row.
		String jsonTabInfo = rs.getString(i++);
		tabInfoList = TabInfoHelper.generateTabInfoList(jsonTabInfo);
	}

	/**
	 * Accepts only IS_VIEWED, IS_PROMPT_PAGE and HAS_MORE_PAGES, and returns this so calls can be
	 * chained.
	 */
	public IRenderRow setField(RenderField field, boolean a_value) {
		switch (field) {
		case IS_VIEWED:
			isViewed = a_value;
			break;
		case IS_PROMPT_PAGE:
			isPromptPage = a_value;
			break;
		case HAS_MORE_PAGES:
			hasMorePages = a_value ? 1 : 0;
			break;
		default:
			throw new RuntimeException("Unknown boolean field");
		}
		return this;
	}

	public boolean getBooleanField(RenderField field) {
		switch (field) {
		case IS_VIEWED:
			return isViewed;
		case IS_PROMPT_PAGE:
			return isPromptPage;
		case HAS_MORE_PAGES:
			// An unset value of -1 reads as false, the same as 0.
			return hasMorePages == 1;
		default:
			throw new RuntimeException("Unknown boolean field");
		}
	}

	/**
	 * Accepts the fifteen String-backed fields; any other field throws. Passing null makes the
	 * field read as unset in isSet.
	 */
	public IRenderRow setField(RenderField field, String a_string) {
		switch (field) {
		case LABEL:
			label = a_string;
			break;
		case STOREID:
			storeID = a_string;
			break;
		case CMPATH:
			cmPath = a_string;
			break;
		case SOURCEPATH:
			sourcePath = a_string;
			break;
		case DESCRIPTION:
			description = a_string;
			break;
		case DRILLPARAMS:
			drillParams = a_string;
			break;
		case TMP_FILE:
			tmpFile = a_string;
			break;
		case SAVED_NAME:
			savedName = a_string;
			break;
		case BASEDOC:
			baseDoc = a_string;
			break;
		case MEDIUM_THUMB:
			mediumThumb = a_string;
			break;
		case SMALL_THUMB:
			smallThumb = a_string;
			break;
		case LARGE_THUMB:
			largeThumb = a_string;
			break;
		case BURST_VALUE:
			burstValue = a_string;
			break;
		case EXECUTION_ID:
			m_executionID = a_string;
			break;
		case PASSPORT:
			passport = a_string;
			break;
		default:
			throw new RuntimeException("Unknown string field");
		}

		return this;
	}

	public String getStringField(RenderField field) {
		switch (field) {
		case LABEL:
			return label;
		case STOREID:
			return storeID;
		case CMPATH:
			return cmPath;
		case SOURCEPATH:
			return sourcePath;
		case DESCRIPTION:
			return description;
		case DRILLPARAMS:
			return drillParams;
		case TMP_FILE:
			return tmpFile;
		case SAVED_NAME:
			return savedName;
		case BASEDOC:
			return baseDoc;
		case MEDIUM_THUMB:
			return mediumThumb;
		case SMALL_THUMB:
			return smallThumb;
		case LARGE_THUMB:
			return largeThumb;
		case BURST_VALUE:
			return burstValue;
		case EXECUTION_ID:
			return m_executionID;
		case PASSPORT:
			return passport;
		default:
			throw new RuntimeException("Unknown string field");
		}

	}

	/**
	 * Accepts the eight int-backed fields; PORTALITEM_TYPE and OUTPUT_TYPE_MASK are not stored as
	 * given, see below.
	 */
	public IRenderRow setField(RenderField field, int a_value) {
		switch (field) {
		case RENDERID:
			renderID = a_value;
			break;
		case OWNER_ID:
			ownerID = a_value;
			break;
		case RENDERSIZE:
			renderSize = a_value;
			break;
		case SOURCECODE:
			sourceCode = a_value;
			break;
		case STATUS:
			status = a_value;
			break;
		case PORTALITEM_ID:
			portalItemID = a_value;
			break;
		case PORTALITEM_TYPE:
			// Incoming codes 0, 1, 5 and 12 to 16 are replaced by the stored codes listed here,
			// and every other value, including -1, is kept as is; for example 1 is stored as 57,
			// the value the mask logic below checks for.
			if(a_value == 0)
				portalItemType = 51;
			else if(a_value == 1)
				portalItemType = 57;
			else if (a_value == 5)
				portalItemType = 56;
			else if (a_value == 12)
				portalItemType = 52;
			else if (a_value == 13)
				portalItemType = 53;
			else if (a_value == 14)
				portalItemType = 55;
			else if (a_value == 15)
				portalItemType = 54;
			else if (a_value == 16)
				portalItemType = 65;		
			else
				portalItemType = a_value;
			// Completes a mask derivation put off by an earlier OUTPUT_TYPE_MASK write of 0;
			// calling back in with 0 now picks the mask from the type just stored.
			if(needToSetOutputTypeMask) {
				setField(RenderField.OUTPUT_TYPE_MASK, 0);
				needToSetOutputTypeMask = false;
			}
			break;
		case OUTPUT_TYPE_MASK:
			// A mask of 0 means derive it: with type 57 it becomes the ACTIVEREPORTHTML page mask,
			// with any other known type the OutputTypeManager mask for unspecified output.
			// Example: type 1 then mask 0 gives type 57 and the ACTIVEREPORTHTML mask; mask 0 then
			// type 0 first defers, then stores type 51 and the unspecified mask.
			if (a_value == 0) {
				if (isSet(RenderField.PORTALITEM_TYPE)) {
					if (getIntField(RenderField.PORTALITEM_TYPE) == 57)
						m_outputTypeMask = RenderManager.PageOutputType.ACTIVEREPORTHTML.getMask();
					else
						m_outputTypeMask = OutputTypeManager.getInstance().getOutputTypesForUnspecified();
				}
				else { //PORTALITEM_TYPE is not set yet.
					// m_outputTypeMask keeps its previous value, -1 in a new row, until the type
					// arrives.
					needToSetOutputTypeMask = true;
				}
			}
			else
				m_outputTypeMask = a_value;
			break;
		default:
			throw new RuntimeException("Unknown int field");
		}
		return this;
	}

	public int getIntField(RenderField field) {
		switch (field) {
		case RENDERID:
			return renderID;
		case OWNER_ID:
			return ownerID;
		case RENDERSIZE:
			return renderSize;
		case SOURCECODE:
			return sourceCode;
		case STATUS:
			return status;
		case PORTALITEM_ID:
			return portalItemID;
		case PORTALITEM_TYPE:
			return portalItemType;
		case OUTPUT_TYPE_MASK:
			return m_outputTypeMask;
		default:
			throw new RuntimeException("Unknown int field");
		}
	}

	/**
	 * For most fields, set means not -1 or not null, but IS_VIEWED and IS_PROMPT_PAGE return their
	 * own value, so false reads as unset.
	 */
	public boolean isSet(RenderField field) {
		switch (field) {
		case IS_VIEWED:
			return isViewed;
		case IS_PROMPT_PAGE:
			return isPromptPage;
		case HAS_MORE_PAGES:
			return hasMorePages != -1;
		case LABEL:
			return label != null;
		case STOREID:
			return storeID != null;
		case CMPATH:
			return cmPath != null;
		case SOURCEPATH:
			return sourcePath != null;
		case DESCRIPTION:
			return description != null;
		case DRILLPARAMS:
			return drillParams != null;
		case TMP_FILE:
			return tmpFile != null;
		case SAVED_NAME:
			return savedName != null;
		case BASEDOC:
			return baseDoc != null;
		case MEDIUM_THUMB:
			return mediumThumb != null;
		case SMALL_THUMB:
			return smallThumb != null;
		case LARGE_THUMB:
			return largeThumb != null;
		case BURST_VALUE:
			return burstValue != null;
		case EXECUTION_ID:
			return m_executionID != null;
		case PASSPORT:
			return passport != null;
		case RENDERID:
			return renderID != -1;
		case OWNER_ID:
			return ownerID != -1;
		case RENDERSIZE:
			return renderSize != -1;
		case SOURCECODE:
			return sourceCode != -1;
		case STATUS:
			return status != -1;
		case PORTALITEM_ID:
			return portalItemID != -1;
		case PORTALITEM_TYPE:
			return portalItemType != -1;
		case OUTPUT_TYPE_MASK:
			return m_outputTypeMask != -1;
		case RENDERTIME:
			return renderTime != null;
		case EXCEPTION:
			return exception != null;
		case TAB_INFO:
			return tabInfoList != null;
		default:
			throw new RuntimeException("Unknown field");
		}
	}

	/**
	 * As in the ResultSet constructor, the portal item type is set before the mask, so a mask of 0
	 * is derived immediately unless the type given is -1, in which case it is deferred.
	 */
	public RenderRow(int a_renderID, int a_ownerID, String label, String a_storeID, String a_cmPath, String a_sourcePath, String a_description, Date a_renderTime, int a_renderSize, int a_sourceCode, String a_drillParams, int a_status, int a_portalItemID, String a_baseDoc, String a_smallThumb, String a_mediumThumb, String a_largeThumb, int a_savedOutputType, Date a_creationTime, String a_burstValue, int a_hasMorePages, String a_passport, int a_portalItemType, int a_outputTypeMask, String tabInfo) {
		renderID = a_renderID;
		ownerID = a_ownerID;
		this.label = label;
		storeID = a_storeID;
		cmPath = a_cmPath;
		sourcePath = a_sourcePath;
		description = a_description;
		renderTime = a_renderTime;
		renderSize = a_renderSize;
		sourceCode = a_sourceCode;
		drillParams = a_drillParams;
		status = a_status;
		portalItemID = a_portalItemID;
		baseDoc = a_baseDoc;
		smallThumb = a_smallThumb;
		mediumThumb = a_mediumThumb;
		largeThumb = a_largeThumb;
		savedOutputType = SavedOutputType.parse(a_savedOutputType);
		creationTime = a_creationTime;
		burstValue = a_burstValue;
		hasMorePages = a_hasMorePages;
		passport = a_passport;
		setField(RenderField.PORTALITEM_TYPE, a_portalItemType);
		setField(RenderField.OUTPUT_TYPE_MASK, a_outputTypeMask);
		tabInfoList = TabInfoHelper.generateTabInfoList(tabInfo);
	}

	/**
	 * Variant without label, store ID, CM path, source path and description, which stay null until
	 * set, for instance through setPortalItemInfo; the tab info arrives as a ready TabInfoList.
	 */
	public RenderRow(int a_renderID, int a_ownerID, Date a_renderTime, int a_renderSize, int a_sourceCode, String a_drillParams, int a_status, int a_portalItemID, String a_baseDoc, String a_smallThumb, String a_mediumThumb, String a_largeThumb, int a_savedOutputType, Date a_creationTime, String a_burstValue, int a_hasMorePages, String a_passport, int a_portalItemType, int a_outputTypeMask, TabInfoList a_tabInfoList) {
		renderID = a_renderID;
		ownerID = a_ownerID;
		renderTime = a_renderTime;
		renderSize = a_renderSize;
		sourceCode = a_sourceCode;
		drillParams = a_drillParams;
		status = a_status;
		portalItemID = a_portalItemID;
		baseDoc = a_baseDoc;
		smallThumb = a_smallThumb;
		mediumThumb = a_mediumThumb;
		largeThumb = a_largeThumb;
		savedOutputType = SavedOutputType.parse(a_savedOutputType);
		creationTime = a_creationTime;
		burstValue = a_burstValue;
		hasMorePages = a_hasMorePages;
		passport = a_passport;
		setField(RenderField.PORTALITEM_TYPE, a_portalItemType);
		setField(RenderField.OUTPUT_TYPE_MASK, a_outputTypeMask);
		setTabInfoList(a_tabInfoList);
	}

	/**
	 * Leaves every int field at -1 and every reference at null, except the saved output type,
	 * which starts as NONE rather than null.
	 */
	public RenderRow() {
		super();
		savedOutputType = SavedOutputType.NONE;
	}

	/**
	 * Sets only the ID and the size; all other fields are left as they are.
	 */
	public void initCompileData(int a_renderID, int a_renderSize) {
		renderID = a_renderID;
		renderSize = a_renderSize;
	}

	public Date getRenderTime() {
		return renderTime;
	}

	public void setRenderTime(Date renderTime) {
		this.renderTime = renderTime;
	}

	/**
	 * Copies the identity and location fields from a portal item row; the type goes through
	 * setField, so it is remapped and may complete a deferred mask.
	 */
	public void setPortalItemInfo(PortalItemRow pi) {
		portalItemID = pi.getPortalItemID();
		label = pi.getLabel();
		storeID = pi.getStoreID();
		cmPath = pi.getCMPath();
		sourcePath = pi.getSourcePath();
		description = pi.getDescription();
		setField(RenderField.PORTALITEM_TYPE, pi.getPortalItemType());
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * True when the exception message contains either marker string, or when the exception is a
	 * CMException with error code 1113; with no exception it is false.
	 */
	public boolean hasPromptException() {
		if (exception != null) {
			String message = exception.getMessage();
			if (message != null && message.indexOf("RDS-ERR-1021") != -1)
				return true;
			if (message != null && message.indexOf("PROMPT_ERROR") != -1)
				return true;
			if (exception instanceof CMException) {
				CMException ce = (CMException) exception;
				if (ce.getErrorCode() == 1113)
					return true;
			}
		}

		return false;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Returns -1 when no saved output type is held, which happens after the object setter is given
	 * null.
	 */
	public int getSavedOutputType() {
		if (savedOutputType != null)
			return savedOutputType.getType();

		return -1;
	}

	public IRenderRow setSavedOutputType(int savedOutput) {
		this.savedOutputType = SavedOutputType.parse(savedOutput);
		return this;
	}

	public IRenderRow setSavedOutputType(SavedOutputType savedOutputType) {
		this.savedOutputType = savedOutputType;
		return this;
	}

	public String getSavedOutputDesc() {
		return savedOutputType.toString();
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public IRenderRow setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
		return this;
	}

	public String getCMPath() {
		return cmPath;
	}

	/**
	 * Expects rs positioned on an updatable row whose columns 1, 3, 4, 5, 6 and 7 hold render ID,
	 * label, CM path, source path, render time and size; column 2 is never compared or written.
	 * Each differing column is updated and counted, updateRow runs once only if the count is
	 * non-zero, and the count is returned, so 0 means the row was already current.
	 */
	public int updateResultSet(ResultSet rs) throws SQLException {
		int count = 0;
		if (rs.getInt(1) != renderID) {
			rs.updateInt(1, renderID);
			count++;
		}
		if (CMStringHelper.compareStrings(rs.getString(3), label) != 0) {
			rs.updateString(3, label);
			count++;
		}
		if (CMStringHelper.compareStrings(rs.getString(4), cmPath) != 0) {
			rs.updateString(4, cmPath);
			count++;
		}
		if (CMStringHelper.compareStrings(rs.getString(5), sourcePath) != 0) {
			rs.updateString(5, sourcePath);
			count++;
		}
		Timestamp storedTime = rs.getTimestamp(6);
		// Null-aware comparison in milliseconds: both null means equal, exactly one null means
		// changed, otherwise the two getTime values are compared; for example a stored null with a
		// set renderTime writes a new Timestamp.
		if (storedTime == null ? renderTime != null : (renderTime == null || storedTime.getTime() != renderTime.getTime())) {
			rs.updateTimestamp(6, renderTime == null ? null : new Timestamp(renderTime.getTime()));
			count++;
		}
		if (rs.getInt(7) != renderSize) {
			rs.updateInt(7, renderSize);
			count++;
		}
		if (count != 0)
			rs.updateRow();
		return count;
	}

	/**
	 * True only for the AVAILABLE, COMPLETE and ERROR codes; PENDING, IN PROGRESS, PROMPTING,
	 * CANCELLED, DELETED and an unset -1 all return false.
	 */
	public boolean showInInbox() {
		boolean show = false;
		if (RenderState.AVAILABLE.getCode() == status || RenderState.COMPLETE.getCode() == status || RenderState.ERROR.getCode() == status)
			show = true;
		return show;
	}

	/**
	 * If this is a row with a burst key value, return a version of the label with the key value appended
	 */
	public String getDisplayableLabel() {
		// Example: label Sales with burst value East gives "Sales (East)"; a null label with a
		// burst value yields the text null through string concatenation.
		return burstValue != null ? label + " (" + burstValue + ")" : label;
	}

	public IRenderRow setTabInfoList(TabInfoList a_tabInfo) {
		tabInfoList = a_tabInfo;
		return this;
	}

	public TabInfoList getTabInfoList() {
		return tabInfoList;
	}
}
