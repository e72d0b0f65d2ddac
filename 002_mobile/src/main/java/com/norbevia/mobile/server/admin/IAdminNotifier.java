package com.norbevia.mobile.server.admin;

import com.norbevia.mobile.database.IMobileDatabase;

import java.util.LinkedHashMap;

/**
 * This interface defines the methods that a custom Admin Notification handler needs to implement.
 * 
 *
 */
public interface IAdminNotifier {
	/**
	 * A string column for the User's name in the configured database.
	 */
	public final String FIELD_USER_NAME="User Name";
	
	/**
	 * A string column for the User's CAM ID in the configured database.
	 */
	public final String FIELD_CAM_ID="CAM ID";

	/**
	 * A string column for the Unique User ID in the configured database.
	 */
	public final String FIELD_UNIQUE_USER_ID="Unique User ID";

	/**
	 * A string column for the User's Device ID in the configured database.
	 */
	public final String FIELD_DEVICE_ID="Device ID";

	/**
	 * An integer column for the Render ID in the configured database.
	 */
	public final String FIELD_RENDER_ID="Render ID";

	/**
	 * A datetime column for the Client's time at which the error message was 
	 * generated in the configured database.
	 */
	public final String FIELD_CLIENT_TIMESTAMP="Client Timestamp";

	/**
	 * A string column for the Error Code in the configured database.
	 */
	public final String FIELD_ERROR_CODE="Error Code";
	
	/**
	 * A string column for the Error Message in the configured database.
	 */
	public final String FIELD_ERROR_MESSAGE="Error Message";

	/**
	 * A string column for the Error Details in the configured database.
	 */
	public final String FIELD_ERROR_DETAILS="Error Details";

	/**
	 * A string column for the Comments in the configured database.
	 */
	public final String FIELD_COMMENTS="Comments";

    /**
     * Identifies this notifier; the value and its uses are decided by the implementation.
     */
    public String getName();
    
    /**
     * Receives the configured database whose columns the FIELD_ constants name.
     */
    public void setDatabase(IMobileDatabase database);
    
    /**
     * Performs the notification operation.
     * 
     * @param fieldValues A dictionary indexed by field names containing the field values.
     *  
     * @return The result of the notification, if any.
     * @throws Exception Thrown if notification fails.
     */
    public Object notify(LinkedHashMap<String, String>fieldValues) throws Exception;
}
