package com.norbevia.mobile.model.data;

/**
 * The in-progress state of a render: the status ("inProgress" or "notInProgress"), the node ID
 * (p64guid) and the tracking value (pps_tracking) used to ask the server for an update.
 */
public class InProgressObject {

	/**
	 * A render starts as not in progress until the server says otherwise.
	 */
	private String status = "notInProgress";
	/**
	 * Both start as null until a setter is called.
	 */
	private String nodeID;
	private String trackingVal;

	public String getStatus() {
		return status;
	}

	/**
	 * Any string is accepted. It is not checked against the two known values.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public String getTrackingVal() {
		return trackingVal;
	}

	public void setTrackingVal(String trackingVal) {
		this.trackingVal = trackingVal;
	}
}
