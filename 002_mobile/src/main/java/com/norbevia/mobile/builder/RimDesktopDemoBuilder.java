package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.standardedition.FileHelper;
import com.norbevia.mobile.standardedition.ProcessHelper;
import com.norbevia.mobile.standardedition.TemplateHelper;

import java.io.File;
import java.io.IOException;

/**
 * RIM Demo builder for RIM Desktop.
 *
 */
public class RimDesktopDemoBuilder implements IDemoBuilder
{
  public static final String CODNAME = "norbevia_mobile_demo";
  public static final String CORE_CODNAME = "norbevia_mobile";
  public static final String SETTINGS_CODNAME = "norbevia_mobile_settings";

  private static final String QUOTE = "\"";
  private String version = "4.1";
  
  /**
   * Create a new RimDesktopDemoBuilder.
   * 
   * @param version The version number of the template COD files.
   */
  public RimDesktopDemoBuilder(String version)
  {
    this.version = version;
  }
  
  @Override
  public boolean needsIndexFile()
  {
    return true;
  }

  @Override
  public void buildDemo(DemoSettings demoSettings, String[] files, String tempDir, String outputDir) throws CMException
  {
    System.out.println("--- RIM Desktop ---");
    
    // Build the contents
    DemoJarHelper.buildJarContents(demoSettings, files, tempDir);

    // Copy additional database files used by all platforms
    FileHelper.copyFiles(demoSettings.outputDir + "_common",
                         tempDir + "contents/res/",
                         System.out);

    String jarPath = DemoJarHelper.createJarFile(tempDir);
    String codPath = compileCodFile(tempDir, jarPath, demoSettings);
    
    // Build the ALX file
    String alxPath = buildAlxFile("template.demo.alx", outputDir + CODNAME + ".alx");
    System.out.println("- " + alxPath);
    
    // Copy demo files to output directory
    FileHelper.copyFileToDir(codPath, outputDir, System.out);
    
    String workingDir = "";
    // Template CODs are taken from the current directory when present, otherwise from
    // BUILD_LOCATION.
    if (!FileHelper.fileExists("norbevia_mobile_" + "template_" + version + ".cod"))
    {
      workingDir = BUILD_LOCATION;
    }
    
    FileHelper.copyFileToFile(workingDir + CORE_CODNAME + "_" + "template_" + version + ".cod",
                              outputDir + CORE_CODNAME + ".cod",
                              System.out);
    FileHelper.copyFileToFile(workingDir + SETTINGS_CODNAME + "_" + "template_" + version + ".cod",
                              outputDir + SETTINGS_CODNAME + ".cod",
                              System.out);

  }
  
  /**
   * Compile the demo jar file to a .cod file using rapc.exe.
   *
   * @param tempDir The temporary directory to use.
   * @param jarPath The full path to the jarfile to compile.
   * @param demoSettings The demo build settings.
   *
   * @throws CMException Any compilation error.
   *
   * @return The full path to the compiled .cod file.
   */
  private String compileCodFile(String tempDir, String jarPath, DemoSettings demoSettings) throws CMException
  {
    String jadPath = tempDir + CODNAME + ".jad"; 

    // Copy jad settings file to tempdir
    FileHelper.copyFileToFile("demo_original.jad", jadPath, System.out);
    
    // Run rapc.exe
    String command = QUOTE + demoSettings.rapcExe + QUOTE + " import=" + QUOTE + demoSettings.netRimApi + QUOTE + " codename=" +
                     CODNAME + " jad=" + QUOTE + jadPath + QUOTE + " " + QUOTE + jarPath + QUOTE;
    
    int rc;
    
    try
    {
      // Runs in "." so the cod lands in the current directory; it is then moved into tempDir.
      rc = ProcessHelper.runProcess(command, ".");
    }
    catch (IOException ex)
    {
      throw new CMException(1000, "Failed to launch rapc.exe (command was '" + command + "').", ex);
    }
    
    if (rc != 0)
    {
      throw new CMException(1000, "rapc.exe returned error code " + rc + " (command was '" + command + "')");
    }
    
    // rapc writes the cod to the current directory, so it is looked for there.
    if (!FileHelper.fileExists(CODNAME + ".cod"))
    {
      throw new CMException(1000, "Failed to generate " + CODNAME + ".cod file (command was '" + command + "'.");
    }
    
    String codPath = tempDir + CODNAME + ".cod";
    
    FileHelper.copyFileToFile(CODNAME + ".cod", codPath, System.out);
    // Removes the working-directory copy so later runs do not find a stale cod.
    FileHelper.deleteFiles(CODNAME + ".cod");
    
    return codPath;
  }
  
  /**
   * Build the alx file.
   * 
   * @param templatePath The template file to use (template.demo.alx).
   * @param alxPath The path for the ALX file.
   * 
   * @pre templatePath and alxPath must not be null.
   * 
   * @return alxPath The location of the generated ALX file.
   * 
   * @throws CMException If the template is missing or the file could not be written.
   */
  private String buildAlxFile(String templatePath, String alxPath) throws CMException
  {
    try
    {
      File templateFile = new File(templatePath);
      
      if (!templateFile.exists())
      {
        throw new CMException(1000, "Unable to find template file: " + templatePath);
      }
            
      File alxFile = new File(alxPath);
      
      // create the file
      alxFile.createNewFile();
      
      // The local version shadows the field, so the ALX file always carries this fixed string, not
      // the template COD version.
      String version = "11.2.2.2.7";
         
      // CRLF line endings, one COD per line; this list ends up in the ALX file in place of
      // %FILES_LIST%.
      String[] fileList = {
          CORE_CODNAME + ".cod\r\n",
          SETTINGS_CODNAME + ".cod\r\n",
          CODNAME + ".cod\r\n"
          };   

      StringBuffer fileListString = new StringBuffer();
      
      for (int i=0; i<fileList.length; i++)
      {
        fileListString.append(fileList[i]);
      }
      
      TemplateHelper.substituteKeywords(templateFile, alxFile, 
                                        new String[] { "%VERSION%", "%FILES_LIST%" },
                                        new String[] { version, fileListString.toString() });

      return alxPath;
    }
    catch (IOException ex)
    {
      throw new CMException(1000, "Failed to generate *.alx file", ex);
    } 
  }  
}
