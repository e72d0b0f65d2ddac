package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.StreamHelper;
import com.norbevia.mobile.standardedition.FileHelper;
import com.norbevia.mobile.standardedition.JarHelper;
import com.norbevia.mobile.standardedition.ProcessHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Settings builder for BlackBerry devices.
 */
public class RIMSettingsBuilder extends SettingsBuilder
{
  private static final String COD_NAME = "norbevia_mobile_settings";
  private static final String[] MANDATORY_FILES = { "bin/rapc.exe", "bin/rapc.jar" };
  
  /**
   * %VERSION% and %VENDOR% are filled in by createManifest.
   */
  private static final String[] MANIFEST = {
      "MIDlet-Name: Norbevia Mobile Settings",
      "MIDlet-Version: " + "%VERSION%",
      "MIDlet-Vendor: " + "%VENDOR%",
      "MicroEdition-Profile: MIDP-2.0",
      "MicroEdition-Configuration: CLDC-1.1"};

  /**
   * %JARSIZE% is filled from the jar length when the jad is written, so the jar must exist first.
   */
  private static final String[] JAD_PROPERTIES = {
      "MIDlet-Name: Norbevia Mobile Settings",
      "MIDlet-Version: " + "%VERSION%",
      "MIDlet-Vendor: " + "%VENDOR%",
      "MicroEdition-Profile: MIDP-2.0",
      "MicroEdition-Configuration: CLDC-1.1",
      "RIM-MIDlet-Flags-1: 0",
      "RIM-COD-Module-Dependencies: " + RimDesktopDemoBuilder.CORE_CODNAME,
      "MIDlet-Jar-URL: " + COD_NAME + ".jar",
      "MIDlet-Jar-Size: %JARSIZE%"};

  @Override
  public final String getPlatform()
  {
    return "BlackBerry";
  }
  
  /**
   * Build the norbevia_mobile_settings.cod file.
   * 
   * @param settings The new client settings.
   * 
   * @return The full path to the new settings file.
   * 
   * @throws Exception on any error.
   */
  public String buildSettings(Hashtable settings) throws Exception
  {
    // Windows-only
    log("\n\nConfiguring the BlackBerry client...\n");
    
    // rapc.exe is a Windows executable, so elsewhere the build goes on only where bin/rapc.exe can
    // be run (a launcher script standing in for it).
    if (!BuilderHelper.isWindows() && !new File(getC8Dir() + "/bin/rapc.exe").canExecute())
    {
      throw new CMException(1000, "BlackBerry files can only be built on Windows machines; please install the Administration Tools on a Windows machine.");
    }

    // Check for mandatory files
    BuilderHelper.checkForMandatoryFiles(getC8Dir(), MANDATORY_FILES);

    // Create temporary directories
    log("Creating temporary directories...");
    String tempDir = makeDirectories();
    
    // Create the properties file
    PrintStream out = new PrintStream(new FileOutputStream(tempDir + "/config/server.properties"));
    // The server settings end up in config/server.properties inside the jar.
    StreamHelper.saveAsProperties(settings, out, "=");
    out.close();
    
    // Build the manifest
    createManifest(tempDir);

    // Create the jarfile in the common configuration dir
    String jarPath = getC8Dir() + "/configuration/mobile/" + COD_NAME + ".jar";
    
    log("Building " + jarPath);
    
    // Remove any existing jar first
    FileHelper.deleteFiles(jarPath);
        
    JarHelper jarHelper = new JarHelper(System.err);
    jarHelper.jarDirectory(jarPath, tempDir);

    // Create a jad file at the same time
    log("Building " + getC8Dir() + "/configuration/mobile/" + COD_NAME + ".jad");
    // Written after the jar so its size is the real jar length.
    createJadFile(getC8Dir() + "/configuration/mobile/");
    
    // Compile jarfile to cod
    log("Compiling settings file...");
    String codPath = compileJar(jarPath, tempDir, COD_NAME);
    log("Successfully compiled settings to: " + codPath);

    // Cleanup    
    FileHelper.deleteFiles(jarPath);
    
    // Move COD file to common configuration directory
    log("Copying " + codPath + " to the configuration directory...");
    FileHelper.copyFileToDir(codPath, getC8Dir() + "/configuration/mobile", null);
    log("Successfully copied " + codPath + " to: " + getC8Dir() + "/configuration/mobile");
    
    // The returned path is the copy in the configuration directory, not the one in the temp dir.
    codPath = getC8Dir() + "/configuration/mobile/" + COD_NAME + ".cod";

    log("\n\nSuccessfully built new BlackBerry settings file:\n" + codPath + "\n\n");
    
    return codPath;
  }

  /**
   * Build the manifest. 
   * 
   * @param workingDir The working directory.
   * 
   * @throws CMException If the manifest could not be written.
   */
  private void createManifest(String workingDir) throws CMException
  {
    PrintWriter manifestWriter = null;
    
    File manifestDir = new File(workingDir + "/META-INF");
    // mkdir is not checked; if it fails, the FileWriter below throws and that is reported as a
    // CMException.
    if (!manifestDir.exists()) manifestDir.mkdir();
    
    try
    {      
      manifestWriter = new PrintWriter(new FileWriter(workingDir + "/META-INF/MANIFEST.MF"));
      
      for (int i=0; i<MANIFEST.length; i++)
      {
        String line = MANIFEST[i];
        line = line.replaceAll("%VENDOR%", "Contoso Ltd.");
        line = line.replaceAll("%VERSION%", "11.2.2.2.7");
        manifestWriter.println(line);
      }
    }
    catch (IOException ex)
    {
      throw new CMException(1000, "failed to create manifest file", ex);
    }
    finally
    {
      if (manifestWriter != null)
      {
        manifestWriter.close();
      }
    }
  }
  
  private void createJadFile(String workingDir) throws CMException
  {
    PrintWriter jadWriter = null;
    
    try
    {
      File jar = new File(workingDir + "/" + COD_NAME + ".jar");
      long jarSize = jar.length();
      
      jadWriter = new PrintWriter(new FileWriter(workingDir + "/" + COD_NAME + ".jad"));
      
      for (int i=0; i<JAD_PROPERTIES.length; i++)
      {
        String line = JAD_PROPERTIES[i];
        line = line.replaceAll("%VENDOR%", "Contoso Ltd.");
        line = line.replaceAll("%VERSION%", "11.2.2.2.7");
        line = line.replaceAll("%JARSIZE%", Long.toString(jarSize));
        jadWriter.println(line);
      }
    }
    catch (IOException ex)
    {
      throw new CMException(1000, "failed to create manifest file", ex);
    }
    finally
    {
      if (jadWriter != null)
      {
        jadWriter.close();
      }
    }
  }
  
  /**
   * Compile the Jar file to a COD file using rapc.exe.
   * 
   * @param jarPath The Jar file.
   * @param workingDir The working directory.
   * @param codName The COD file name to give the application.
   * 
   * @return Full path to the new COD file.
   *  
   * @pre jarPath, workingDir and codName must not be null. 
   * 
   * @throws CMException If rapc.exe fails or the COD file is not created.
   */
  private String compileJar(String jarPath, String workingDir, String codName) throws CMException
  {    
    // Get the location of rapc.exe; no path is quoted, as the command array hands each argument
    // over whole
    String rapcPath = getC8Dir() + "/bin/rapc.exe";
    String netRimPath = getC8Dir() + "/bin/net_rim_api.jar";
    
    // the jad sits beside the jar
    String jadPath = jarPath.replaceAll("\\.jar$", ".jad");

    // Run rapc.exe
    String[] command = { rapcPath,
                         "-quiet",
                         "import=" + netRimPath,
                         "jad=" + jadPath,
                         "codename=" + codName,
                         jarPath };

    int rc;
    
    try
    {
      // The working directory is where rapc writes the cod, which is checked for next.
      rc = ProcessHelper.runProcess(command, workingDir);
    }
    catch (IOException ex)
    {
      throw new CMException(1000, "failed to launch rapc.exe; please re-install the Administration Tools", ex);
    }
    
    // A nonzero exit code is treated as failure even if a cod file was written.
    if (rc != 0)
    {
      throw new CMException(1000, "rapc returned error code " + rc);
    }    

    String codPath = workingDir + "/" + codName + ".cod";
    File codFile = new File(codPath);
    
    // Make sure the cod file got created
    if (!codFile.exists())
    {
      throw new CMException(1000, "failed to find file: " + codPath);
    }
    
    return codPath;
  }
}
