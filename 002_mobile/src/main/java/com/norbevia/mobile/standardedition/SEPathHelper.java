package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMPathTokenizer;

import java.io.File;
import java.io.IOException;

public class SEPathHelper {

    // Ensures that the directory defined by the file path exists.
    // So, for "/temp/dir1/dir2/." it creates each missing directory
    // of "/temp/dir1/dir2".
    //
    public static void ensureDirExists(String path) throws IOException {
        // Directories are created one level at a time; the loop stops at the first part that looks
        // like a file.
        CMPathTokenizer tokenizer = new CMPathTokenizer(0, path);
        String pathSoFar = "";
        String pathPart;

        while (null != (pathPart = tokenizer.getNextPathPart())) {
            if (CMPathHelper.isFile(pathPart)) {
                break;
            }
            pathSoFar += pathPart;
            File f = new File(pathSoFar);
            if (f.exists() == false) {
                // The mkdir result is ignored, so a directory that fails to create raises no error
                // here.
                f.mkdir();
            }
        }
    }

    public static File getTempDir(String subDirName) //
            throws IOException {
        return new File(getTempDirPath(subDirName));
    }

    // Returns the directory path ensured to exist.
    //
    public static String getTempDirPath(String subDirName) //
            throws IOException {
        // The temp root is found once, from the folder where the JVM creates temp files, and then
        // cached for the whole process.
        if (s_tempRootDir == null) {
            File tempFile = File.createTempFile("mobile", null);
            tempFile.deleteOnExit();
            CMPathHelper.SplitPathResult splitPath =
                CMPathHelper.splitPath(tempFile.getAbsolutePath().replace('\\', '/'));
            s_tempRootDir = splitPath.dir;
        }
        String tempDir = s_tempRootDir;

        if (subDirName != null) {
            // Expects the root to end with a separator, and ensureDir presumably gives the
            // subdirectory its own trailing one.
            tempDir = tempDir + subDirName;
            tempDir = CMPathHelper.ensureDir(tempDir);
        }

        ensureDirExists(tempDir);
        return tempDir;
    }

    // Returns a new temp file path inside a particular temp subdir, which is
    // ensured to exist. The file itself is not created.
    //
    public static String getTempFilePath(String customSubDir, String prefix, String suffix)
        throws IOException {

        String dirPath = getTempDirPath(customSubDir);
        // The name comes from a file in the default temp folder and is then joined onto dirPath.
        File file = File.createTempFile(prefix, suffix);
        dirPath += file.getName();

        // Delete it right away; only its name is used.
        file.delete();
        return dirPath;
    }

    // Delete the file. If it doesn't exist it returns false.
    //
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    static public String safeAppendPath(String base, String path) {
        // A null base, or a null or empty path, returns base unchanged.
        if (path == null || base == null || path.length() == 0) {
            return base;
        }

        // Any path with "..", even inside a name such as "a..b", is rejected so the result cannot
        // leave base.
        if (path.contains("..")) {
            throw new IllegalArgumentException("Invalid path element.");
        }

        String result = base;

        if (!base.endsWith("/")) {
            result += "/";
        }

        // Exactly one slash joins the parts, e.g. "a/" and "/b" give "a/b".
        return result + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Shared mutable cache, set on first use with no synchronization.
     */
    public static String s_tempRootDir = null;
}
