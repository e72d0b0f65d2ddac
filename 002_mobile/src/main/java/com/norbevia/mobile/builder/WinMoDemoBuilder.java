/*
 * Builds the Windows Mobile demo cab. buildDemo first fills template.demo.inf from the current
 * directory with the database file list and the source folders, and writes <CABNAME>.inf into
 * tempDir. It then runs the cab builder in tempDir on that .inf and copies the resulting .CAB into
 * outputDir. tempDir is joined to file names without a separator, so it must end with one.
 */
package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.standardedition.FileHelper;
import com.norbevia.mobile.standardedition.ProcessHelper;
import com.norbevia.mobile.standardedition.TemplateHelper;

import java.io.File;
import java.io.IOException;

public class WinMoDemoBuilder implements IDemoBuilder
{
    /**
     * Base name of both the generated .inf and the .CAB the builder is expected to write.
     */
    public static final String CABNAME = "norbevia_mobile_demo";
    private static final String QUOTE = "\"";
    private static final String COGMOB = "cogmob.exe";
    private static final String DEMO_PROP = "demo.prop";
    
    // This builder does not need an index file.
    public boolean needsIndexFile()
    {
        return false;
    }
    
    public void buildDemo(DemoSettings demoSettings, String[] files, String tempDir, String outputDir) throws CMException
    {
        System.out.println("--- Windows Mobile ---");
        String infPath = buildInfFile(demoSettings, files, tempDir);
        String cabPath = buildCabFile(tempDir, infPath);
        System.out.println("Copying output...");
        FileHelper.copyFileToDir(cabPath, outputDir, System.out);
    }
    
    private String buildCabFile(String tempDir, String infPath) throws CMException
    {
        try
        {
            // Copies the builder and its .ddf from the current directory into tempDir, where the
            // process is started.
            FileHelper.copyFileToDir("cabwiz.exe", tempDir, System.out);
            FileHelper.copyFileToDir("cabwiz.ddf", tempDir, System.out);
            String winmoExe = WinMoDemoBuilder.COGMOB;
            // When cogmob.exe is missing from the current directory it is copied there from
            // ../_inst/tools, so either way the .inf finds it in one place.
            if(!FileHelper.fileExists(winmoExe))
            {
                winmoExe = "../_inst/tools/"+WinMoDemoBuilder.COGMOB;
                FileHelper.copyFileToDir(winmoExe, ".", System.out);
            }
            
            String command = "cabwiz.exe \"" + infPath + "\"";
            int rc;
            try
            {
                rc = ProcessHelper.runProcess(command, tempDir);
            }
            catch(IOException ex)
            {
                throw new CMException(1000, "Failed to launch cabwiz.exe.", ex);
            }
            // A nonzero exit code counts as failure; a zero code still requires the .CAB file to
            // exist.
            if(rc != 0)
            {
                throw new CMException(1000, "cabwiz.exe returned error code "+rc);
            }
            String cabPath = tempDir + CABNAME + ".CAB";
            if(!FileHelper.fileExists(cabPath))
            {
                throw new CMException(1000, "Failed to generate *.cab file: " + cabPath);
            }
            return cabPath;
        }
        catch(Exception ex)
        {
            // Every failure, including the CMExceptions thrown above, is wrapped again with this
            // message, with the original kept as cause.
            throw(new CMException(1000, "Unable to build *.cab file.", ex));
        }
    }
    
    /**
     * Fills five template keywords: the source folders for the databases, cogmob.exe and
     * demo.prop, plus the disk and file lists. Disk 1 holds the databases, disk 2 cogmob.exe and
     * disk 3 demo.prop. For files {"a.db"}, %DISKS_LIST% becomes
     * "a.db=1\ncogmob.exe=2\ndemo.prop=3\n" and %FILES_LIST% gets lines such as "\"a.db\", a.db".
     * Returns the canonical path of the written .inf.
     */
    private String buildInfFile(DemoSettings demoSettings, String[] files, String tempDir) throws CMException
    {
        File in = null;
        File out = null;
        System.out.println("building *.inf file...");
        try
        {
            // Create replacement keywords
            StringBuffer disksList = new StringBuffer();
            StringBuffer filesList = new StringBuffer();
            for(int i = 0; i < files.length; i++)
            {
                String dbFile = files[i];
                disksList.append(dbFile+"=1\n");
                filesList.append(QUOTE+dbFile+QUOTE+", "+dbFile+"\n");
            }
            disksList.append(WinMoDemoBuilder.COGMOB+"=2\n");
            filesList.append(QUOTE+WinMoDemoBuilder.COGMOB+QUOTE+", "+WinMoDemoBuilder.COGMOB+"\n");
            disksList.append(WinMoDemoBuilder.DEMO_PROP+"=3\n");
            filesList.append(QUOTE+WinMoDemoBuilder.DEMO_PROP+QUOTE+", "+WinMoDemoBuilder.DEMO_PROP+"\n");
            {
                File commonTempDir = new File(demoSettings.outputDir + "/_common");
                File fileInputDir = new File(demoSettings.inputDir);
                String absInputDir = fileInputDir.getAbsolutePath();
                String propDir = new File(tempDir).getAbsolutePath();
                String logoPath = commonTempDir.getAbsolutePath();
            
                // Open files
                in = new File("template.demo.inf");
                if (!in.exists() || !in.canRead())
                {
                    throw new CMException(1000, "file 'template.demo.inf' not found");
                }
                out = new File(tempDir + CABNAME + ".inf");
                String workingDir = BuilderHelper.getCurrentDir();
                // createNewFile returns false when the file already exists, so an .inf left over
                // in tempDir stops the build here.
                if (!out.createNewFile() || !out.canWrite())
                {
                    throw new CMException(1000, "unable to create file '" + CABNAME + ".inf'");
                }
                // Run TemplateHelper
                TemplateHelper.substituteKeywords(in, out,
                        new String[]{"%DB_INPUT_DIR%", "%COGMOB_INPUT_DIR%", "%PROP_INPUT_DIR%", "%DISKS_LIST%", "%FILES_LIST%"},
                        new String[]{absInputDir, workingDir, propDir, disksList.toString(), filesList.toString()}
                );
            
                return out.getCanonicalPath();
            }
        }
        catch (IOException ex)
        {
            throw(new CMException(1000, "unable to generate inf file: " + CABNAME + ".inf"));
        }
    }
    
}
