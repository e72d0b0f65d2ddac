// Stand-in for the BlackBerry device SDK's compiler rapc (rapc.jar, started by bin/rapc.exe): turns a MIDlet jar and its .jad into the device module <codename>.cod in the working directory. It compiles nothing: the .cod is a zip of the jar's entries, the classes and resources the module carries.
package rapc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Arguments as RIMSettingsBuilder passes them: [-quiet] [import=&lt;device API jar&gt;] [jad=&lt;file.jad&gt;]
 * codename=&lt;name&gt; &lt;file.jar&gt;. The import is the library a real compile checks the code
 * against; nothing is checked here. Exit code 0 when the .cod is written, 1 otherwise.
 */
public class Rapc
{
    public static void main(String[] args)
    {
        try {
            compile(args);
        } catch (IOException e) {
            System.err.println("Error!: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void compile(String[] args) throws IOException
    {
        boolean quiet = false;
        String jadPath = null;
        String codename = null;
        String jarPath = null;
        for (String arg : args) {
            if (arg.equals("-quiet")) {
                quiet = true;
            } else if (arg.startsWith("jad=")) {
                jadPath = arg.substring("jad=".length());
            } else if (arg.startsWith("codename=")) {
                codename = arg.substring("codename=".length());
            } else if (!arg.startsWith("import=")) {
                jarPath = arg;
            }
        }
        if (codename == null || jarPath == null) {
            throw new IOException("usage: rapc [-quiet] [import=<jar>] [jad=<file.jad>] codename=<name> <file.jar>");
        }
        File jar = new File(jarPath);
        if (!jar.isFile()) {
            throw new IOException("cannot find " + jarPath);
        }
        if (jadPath != null) {
            // the jad describes the jar it comes with: "MIDlet-Jar-Size: <bytes>"
            String size = "MIDlet-Jar-Size: " + jar.length();
            if (!Files.readAllLines(Paths.get(jadPath)).stream().anyMatch(line -> line.trim().equals(size))) {
                throw new IOException(jadPath + " does not hold '" + size + "' for " + jarPath);
            }
        }

        File cod = new File(codename + ".cod");
        try (JarFile in = new JarFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cod))) {
            for (JarEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream data = in.getInputStream(entry)) {
                    data.transferTo(out);
                }
                out.closeEntry();
            }
        }
        if (!quiet) {
            System.out.println("Wrote " + cod.getAbsolutePath());
        }
    }
}
