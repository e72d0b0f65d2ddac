package com.norbevia.mobile.database;

import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.server.tabs.TabInfoList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public interface IRenderRow {

	/**
	 * To avoid having to provide get/set methods for each field of the
	 * RenderRow, we provide these generic accessors keyed by RenderField.
	 * 
	 * You should only call a getter when you know the field has been set and
	 * you're not sure of the field's type, or when you are fetching an unset
	 * String that defaults to null.
	 */

	public IRenderRow setField(RenderRow.RenderField field, boolean value);

	/**
	 * The typed getters read a field by RenderField, so the type asked for must match the type it
	 * was set with.
	 */
	public boolean getBooleanField(RenderRow.RenderField field);

	public IRenderRow setField(RenderRow.RenderField field, String value);

	public String getStringField(RenderRow.RenderField field);

	public IRenderRow setField(RenderRow.RenderField field, int value);

	public int getIntField(RenderRow.RenderField field);

	/**
	 * Tells an unset field apart from a default value before calling a getter.
	 */
	public boolean isSet(RenderRow.RenderField field);

	/**
	 * Initializes undefined render fields used for page compilation with default values.
	 */
	public abstract void initCompileData(int userID, int renderType);

	public abstract Date getRenderTime();

	public abstract void setRenderTime(Date renderTime);

	public abstract void setPortalItemInfo(PortalItemRow portalItem);

	public abstract Exception getException();

	public abstract boolean hasPromptException();

	public abstract void setException(Exception exeception);

	/**
	 * 
	 * @return The type of output that this render was saved as
	 */
	public int getSavedOutputType();

	/**
	 * Sets the type of output (CSV, HTML, etc) that this render was saved as
	 * 
	 * @param savedOutputType
	 * @return RenderRow that the output type was set on
	 */
	public IRenderRow setSavedOutputType(int savedOutputType);

	/**
	 * Sets the type of output (CSV, HTML, etc) that this render was saved as
	 * 
	 * @param savedOutputType
	 * @return RenderRow that the output type was set on
	 */
	public IRenderRow setSavedOutputType(SavedOutputType savedOutputType);

	/**
	 * 
	 * @return The description of the type of output that this render was saved
	 *         as
	 */
	public String getSavedOutputDesc();

	/**
	 * 
	 * @return the time at which this render was created.
	 */
	public Date getCreationTime();

	public IRenderRow setCreationTime(Date creationTime);

	public String getCMPath();

	/**
	 * Writes this render's fields into the given result set.
	 */
	public int updateResultSet(ResultSet rs) throws SQLException;

	/**
	 * Function to determine whether to show this render in the inbox or in My
	 * Content page
	 * 
	 * @return true if this should be shown in the inbox, false otherwise
	 */
	public boolean showInInbox();

	/**
	 * The label shown to users for this render.
	 */
	public String getDisplayableLabel();

	/**
	 * The formatted tab info
	 * 
	 * @param tabInfoList
	 *            The new tab info
	 * @return RenderRow that the new tab info was set on
	 */
	public IRenderRow setTabInfoList(TabInfoList tabInfoList);

	/**
	 * Gets the formatted tab info
	 * 
	 * @return TabInfoList
	 */
	public TabInfoList getTabInfoList();
}
