/*
 * Builds the Windows Mobile settings cab from a settings table. buildSettings checks that it runs
 * on Windows and that the cab tool files exist, then creates the temporary directories and writes
 * the settings as server.properties. It generates an .inf that installs that file, runs the
 * external cab builder on it and copies the resulting cab into configuration/mobile, returning its
 * path. Each step uses the previous step's output in tempDir/config, so the order is fixed.
 */
package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.StreamHelper;
import com.norbevia.mobile.standardedition.FileHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

public class WMSettingsBuilder extends SettingsBuilder {
    
    private static final String[] MANDATORY_FILES = new String[] {
    };
    
    /**
     * Checked under getC8Dir(); if any is absent, checkForMustDownloadFiles logs the download
     * warning before failing.
     */
    private static final String[] MUST_DOWNLOAD_FILES = new String[] {
        "bin/cabwiz.exe",
        "bin/cabwiz.ddf"
    };
    
    private static final String warning = "Please note that we use cabwiz tool to build setting files, which unfortunately\n" +
                                          "is not redistributable, you will have to download cabwiz.exe and cabwiz.ddf files \n" +
                                          "from microsoft website: http://msdn.microsoft.com/library and copy into the \n" +
                                          "current directory.";
    
    /**
     * Shared base name of the generated .inf and of the .cab the builder produces from it.
     */
    private static final String SettingName = "norbevia_mobile_setting";

    /**
     * Returns platform-specific label (name of platform this builder instance targets.)
     */
    @Override
    public final String getPlatform()
    {
        return "Windows Mobile";
    }  
    
    /**
     * Creates a norbevia_mobile_setting.cab file from the settings which were passed in.
     * @param settings The settings to write into server.properties.
     * @return The path to the generated file.
     */
    @Override
    public String buildSettings(Hashtable settings) throws Exception
    {
        this.log("\nConfiguring the Windows Mobile client...\n");
        
        // Fails before anything is written, because the builder is a Windows executable and the
        // command below uses backslash paths.
        if (!BuilderHelper.isWindows())
            throw new CMException(1000, 
                    "Windows Mobile files can only be built on Windows machines; please install the Administration Tools on a Windows machine.");
        // Runs before any directory is created, so a missing tool leaves nothing behind in
        // tempDir.
        checkForMustDownloadFiles(this.getC8Dir(), MUST_DOWNLOAD_FILES);
        
        // check for the files requested by the base settings builder
        BuilderHelper.checkForMandatoryFiles(this.getC8Dir(), MANDATORY_FILES);
         
        this.log("Creating temporary directories...");
        String tempDir = this.makeDirectories(); 
                                                                         
        // The properties use "=" as separator, unlike the ": " jad format of the Symbian builders.
        PrintStream out = new PrintStream(new FileOutputStream(tempDir + "/config/server.properties"));
        StreamHelper.saveAsProperties(settings, out, "=");
        out.close();

        
        this.log("Creating INF file ...");
        // Bare names, resolved against the config folder that createInf receives as workingDir.
        String[] files = new String[] {"server.properties"};
        this.createInf(tempDir + "/config/", files);
        
        this.log("Building cab file...");
        
        String cabPath = this.getC8Dir() + "/configuration/mobile/norbevia_mobile_settings.cab";
        // Remove any previously built cab file
        FileHelper.deleteFiles(cabPath);
        
        // Backslashes are used because this runs only on Windows. The /Dest path is quoted
        // without a trailing backslash.
        String cmd = "cabwiz \"" + tempDir + "\\config\\"+ SettingName +".inf\"" + " /Dest  " +
        "\"" + tempDir + "\\config\"";
        this.log("Running command: " + cmd);
        // Blocks until the builder exits; the /Dest argument makes it write the cab into
        // tempDir/config, which the copy below reads.
        WMSettingsBuilder.runCommand(cmd);
        
        FileHelper.copyFileToDir(tempDir+"/config/"+SettingName+".cab",getC8Dir()+"/configuration/mobile", null);
        
        String cab = this.getC8Dir() + "/configuration/mobile/" + SettingName + ".cab";
        this.log("\n\nSuccessfully built new Windows Mobile settings file:\n" + cab + "\n\n");
        
        return cab;        
    }
    
    /**
     * Starts the command, reads its standard output line by line to the end of the stream, then
     * waits for the process and returns the lines. Draining the output before waitFor keeps the
     * child from blocking on a full pipe. An interrupt during the wait is ignored, and the lines
     * read so far are returned.
     */
    private static String[] runCommand(String cmd) throws IOException 
    {
        ArrayList list = new ArrayList();
        Process proc = Runtime.getRuntime().exec(cmd);
        InputStream istr = proc.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(istr));
        String str;
        while((str = br.readLine()) != null) {
            list.add(str);
        }
        try {
            proc.waitFor();
        } catch(InterruptedException ie) {        
        } 
        br.close();
        return (String[])list.toArray(new String[0]);
    }
    
    /**
     * Writes <SettingName>.inf in workingDir with one numbered source disk, copy section and
     * destination per file, each disk pointing at workingDir and each file installing to
     * %InstallDir%. For {"server.properties"} the key lines are "Copyfiles=Files.Common1",
     * "1=,"Common1",,"<workingDir>"", ""server.properties"=1" and section [Files.Common1].
     */
    private void createInf(String workingDir, String[] files) 
    throws CMException
    {
        PrintWriter infWriter = null;
        try
        {
            infWriter = new PrintWriter(new FileWriter(workingDir +"/" + SettingName + ".inf"));
            infWriter.println("[Version]");
            infWriter.println("Signature=\"$Windows NT$\"");
            infWriter.println("Provider=\"IBM Corp.\"");
            infWriter.println("CESignature=\"$Windows CE$\"");
            infWriter.println("");
            infWriter.println("[CEStrings]");
            infWriter.println("AppName=\"IBM Norbevia Mobile Settings\"");
            infWriter.println("InstallDir=%CE1%\\IBM Norbevia Mobile");
            infWriter.println("");
            infWriter.println("[Strings]");
            infWriter.println("Manufacturer=\"IBM Corp.\"");
            infWriter.println("");
            infWriter.println("[DefaultInstall]");
            
            String copyFiles = "Copyfiles=";
            // Commas go only between names, so two files give
            // "Copyfiles=Files.Common1,Files.Common2" with no trailing comma, and an empty array
            // gives "Copyfiles=".
            for (int i = 0; i < files.length; i++) {
                copyFiles += "Files.Common" + (i + 1);
                if (i + 1 != files.length) {
                    copyFiles += ",";
                }
            }
            infWriter.println(copyFiles);
            
            infWriter.println("");
            infWriter.println("[SourceDisksNames]");
            
            for (int i = 0; i < files.length; i++) {
                infWriter.println(Integer.toString(i+1) + "=," + "\"Common" + Integer.toString(i+1) + "\"" + ",," + "\""+ workingDir + "\"");
            }
            
            infWriter.println("");
            infWriter.println("[SourceDisksFiles]");
            for (int i = 0; i < files.length; i++) {
                infWriter.println("\"" + files[i] + "\"=" + Integer.toString(i+1));
            }
            
            infWriter.println("");
            infWriter.println("[DestinationDirs]");
            for (int i = 0; i < files.length; i++) {
                infWriter.println("Files.Common" + Integer.toString(i+1) + "=0,\"%InstallDir%\"");
            }
            
            for (int i = 0; i < files.length; i++) {
                infWriter.println("");
                infWriter.println("[Files.Common" + Integer.toString(i+1) + "]");
                infWriter.println("\"" + files[i] + "\"," + "\"" + files[i] + "\"" + ",,0");
            }
   
        }
        catch (IOException ex)
        {
            // Only opening the file can raise IOException here, because PrintWriter records write
            // errors instead of throwing them.
            throw new CMException(1000, "failed to create Inf file", ex);
        }
        finally
        {
            // Closing flushes the buffered lines; the .inf is complete on disk only after this
            // runs.
            if (infWriter != null) infWriter.close();
        }
    }
    
    /**
     * Logs the check's message plus the download warning, then rethrows the same exception so
     * buildSettings stops.
     */
    private void checkForMustDownloadFiles(String c8Dir, String[] mustDownloadFiles) throws CMException 
    {
        try {
            BuilderHelper.checkForMandatoryFiles(c8Dir, mustDownloadFiles);
        }
        catch (CMException e) {
            log(e.getMessage());
            log(warning);
            throw e;
        }
    }
}
