/*
 * Lays out the demo jar tree under tempDir/contents (the loader class, the index and properties,
 * the database files and a manifest), then jars that tree. buildJarContents must run before
 * createJarFile, which packs the same contents directory. tempDir and inputDir are joined to names
 * by plain concatenation, so they need trailing separators.
 */
package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.standardedition.FileHelper;
import com.norbevia.mobile.standardedition.JarHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Manifest;

/**
 * Create a jar file for the RIM client.
 */
public class DemoJarHelper
{
  /**
   * Files larger than this are split into parts of about this many bytes; smaller ones are copied
   * whole.
   */
  public final static int CHUNK_SIZE = 100 * 1024;

  public static void buildJarContents(DemoSettings demoSettings, String[] files, String tempDir) throws CMException
  {
    try
    {
      // The contents go here
      String contentsDir = tempDir + "contents/";
      
      // The demo loader
      String classDir = contentsDir + "com/norbevia/mobile/rimclient/demo/";
      FileHelper.makeDir(classDir);
      // This path is relative to the current working directory, not to tempDir.
      FileHelper.copyFileToDir("../../prod/swt/DEMOLoader.class", classDir, System.out);
        
      // The index file, demo.prop and the DB files go here
      String resDir = contentsDir + "res/";
      FileHelper.makeDir(resDir);
       
      // The index file and properties go in the res directory.
      FileHelper.copyFileToDir(tempDir + "index.txt", resDir, System.out);
      FileHelper.copyFileToDir(tempDir + "demo.prop", resDir, System.out);

      // Copy the inbox files
      for (int i=0; i<files.length; i++)
      {
        File file = new File(demoSettings.inputDir + files[i]);
        
        if (file.length() > CHUNK_SIZE)
        {
          // Split into smaller files
          FileInputStream in = new FileInputStream(file);
          // Example: a 256000-byte file gives 256000/102400 = 2, plus 1, so three parts of 102400,
          // 102400 and 51200 bytes.
          int count = (int) (file.length() / CHUNK_SIZE) + 1;
          
          // Only .dbz files can be split, because part names reuse the text before ".dbz":
          // inbox.dbz becomes inbox-0.dbz, inbox-1.dbz and so on.
          int index = file.getName().indexOf(".dbz");
          
          if (index == -1)
          {
            throw new CMException(1000, "unsupported db file format.");
          }
          
          for (int j=0; j<count; j++)
          {
            FileOutputStream out = new FileOutputStream(resDir + "/" + files[i].substring(0, index) + "-" + j + ".dbz");
            byte[] buff = new byte[1024];
            
            int l;
            int read = 0;
            
            // One input stream feeds every part, so each part continues where the last stopped,
            // taking 1024-byte reads until it holds at least CHUNK_SIZE bytes.
            while ((l = in.read(buff)) > 0)
            {
              out.write(buff, 0, l);
              read += l;
              if (read >= CHUNK_SIZE) break;
            }
            
            out.close();
          }
          
          in.close();
        }
        else
        {
          // Copy as is
          FileHelper.copyFileToDir(demoSettings.inputDir + files[i], resDir, System.out);
        }
      }
      
      // Write out a new Manifest
      String metaInfDir = contentsDir + "META-INF/";
      FileHelper.makeDir(metaInfDir);
      
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
      manifest.getMainAttributes().putValue("MIDlet-Name", "Norbevia Mobile Demo" + " Inbox");
      manifest.getMainAttributes().putValue("MIDlet-Version", "11.2.2.2.7");
      manifest.getMainAttributes().putValue("MIDlet-Vendor", "Northwind Software");
      manifest.getMainAttributes().putValue("MicroEdition-Profile", "MIDP-2.0");
      manifest.getMainAttributes().putValue("MicroEdition-Configuration", "CLDC-1.1");
      
      FileOutputStream f = new FileOutputStream(metaInfDir + "MANIFEST.MF");
      manifest.write(f);
      f.close();
    }
    catch (IOException ex)
    {
      throw new CMException(1000, "Failed to build jar contents.", ex);
    }
  }
  
  public static String createJarFile(String tempDir) throws CMException
  {
    try
    {
      System.out.println("Creating jar...");
      
      // The jar goes in tempDir itself, beside the contents directory it is built from.
      String jarPath = tempDir + "norbevia_mobile_demo.jar";
      
      JarHelper jarHelper = new JarHelper(System.out);
      jarHelper.jarDirectory(jarPath, tempDir + "contents/");
      
      // Checked after jarring, so a jar that was not written still ends in a CMException.
      if (!FileHelper.fileExists(jarPath))
      {
        throw new CMException(1000, "The jar file '" + jarPath + "' was not created.");
      }
      
      return jarPath;
    }
    catch (IOException ex)
    {
      throw new CMException(1000, "Error while creating jar file.", ex);
    }
  }
}
