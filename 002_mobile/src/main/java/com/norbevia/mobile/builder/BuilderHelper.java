package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;

import java.io.File;
import java.io.IOException;

/**
 * Helper class for the client builder.
 *
 */
public class BuilderHelper
{
  /**
   * Check if this host is windows.
   * 
   * @return true for windows.
   */
  public static boolean isWindows()
  {
    // Infers Windows from the path separator alone.
    return (File.separatorChar == '\\');
  }  
  
  /**
   * Check to make sure the mandatory files are present.
   * 
   * @param c8Dir The configuration directory.
   * @param mandatoryFiles Array of mandatory files.
   * 
   * @throws CMException If the files could not be found.
   */
  public static void checkForMandatoryFiles(String c8Dir, String[] mandatoryFiles) throws CMException
  {
    for (int i=0; i<mandatoryFiles.length; i++)
    {
      // Paths are joined with '/' regardless of platform, which Java's File also accepts on
      // Windows.
      File f = new File(c8Dir + '/' + mandatoryFiles[i]);
      
      if (!f.exists())
      {
        String error;
        
        // Any missing file whose name contains "cabwiz" gets the install-utility message; all
        // others get the reinstall message.
        if (mandatoryFiles[i].indexOf("cabwiz") > -1)
        {
          error = CMStringHelper.formatString("The file {1} could not be found; please download and install this utility from Microsoft.",
                                              c8Dir + '/' + mandatoryFiles[i]);
        }
        else
        {
          error = CMStringHelper.formatString("The file {1} could not be found; please re-install the Administration Tools", 
                                              c8Dir + '/' + mandatoryFiles[i]);
        }
        
        throw new CMException(1000, error);
      }
    }
  }
  
  /**
   * Default c8Dir to ../ (i.e. prod).
   *
   * @return The default configuration directory.
   */
  public static String guessC8Dir()
  {
    File c8Dir = new File("..");
    
    String rc;
    
    try
    {
      rc = c8Dir.getCanonicalPath();
    }
    catch (IOException ex)
    {
      // If the canonical path cannot be resolved, the relative ".." is returned unresolved.
      rc = "..";
    }
    
    // Backslashes become '/' so callers can append '/'-joined paths on any platform.
    rc = rc.replace('\\', '/');
    
    return rc;
  }
  
  /**
   * @return The current working dir.
   */
  public static String getCurrentDir()
  {
    File f = new File(".");
    
    String rc;
    
    try
    {
      rc = f.getCanonicalPath();
    }
    catch (IOException ex)
    {
      rc = '.' + "";
    }
    
    rc = rc.replace('\\', '/');
    
    return rc;
  }
}
