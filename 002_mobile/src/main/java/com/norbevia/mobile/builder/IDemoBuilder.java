package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;

/**
 * Common interface for the demo builders.
 *
 */
public interface IDemoBuilder
{
  /**
   * Relative to the working directory; used as a fallback location for template COD files.
   */
  public static final String BUILD_LOCATION = "../_inst/tools/";
  
  /**
   * Does a platform need the index file to be written?
   * 
   * @return true or false.
   */
  public boolean needsIndexFile();
  
  /**
   * Build a platform-specific demo file.
   *
   * @param demoSettings The demo build settings.
   * @param files The files to add (relative to the input dir).
   * @param tempDir The temporary directory for generating this file.
   * @param outputDir The destination directory for the output file.
   *
   * @throws CMException If the output file could not be built.
   */
  public void buildDemo(DemoSettings demoSettings, String[] files, String tempDir, String outputDir) throws CMException;
}
