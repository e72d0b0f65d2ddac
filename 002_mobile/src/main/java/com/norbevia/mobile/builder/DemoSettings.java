/*
 * Plain settings holder for demo builds; inputDir is joined directly to file names, so it needs a
 * trailing separator.
 */
package com.norbevia.mobile.builder;

import com.norbevia.mobile.vm.VMOptions;

/**
 * Settings for building demo files.
 */
public class DemoSettings
{
  public String inputDir;
  public String outputDir;
  public String demoInboxName;
  public String rapcExe;
  public String netRimApi;
  
  public VMOptions options;
}
