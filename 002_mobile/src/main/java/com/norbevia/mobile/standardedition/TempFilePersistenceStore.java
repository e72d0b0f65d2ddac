/*
 * Stores files under one root directory and hands out paths relative to it, on the local file
 * system. Every incoming path goes through the same cleaning regex, which drops leading and
 * trailing slashes or backslashes, and then through a canonical-path check that rejects anything
 * resolving outside the root. getFile backs create, get, exists and remove. createTempPath makes a
 * uniquely named file and returns its path with the root prefix removed, and createFileTempWriter
 * feeds that path back into create.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.vm.VM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempFilePersistenceStore implements IPersistenceStore
{
    private static final Class CLASS = TempFilePersistenceStore.class;
    /**
     * Anchored slash runs around a lazy group: "/reports/a.xml/" becomes "reports/a.xml". An empty
     * string does not match, since the group needs one character, so it is kept as is.
     */
    private static final Pattern cleaner = Pattern.compile("^[\\\\/]*(.+?)[\\\\/]*$");

    private final File dir;

    public TempFilePersistenceStore() throws IOException
    {
        // A throwaway temp file reveals the system temp directory, which becomes the root; the
        // file itself is deleted at once.
        File t = File.createTempFile("test","test");
        dir = t.getParentFile();
        t.delete();
    }

    public TempFilePersistenceStore(File dir)
    {
        this.dir = dir;
        if(!dir.exists())
        {
            dir.mkdirs();
        }
    }

    public String createTempPath(String prefix, String suffix, String path, boolean overwrite) throws IOException
    {
    	Matcher m = cleaner.matcher(path);
    	String cleaned = path;
    	if(m.lookingAt()){
    		cleaned = m.group(1);
    	}
    	File cleanedF = new File(cleaned);
    	File baseDir = dir;
    	if(cleanedF.getParentFile() != null)
    	{
    		// The whole cleaned path becomes the subdirectory here, so "a/b" puts the new file
    		// inside root/a/b.
    		baseDir = new File(dir.getAbsolutePath()+ File.separator + cleanedF.getPath());
    		requireInsideStore(baseDir);
    		if(!baseDir.exists()){
    			baseDir.mkdirs();
    		}
    	}
        File f = File.createTempFile(prefix,suffix,baseDir);
        f.createNewFile();
        // Strips the root's absolute path, so the result starts with a separator, such as
        // "/mob123.tmp" for a file directly in the root; the cleaning regex removes that slash
        // when the path comes back in.
        String p = f.getAbsolutePath().substring(dir.getAbsolutePath().length());
        VM.log(CLASS,0,"creating temp path: "+p);
        return p;
    }
    
    private File requireInsideStore(File f) throws IOException
    {
        // Canonical paths resolve ".." and links before comparing. The appended separator stops a
        // sibling such as /store2 passing for root /store, and the root itself is also accepted.
        String base = dir.getCanonicalPath();
        String target = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if(!target.equals(base) && !target.startsWith(prefix))
        {
            throw new IOException("Path is outside the store directory: " + f.getPath());
        }
        return f;
    }

    private File getFile(String path) throws IOException {
    	Matcher m = cleaner.matcher(path);
    	String cleaned = path;
    	if(m.lookingAt()){
    		cleaned = m.group(1);
    	}
    	File cleanedF = new File(cleaned);
    	File baseDir = dir;
    	if(cleanedF.getParentFile() != null)
    	{
    		baseDir = new File(dir.getAbsolutePath()+ File.separator + cleanedF.getParentFile().getPath());
    		requireInsideStore(baseDir);
    		if(!baseDir.exists()){
    			baseDir.mkdirs();
    		}
    	}
    	// The final file is checked too, because its name part may itself be "..".
    	return requireInsideStore(new File(baseDir,cleanedF.getName()));    	
    }
    
    public OutputStream create(String path, boolean overwrite) throws IOException
    {
    	File outF = getFile(path);
        VM.log(CLASS,0,"creating: "+outF.getAbsolutePath());
    	// With overwrite set, an existing file is deleted before a new stream opens it.
    	if(outF.exists() && overwrite) {
    		outF.delete();
    	}
    	return new FileOutputStream(outF);    	
    }
    
    private class FindAll extends DirectoryProcessor {
    	private final List list = new ArrayList();
    	FindAll(File dir) {
			super(dir);
    	}
		protected final void processFile(File file) {
			String absolutePath = file.getAbsolutePath();
			// The extra one skips the separator after the root, giving paths like "sub/file.txt".
			list.add(absolutePath.substring(getRoot().getAbsolutePath().length() + 1));
		}
		final List getList() {
			return list;
		}
    }

    public boolean exists(String path)
    {
        try
        {
            // get returns null for a missing file. Any IOException, including the outside-the-root
            // rejection, makes the answer false.
            InputStream in = this.get(path);
            if(in == null)
            {
                return false;
            }
            try
            {
                in.close();
            }
            catch(IOException closeFailure)
            {
            }
            return true;
        }
        catch(IOException ioe)
        {
            VM.log(CLASS,0,"Couldn't look up path: "+path);
            return false;
        }
    }

    public String [] findAllPaths() throws IOException
    {
        FindAll finder = new FindAll(dir);
        finder.processTree();
        List list = finder.getList();
        return (String []) list.toArray(new String[list.size()]);
    }

    public InputStream get(String path) throws IOException
    {
    	File outF = getFile(path);
        VM.log(CLASS,0,"getting: "+outF.getAbsolutePath());
        if(outF.exists()) {
        	return new FileInputStream(outF);
        }
        return null;
    }

    public boolean remove(String path) throws IOException
    {
    	File outF = getFile(path);
        VM.log(CLASS,0,"removing: "+outF.getAbsolutePath());
        // Returns false when no file is there.
        if(!outF.exists()) {
        	return false;
        }
        outF.delete();
        return true;
    }

    public OutputStream createFileTempWriter(StringBuffer path, String tempSuffix) throws IOException
    {
        // The buffer receives the new file's relative path and is then used as the path for
        // create, so the writer targets the temp file just made.
        path.append(createTempPath("mob",tempSuffix,"",true));
        return create(path.toString(),true);
    }
}
