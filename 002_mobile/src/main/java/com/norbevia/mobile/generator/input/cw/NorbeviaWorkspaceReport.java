package com.norbevia.mobile.generator.input.cw;

import com.norbevia.mobile.configuration.IConfiguration;

public class NorbeviaWorkspaceReport
{
  public static final String DEFAULT_BASEDOC = "cwlaunch.html";
  
  public static final String CW_UID = "mobcw.uid";
  
  /**
   * Whether or not to use a Norbevia Workspace report.
   * @param platformId - the output platform
   * @param config - the IConfiguration
   * @return true if the output is configured for Norbevia Workspace reports, false otherwise.
   */
  public static boolean isConfiguredForCW( String platformId, IConfiguration config )
  {
    // Only the "IOS" platform qualifies; when the key is absent the setting defaults to true.
    return "IOS".equals( platformId ) 
        && config != null 
        && config.getBoolean( "Reports.ConnectedNorbeviaWorkspace", true );
  }
}
