/*
 * Assembles a RIM over-the-air demo install in the output directory. The core and demo .cod files
 * are taken from a sibling rim_desktop_<version> directory and unpacked, and a settings .cod is
 * copied from a template named after the version. A .jad descriptor is then written from a
 * template, with one URL/size pair added for each demo .cod. buildDemo sets the order: findCodPath
 * locates each source, unzipCodFile extracts or copies it, and buildJadFile runs last because it
 * reads the sizes of the extracted files.
 */
package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.standardedition.FileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RimOtaDemoBuilder implements IDemoBuilder
{
    /**
     * Picks both the template file names and the rim_desktop_<version> source directory; the only
     * constructor always replaces this default.
     */
    String version = "4.1";
    
    public RimOtaDemoBuilder(String version) {
        super();
        
        this.version = version;
    }
    
    public boolean needsIndexFile()
    {
        return false;
    }

    public void buildDemo(
            DemoSettings demoSettings,
            String[] files, 
            String tempDir,
            String outputDir)
        throws CMException
    {
		System.out.println("--- RIM OTA ---");
        
        // The core .cod is only extracted into outputDir; its returned entry names are not used,
        // so only the demo .cod entries are listed in the JAD.
        String corePath = findCodPath(outputDir, "norbevia_mobile");
        unzipCodFile(corePath, outputDir);

        String workingDir = "";
        // Templates are first looked up relative to the working directory; if the template .cod is
        // absent there, the settings and .jad template paths are both prefixed with
        // ../_inst/tools/.
        if (!FileHelper.fileExists("norbevia_mobile_template_" + version + ".cod"))
        {
            workingDir = "../_inst/tools/";
        }
        FileHelper.copyFileToFile(workingDir + "norbevia_mobile_settings_template_" + version + ".cod", outputDir + "norbevia_mobile_settings" + ".cod", System.out);
        
        String codPath = findCodPath(outputDir, "norbevia_mobile_demo");
        // outputDir is joined to file names without a separator here and in the helpers, so it
        // must already end with one.
        String[] codFiles = unzipCodFile(codPath, outputDir);
        
        String jadFile = buildJadFile(
                workingDir + "norbevia_mobile_template_" + version + ".jad",
                codFiles,
                outputDir);
        
        System.out.println("- " + jadFile);
    }
    
    private String buildJadFile(
            String templatePath,
            String[] codFiles, 
            String outputDir)
		throws CMException
    {
        // Counts the numbered RIM-COD-URL- lines already in the template so that the appended
        // entries continue the numbering.
        int index = 0;
		try
		{
			// Open files
			File templateFile = new File(templatePath);
            
			if (!templateFile.exists())
			{
				throw new CMException(1000, "Unable to find template file: " + templatePath);
			}
			
			File jadFile = new File(outputDir + "norbevia_mobile_demo" + ".jad");
			
			// createNewFile leaves an existing file alone; the FileWriter below truncates it.
			jadFile.createNewFile();

            ArrayList lines = new ArrayList();
			
			// open and read template
			String line; 
			BufferedReader in = new BufferedReader(new FileReader(templatePath)); 
			while ((line = in.readLine()) != null) 
			{
			    if (line.startsWith("RIM-COD-URL-"))
                {
                    index++;
                }	
			    // Only the MIDlet-Name line is replaced; every other template line is copied
			    // unchanged.
			    if(line.startsWith("MIDlet-Name:"))
                {
                    lines.add("MIDlet-Name:Norbevia Mobile with Demo Inbox");
                }
			    else
                {    
                    lines.add(line);
                }
			}
            
		    // The unsuffixed first RIM-COD-URL line does not match the prefix, so one is added for
		    // it: a template with RIM-COD-URL, RIM-COD-URL-1 and RIM-COD-URL-2 gives index 3, and
		    // the appended entries become -3, -4 and so on.
		    index++;
			
            // now close it
		    in.close();
		    
		    // and begin writing the jad
		    BufferedWriter out = new BufferedWriter(new FileWriter(jadFile));
		    for(int i = 0; i < lines.size(); i++)
			{
				out.write(lines.get(i).toString());
        		out.newLine();
			}
            
            for(int i = 0; i < codFiles.length; i++)
            {    
                File codFile = new File(outputDir + codFiles[i]);
                
                // Each listed entry must already exist in outputDir, since its byte length is
                // written as the RIM-COD-Size value.
                if (!codFile.exists())
                {
                    throw new CMException(1000, "Missing *.cod file: " + codFiles[i]);
                }
                
                String id = Integer.toString(index + i);
                out.write("RIM-COD-URL-" + id + ": " + codFiles[i]);
                // The appended pairs end with an explicit CRLF, while the copied template lines
                // use the platform separator from newLine.
                out.write("\r\n");
                out.write("RIM-COD-Size-" + id + ": " + codFile.length());
                out.write("\r\n");
            }
            
		    out.close();
		    
		    return jadFile.getCanonicalPath();
		}
		catch (FileNotFoundException e1)
		{
			throw new CMException(1000, e1.toString());
		}
		catch (IOException e2)
		{
			throw new CMException(1000, e2.toString());
		}
    }

    private String findCodPath(String outputDir, String codName) throws CMException
    {   
        // The source sits beside outputDir: for outputDir out/ and version 4.1 this gives
        // out/../rim_desktop_4.1/norbevia_mobile.cod.
        String codPath = outputDir + "../rim_desktop_" + version + "/" + codName + ".cod";
        File codFile = new File(codPath);
        if (!codFile.exists())
        {
            throw new CMException(
                    1000,
                    "*.cod file not found!  Expected to see it here: " + codPath);
        }
        // If canonicalisation fails, the unnormalised path, which was just shown to exist, is
        // returned instead.
        try
        {
            codPath = codFile.getCanonicalPath();
        }
        catch (IOException e)
        {
            // ignore
        } 
        return codPath;
    }

    private String [] unzipCodFile(String codPath, String outputDir) throws CMException
    {
        ZipFile zf;
        
        try
        {
            // A .cod that opens as a ZIP archive holds several .cod files to extract; one that
            // cannot be opened as a ZIP is treated as a single .cod.
            zf = new ZipFile(codPath);
        }
        catch (IOException e)
        {
            // The plain file is copied under its own name, but the returned list is always the
            // fixed demo name, whichever codName was located.
            FileHelper.copyFileToDir(codPath, outputDir, System.out);
            return new String[] {
                    "norbevia_mobile_demo.cod"
                };
        }
              
        // extract all zip files
        Vector codFileNames = new Vector();
        Enumeration entries = zf.entries();
        while(entries.hasMoreElements()) 
        {
            ZipEntry zipEntry = (ZipEntry)entries.nextElement();
            String zipEntryName = zipEntry.getName();

            // Names ending in / are directory entries; they are skipped and not returned.
            if (!zipEntryName.endsWith("/"))
            {
                System.out.println("- " + zipEntryName);

                OutputStream out = null;
                InputStream in = null;
                try
                {
                    final File entryFile = new File(outputDir + zipEntryName);
                    // Rejects any entry whose canonical path leaves outputDir, for example
                    // ../x.cod, before anything is written.
                    if (!isInsideDir(outputDir, entryFile))
                    {
                        throw new CMException(1000, "invalid *.cod entry name: " + zipEntryName);
                    }
                    out = new FileOutputStream(entryFile);
                    in = zf.getInputStream(zipEntry);
                    byte[] buf = new byte[1024];
                    int len;
                    while((len = in.read(buf)) > 0) 
                    {
                        out.write(buf, 0, len);
                    }
                }
                catch (IOException ex)
                {
                    throw new CMException(1000, "failed to copy *.cod file: " + zipEntryName, ex);
                }
                finally
                {
                    // The closes are nested so that a failure closing the output stream still lets
                    // the input stream close.
                    try
                    {
                        if (out != null)
                        {
                            out.close();
                        }
                    }
                    catch(IOException e)
                    {
                        // ignore
                    }
                    finally
                    {
                        try
                        {
                            if (in != null)
                            {
                                in.close();
                            }
                        }
                        catch(IOException e)
                        {
                           // ignore
                        }
                    }
                }
                
                // A name is recorded only after its bytes were copied without error, in the
                // archive's entry order.
                codFileNames.addElement(zipEntryName);
            }
        }
        return (String[])codFileNames.toArray(new String[0]);
    }

    private static boolean isInsideDir(String dir, File file) throws IOException
    {
        // An empty dir stands for the current directory; the trailing separator stops a sibling
        // such as /out2 from passing as inside /out.
        String base = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
