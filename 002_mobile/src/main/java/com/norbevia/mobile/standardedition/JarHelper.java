package com.norbevia.mobile.standardedition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Packs a directory into a jar. The directory's own META-INF/MANIFEST.MF, written beforehand by
 * the caller, goes in unchanged as the first entry, where jar readers look for it.
 */
public class JarHelper
{
    private final PrintStream m_log;

    public JarHelper(PrintStream log)
    {
        m_log = log;
    }

    /**
     * @param jarPath
     *            the jar file to write; an existing file is overwritten
     * @param directory
     *            the directory to pack, with or without a trailing '/'; entry names are relative
     *            to it
     * @throws IOException
     */
    public void jarDirectory(String jarPath, String directory) throws IOException
    {
        File root = new File(directory);
        // MANIFEST_NAME uses '/' separators, which File accepts on every platform.
        File manifestFile = new File(root, JarFile.MANIFEST_NAME);

        FileCollector collector = new FileCollector(root);
        collector.processTree();

        // Opening the stream truncates any existing file at jarPath.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jarPath));
        try
        {
            // With no manifest file in the directory, the jar is written without one.
            if (manifestFile.isFile())
            {
                addFile(out, manifestFile, JarFile.MANIFEST_NAME);
            }

            for (int i = 0; i < collector.files.size(); i++)
            {
                File f = (File) collector.files.elementAt(i);
                // The manifest is already in, as the first entry.
                if (f.equals(manifestFile))
                    continue;
                addFile(out, f, entryName(root, f));
            }
        }
        finally
        {
            // Closed in finally, so a failed run leaves a closed but possibly incomplete jar.
            out.close();
        }
        m_log.println("Created " + jarPath + " from " + directory);
    }

    private void addFile(JarOutputStream out, File f, String name) throws IOException
    {
        m_log.println("adding: " + name);

        JarEntry entry = new JarEntry(name);
        // Each entry keeps its file's modification time.
        entry.setTime(f.lastModified());
        out.putNextEntry(entry);

        InputStream in = new FileInputStream(f);
        try
        {
            // A read may return fewer bytes than the buffer holds, so only bytesRead bytes are
            // written.
            byte[] chunk = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(chunk)) != -1)
                out.write(chunk, 0, bytesRead);
        }
        finally
        {
            in.close();
        }
        out.closeEntry();
    }

    /**
     * The path of f below root, with '/' separators as jar entry names need.
     */
    private static String entryName(File root, File f)
    {
        // Example: root /tmp/out and file /tmp/out/a/b.txt give "a/b.txt". A file directly in root
        // gives just its name.
        String name = f.getName();
        for (File parent = f.getParentFile(); parent != null && !parent.equals(root); parent = parent.getParentFile())
            name = parent.getName() + '/' + name;
        return name;
    }

    private static class FileCollector extends DirectoryProcessor
    {
        final Vector files = new Vector();

        FileCollector(File root)
        {
            super(root);
        }

        protected void processFile(File f)
        {
            files.addElement(f);
        }
    }
}
