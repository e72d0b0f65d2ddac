/*
 * Packages demo data into the Symbian client by rebuilding the MIDlet jar and rewriting its jad.
 * buildDemo collects three kinds of input: the database files, the PNG images from the shared
 * _common output folder, and demo.prop. insertDemoInJar then reads the jad with slurpJad and
 * copies every jar entry through merge. It appends the demo files under res/demo/ with an index
 * and writes a new jar, plus a jad whose size and URL attributes describe that jar.
 * insertDemoInJad instead appends the demo files as Base64 attributes to a copy of the jad and
 * copies the jar unchanged.
 */
package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.StreamHelper;
import com.norbevia.mobile.standardedition.FileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class SymbianDemoBuilder implements IDemoBuilder {
    
    // MIDlet-1: Mobile, norbevia_mobile.png, com.norbevia.mobile.client.NorbeviaMobileMIDlet
    private static final Pattern pattern = Pattern.compile("^(.*?): (.*)$");

    /**
     * Reads jad attributes into a table keyed by attribute name, and a repeated key keeps its last
     * value. With stripCerts set, reading ends at the first key that contains "Certificate". The
     * reader is closed in finally even when reading fails.
     */
    public static Hashtable slurpJad(File f, boolean stripCerts) throws IOException {
        Hashtable result = new Hashtable();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(f));
            String line = "";
            while ((line = reader.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                // groupCount is fixed at 2 by the pattern, so the match result alone decides
                // whether the line is kept.
                if (m.lookingAt() && m.groupCount() == 2) {
                    String key = m.group(1);
                    if (stripCerts && key.indexOf("Certificate") > -1) {
                        // Stop at the first certificate entry; it and everything after it is dropped.
                        return result;
                    }
                    result.put(key, m.group(2));
                }
            }

        } finally {
            if (reader != null)
                reader.close();
        }

        return result;
    
    }
    
    /**
     * The jad whose MIDlet-Jar-URL names the jar that buildDemo rebuilds.
     */
    private File jad = null;
    
	public SymbianDemoBuilder(File jad) {
		this.jad = jad;
	}
    
	public void buildDemo(DemoSettings demoSettings,
			String[] dbfiles, String tempDir, String outputDir)
			throws CMException {
	
        try {
            	
            File commonTempDir = new File(demoSettings.outputDir + "/_common");
            File[] imageFiles = commonTempDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.endsWith(".png")) {return true;} else {return false;}
				}});
            
            
            // Database files come first, then images, then demo.prop in the last slot; with 2
            // database files and 3 images the array has 6 slots, images at 2..4 and demo.prop at
            // 5.
            File[] demoFiles = new File[imageFiles.length + dbfiles.length + 1];
            
            for (int i = 0; i < dbfiles.length; i++) {
            	demoFiles[i] = new File(new File(demoSettings.inputDir), dbfiles[i]);
            }
                        
            for (int i = 0; i < imageFiles.length; i++) {
            	demoFiles[dbfiles.length + i] = imageFiles[i];
            }
           
            demoFiles[demoFiles.length-1] = new File(new File(tempDir), "demo.prop");

            // The canonical form gives the jad an absolute path, so getParentFile in
            // insertDemoInJar finds the folder that MIDlet-Jar-URL is resolved against, even when
            // the jad was given as a bare file name.
            insertDemoInJar(jad.getCanonicalFile(), demoFiles, new File(outputDir));
        } catch (Exception e) {
            // Any failure, including I/O while reading or writing the jar, reaches the caller as
            // CMException 2000.
            throw new CMException(2000, e);
        }

        
	}

	/**
	 * True because the jar route writes res/demo/index.txt listing the demo files.
	 */
	public boolean needsIndexFile() {
		return true;
	}
	
    
    /**
     * The jad copy keeps its original name in destDir and gets the demo attributes appended after
     * its original bytes; the jar is copied byte for byte under its own name, so its size
     * attribute still matches.
     */
    public static void insertDemoInJad(File jad, String[] demoDir, File destDir ) throws Exception {
    	
    	Hashtable jadContents = slurpJad(jad, false);
    	File jar = new File(jad.getParentFile().getAbsolutePath() + File.separator + jadContents.get("MIDlet-Jar-URL"));
    	
    	// Copy the original jad into the destination
    	FileOutputStream fout = new FileOutputStream(new File(destDir, jad.getName())); 
        fout.write(FileHelper.slurp(jad));
    	        	
    	// Add demo files to jad
    	addDemoFiles(fout, demoDir);
    	
    	fout.flush();
    	fout.close();
    	
    	// Copy the original jar into the destination without adding the demofiles to it.
    	fout = new FileOutputStream(new File(destDir, jar.getName())); 
    	fout.write(FileHelper.slurp(jar));
    	
    	fout.flush();
    	fout.close();

    }
    
    
    public static void insertDemoInJar(File jad, File[] f, File destDir) throws Exception {
    	
    	// Certificate entries and everything after them are dropped, and the new jad is written
    	// back from this table.
    	Hashtable jadContents = slurpJad(jad, true);
    	File jar = new File(jad.getParentFile().getAbsolutePath() + File.separator + jadContents.get("MIDlet-Jar-URL"));
     
        // The jar is built in memory so its exact byte count is known before the jad is written
        // with MIDlet-Jar-Size.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        JarFile jarF = new JarFile(jar);
        // Passing the manifest here makes the stream write it as the first entry, which is why
        // merge skips META-INF/MANIFEST.MF; a second copy would be a duplicate entry.
        JarOutputStream out = new JarOutputStream(baos, jarF.getManifest());
        
        // Original entries go in before the demo files, so a demo file whose res/demo/ name
        // already exists in the jar is rejected as a duplicate inside addDemoFiles.
        merge(jarF, out);
        addDemoFiles(out, f);
    	out.flush();
        out.close();
        
        byte[] jarContents = baos.toByteArray();
        FileOutputStream jarOut = new FileOutputStream(new File(destDir, "norbevia_mobile_demo.jar")); 
        
        jarOut.write(jarContents);
        jarOut.flush();
        jarOut.close();
        
        // A 250000-byte jar gives "MIDlet-Jar-Size: 250000"; the URL now names the new jar,
        // written to the same folder as the new jad.
        jadContents.put("MIDlet-Jar-Size", "" + jarContents.length);
        jadContents.put("MIDlet-Jar-URL", "norbevia_mobile_demo.jar");
        
        FileOutputStream jadOut = new FileOutputStream(new File(destDir, "norbevia_mobile_demo.jad")); 
        // Written with ": " so slurpJad's pattern can read the output back.
        StreamHelper.saveAsProperties(jadContents, new PrintStream(jadOut), ": "); 
        jadOut.flush();
        jadOut.close();
                
    }
    
    public static void main(String[] args) throws Exception
    {
    	
    	 File jad = new File("C:/dev/src/mobile/symbian/_release/norbevia_mobile.jad");
    	 File f = new File("C:/dev/src/mobile/swt/testfiles/demo");
    	 File destDir = new File("C:/dev/src/mobile/symbian/_debug");
    
    }
    
    /**
     * Copies each entry except the manifest into out, keeping its name, comment and extra field.
     * Each entry is read whole into memory at its declared size before it is written, because a
     * STORED entry needs its CRC and size before putNextEntry.
     */
    public static void merge(JarFile in, JarOutputStream out) throws IOException {

        Enumeration entries = in.entries();
        while (entries.hasMoreElements()) {

            JarEntry en = (JarEntry) entries.nextElement();
            if(en.getName().equals("META-INF/MANIFEST.MF")){
                continue;
            }
            
            JarEntry outEn = new JarEntry(en.getName());
            outEn.setComment(en.getComment());            
            outEn.setExtra(en.getExtra());
            
            InputStream fis = in.getInputStream(en);

            // Declared uncompressed size of the entry; the buffer holds the whole entry.
            int size = (int) en.getSize();
            int tally = 0, count = 0;
            byte[] buff = new byte[size];
            if (size > 0) {
                // read may return fewer bytes than asked for, so the loop repeats until the buffer
                // is full (0 requested) or the stream ends (-1).
                while ((count = fis.read(buff, tally, size - tally)) > 0) {
                    tally += count;
                }
            }
            // PNG files and entries that were already stored stay stored; every other entry keeps
            // its original method, such as DEFLATED, and the stream computes its sizes and CRC.
            if (!(en.getName().endsWith("png") || en.getMethod() == ZipEntry.STORED)) {
                // Compressed entry, keep its compression method
            	outEn.setMethod(en.getMethod());            	
            } else {

            	// A STORED entry written to a ZipOutputStream must carry its size and CRC up
            	// front, or putNextEntry throws ZipException; for a 1200-byte PNG the CRC is taken
            	// over those 1200 bytes and the size is set to 1200.
            	outEn.setMethod(ZipEntry.STORED);
            	CRC32 crc = new CRC32();
            	crc.update(buff);
            	outEn.setCrc(crc.getValue());
            	outEn.setSize(en.getSize());
            }
            
            out.putNextEntry(outEn);
            out.write(buff);
            out.closeEntry();

        }
        out.flush();
    }

	/**
	 * Appends the requested demo files to the jad as Base64-encoded entries
	 * 
	 * @param jad
	 *            The OutputStream to write the entries into
	 * @param files
	 *            The files to add
	 */
	public static void addDemoFiles(OutputStream jad,
			String[] files) throws IOException {

        // The PrintStream is not closed here, so the caller still owns and closes the underlying
        // stream.
        PrintStream ps = new PrintStream(jad);

		File[] f = new File[files.length];
		for (int i = 0; i < files.length; ++i) {
			f[i] = new File(files[i]);
		}

        // The index holds bare file names separated by spaces: "/data/a.db" and "/data/b.db" give
        // "Demo-index: a.db b.db"; trim drops the trailing space, and an empty array yields
        // "Demo-index: ".
        StringBuffer index = new StringBuffer();
        for (int i = 0; i < f.length; ++i) {
            index.append(f[i].getName() + " ");
        }
        ps.println("Demo-index: " + index.toString().trim());

		for (int i = 0; i < f.length; ++i) {
			byte[] db = FileHelper.slurp(f[i]);

        	// One attribute per file, named after the file and holding its whole content
        	// Base64-encoded on a single line.
        	ps.println("Demo-" + f[i].getName() + ": " + CMBase64.encodeBytes(db, 8));
		}
	}
	
	   /**
	    * Writes each non-empty file as res/demo/<name>, then res/demo/index.txt with one name per
	    * line without its extension; "sales.db" and "logo.png" give "sales\nlogo\n". Empty files
	    * get neither an entry nor an index line.
	    */
	   public static void addDemoFiles(JarOutputStream out,
	            File[] f) throws IOException {

	        StringBuffer index = new StringBuffer();
	        for (int i = 0; i < f.length; ++i) {
	        	
	            byte[] db = FileHelper.slurp(f[i]);
	            if (db.length > 0) {
		            String name = f[i].getName();
		            // A duplicate entry name raises ZipException, which is printed while the file
		            // is left out; the index append comes after closeEntry, so the index names
		            // only files that were written.
		            try {
		            	 out.putNextEntry(new JarEntry("res/demo/" + name));
		            	 out.write(db);
			             out.closeEntry();
			             index.append(name.substring(0, name.lastIndexOf('.')) + "\n");	
		            } catch (ZipException ze) {
		            	System.out.println(ze.toString());
		            }
	           
	            }
	           
	        }

	        try {
	            // index.txt is written even when no file was added, as an empty entry; getBytes
	            // uses the platform default charset.
	            out.putNextEntry(new JarEntry("res/demo/index.txt"));
	            out.write(index.toString().getBytes());
	            out.closeEntry();	
	        } catch (ZipException ze) {
	        	System.out.println(ze.toString());
	        }

	     
	    }

}
