/*
 * Names the session cookie and the short property keys kept in it. Alongside the keys sit value
 * strings: the SYNC_METHOD_ codes and the PLATFORM_ names.
 */
package com.norbevia.mobile.common;

public interface CMSessionCookie
{

  public static final String COOKIE_NAME            = "mob_session";
  public static final String USER_NAME              = "un";
  public static final String DISPLAY_NAME           = "dn";
  public static final String USER_ID                = "uid";
  public static final String BIDI_ENABLED           = "be";
  public static final String TEXT_DIRECTION         = "td";
  public static final String EFFECTIVE_SYNC_METHOD  = "esm";
  public static final String AVAILABLE_SERVICE_MONIKERS = "asm";
  /**
   * The SYNC_METHOD_ constants are values, not keys, and LOCATION sits among them with the value
   * "L".
   */
  public static final String SYNC_METHOD_NONE       = "N";
  public static final String SYNC_METHOD_S2         = "2";
  public static final String LOCATION               = "L";
  public static final String SYNC_METHOD_MANUAL_S2  = "M2";
  public static final String PLATFORM               = "p";
  public static final String DEVICEID               = "di";
  
  /**
   * Platform value strings; "IOS" and "WEBAPP" also appear in
   * CMServerSettings.DEFAULT_FIDELITY_PLATFORMS.
   */
  public static final String PLATFORM_RIM           = "RIM";
  public static final String PLATFORM_SWT           = "SWT";
  public static final String PLATFORM_IOS           = "IOS";
  public static final String PLATFORM_WEBAPP        = "WEBAPP";
  /**
   * PUSHID and DASHBOARD_ID are keys again, after the platform values.
   */
  public static final String PUSHID                 = "pi";
  public static final String DASHBOARD_ID           = "dsh";
}
