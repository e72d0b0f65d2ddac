/*
 * Value object for one history event: IDs, timestamp, argument text, an optional render label and
 * store ID, and arrays of the users and renders it concerns. The four-argument constructor fills
 * only the core event fields, and the other constructor fills everything for a single user and a
 * single render. toXML turns the event ID into a localised message through SERes and inserts the
 * render label where that message takes one.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.standardedition.SERes;

import java.util.Date;
import java.util.Locale;

public class HistoryObject {

	private int historyID;
	private int eventID;
	private Date timeStamp;
	private String arguments;
	private String renderLabel;
	private String storeID;

	/**
	 * These stay null after the four-argument constructor until set. The getters return the arrays
	 * themselves, so a caller can change the stored contents.
	 */
	private int[] userIDs;
	private int[] renderIDs;

	public int[] getUserIDs() {
		return this.userIDs;
	}

	public String getStoreID() {
		return this.storeID;
	}

	public void setStoreID(String storeID) {
		this.storeID = storeID;
	}

	public void setUserIDs(int[] userIDs) {
		this.userIDs = userIDs;
	}

	public int[] getRenderIDs() {
		return this.renderIDs;
	}

	/**
	 * Returns -1 when no render array is set; otherwise it returns the first entry and ignores the
	 * rest.
	 */
	public int getRenderID() {
		if (this.renderIDs == null)
			return -1;
		return this.renderIDs[0];
	}

	public void setRenderIDs(int[] renderIDs) {
		this.renderIDs = renderIDs;
	}

	public HistoryObject(int historyID, int eventID, Date timeStamp, String arguments) {
		this.historyID = historyID;
		this.eventID = eventID;
		this.timeStamp = timeStamp;
		this.arguments = arguments;

	}

	public HistoryObject(String renderLabel, int userID, int historyID, int eventID, Date timeStamp, String arguments, int renderID, String storeID) {
		this.renderLabel = renderLabel;
		this.historyID = historyID;
		this.eventID = eventID;
		this.timeStamp = timeStamp;
		this.arguments = arguments;
		this.userIDs = new int[] { userID };
		this.renderIDs = new int[] { renderID };
		this.storeID = storeID;
	}

	public Date getTimeStamp() {
		return this.timeStamp;
	}

	public String getRenderLabel() {
		return this.renderLabel;
	}

	public void setRenderLabel(String renderLabel) {
		this.renderLabel = renderLabel;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getHistoryID() {
		return this.historyID;
	}

	public void setHistoryID(int historyID) {
		this.historyID = historyID;
	}

	public int getEventID() {
		return this.eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getArguments() {
		return this.arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	/**
	 * Produces only the localised message text, with no enclosing elements. A null label is
	 * replaced by an empty string, so the format calls never receive null.
	 */
	public String toXML(Locale lang) {
		StringBuffer sb = new StringBuffer();
		String label = "";
		if (this.renderLabel != null) {
			label = this.renderLabel;
		}
		// Event IDs 1 to 7 each pick a message key, and event 1 is the only one without a label.
		// Any other ID matches no case, so the result is an empty string.
		switch (this.eventID) {
		case 1:
			sb.append(SERes.singleton.getString(CMIDs.HISTORY_LOG_IN, lang));
			break;
		case 2:
			sb.append(SERes.singleton.formatString(CMIDs.HISTORY_REPORT_START, label, lang));
			break;
		case 3:
			sb.append(SERes.singleton.formatString(CMIDs.HISTORY_REPORT_FINISH, label, lang));
			break;
		case 4:
		// Events 4 and 7 share this case and are then told apart by a second test on the event ID.
		case 7: // flow through for view
			if (this.eventID == 4) {
				sb.append(SERes.singleton.formatString(CMIDs.HISTORY_DOWNLOAD_REPORT, label, lang));
			} else {
				sb.append(SERes.singleton.formatString(CMIDs.HISTORY_VIEW_REPORT, label, lang));
			}
			break;
		case 5:
			sb.append(SERes.singleton.formatString(CMIDs.HISTORY_SCHEDULED_REPORT_START, label, lang));			
			break;
		case 6:
			sb.append(SERes.singleton.formatString(CMIDs.HISTORY_SCHEDULED_REPORT_FINISH, label, lang));			
			break;
		}
		return sb.toString();
	}

}
