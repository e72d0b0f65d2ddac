/*
 * An unchecked exception that carries an error code, an optional drill name and a list of string
 * parameters. getErrorString turns these into a JSON body for an error response, and getMessage
 * gives a quoted text form for logs. Two exceptions are equal when their code and drill name
 * match; the parameters are ignored. The drill name and parameters can be changed after
 * construction, but the code cannot.
 */
package com.norbevia.mobile.astro.util.exception;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Objects;

/**
 * Server exception carrying an error code, an optional drill name and message parameters.
 *
 */
public class AstroServerException extends RuntimeException {
	private static final long serialVersionUID = 2437246790998008018L;
	private String errorID;
	private String[] params;
	private String drillName;
	
	public AstroServerException(String errorID) {
		// Each shorter constructor passes an empty array rather than null, so getMessage prints no
		// parameters and getErrorString leaves out the "parameters" key. A null array can only
		// come from the three-argument array constructor or from setParameters.
		this(errorID, new String[0]);
	}
	
	public AstroServerException(String errorID, String drillName) {
		this(errorID, drillName, new String[0]);
	}

	public AstroServerException(String errorID, String[] params) {
		this(errorID, null, params);
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder("AstroServerException:");
		// A null drill name is appended as the text null inside the quotes.
		sb.append(" DrillName: \"").append(getDrillName()).append("\"");
		sb.append(" ErrorCode: \"").append(getErrorCode()).append("\"");
		sb.append(" parameters: ");
		if (getParameters() != null) {
			// Every parameter is followed by ", ", including the last one. For example, params
			// {"a","b"} give parameters: "a", "b", at the end of the message.
			for (String param : getParameters())
				sb.append("\"").append(param).append("\", ");
		} else {
			sb.append("<null>");
		}
		return sb.toString();
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}

	/**
	 * Used to create the JSON formatted error response message.
	 * 
	 * @return the message
	 */
	public String getErrorString() {
		String sErrorCode = getErrorCode();
		String[] parameters = getParameters();
		JSONObject errorObj = new JSONObject();
		JSONArray parmArray = new JSONArray();
		
		if (parameters != null && parameters.length > 0) {
			// The check sits inside the non-empty test, so an unknown code with no parameters
			// still falls through to the normal JSON form.
			if (AstroErrors.ASR_UNKNOWN_ERROR_CODE.equals(sErrorCode)) {
				return parameters[0];
			}
			for (String param : getParameters()) {
				parmArray.add(param);
			}
			// The key is added only for a non-empty array, so clients must accept its absence.
			// "drillName" is always put, even when it is null.
			errorObj.put("parameters", parmArray);
		}
		errorObj.put("drillName", getDrillName());
		errorObj.put("ErrorCode", sErrorCode);
		try {
			return errorObj.serialize();
		} catch (IOException e) {
			return "Host IO Exception occurred while preparing message for Error '" + sErrorCode + "'";
		}
	}

	public AstroServerException(String errorID, String drillName, String param) {
		// Wraps the single parameter in a one-element array, so a null param becomes {null} rather
		// than a null array.
		this(errorID, drillName, new String[] { param });
	}

	public AstroServerException(String errorID, String drillName, String[] params) {
		this.errorID = errorID;
		this.params = params;
		this.drillName = drillName;
	}
	
	public String getDrillName() {
		return drillName;
	}
	
	public void setDrillName(String drillName) {
		this.drillName = drillName;
	}
	
	public String getErrorCode() {
		return errorID;
	}

	public String[] getParameters() {
		return params;
	}
	
	public void setParameters(String[] params) {
		this.params = params;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof AstroServerException))
			return false;
		AstroServerException otherEx = (AstroServerException)other;
		// Parameters are left out of the comparison, so exceptions with the same code and drill
		// name but different parameters are equal.
		return (Objects.equals(otherEx.drillName, drillName) && Objects.equals(otherEx.errorID, errorID));
	}
	
	@Override
	public int hashCode() {
		// The result is (31 + hash(drillName)) * 31 + hash(errorID). It covers the same two fields
		// as equals, so equal exceptions hash alike.
		int hash = 31;
		hash += Objects.hashCode(drillName);
		hash *= 31;
		hash += Objects.hashCode(errorID);
		return hash;
	}
}
