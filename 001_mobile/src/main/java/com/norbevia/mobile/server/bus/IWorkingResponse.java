/*
 * Exposes a URL and string-to-string form fields for a wait step and for a cancel step.
 */
package com.norbevia.mobile.server.bus;

import java.util.Hashtable;

public interface IWorkingResponse {

  public abstract Hashtable<String, String> getWaitFormFields();

  public abstract Hashtable<String, String> getCancelFormFields();

  public abstract String getWaitUrl();

  public abstract String getCancelUrl();

}
