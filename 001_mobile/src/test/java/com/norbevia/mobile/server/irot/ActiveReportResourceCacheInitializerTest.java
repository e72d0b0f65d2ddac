package com.norbevia.mobile.server.irot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.server.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J45 as MobileService.init joins it: the version from irotVersion.xml, then the template files
 * of the irot folder become resources of a render with source code 6 and their hashes enter the
 * cache; a later initialization finds that render and fills the cache from it.
 */
class ActiveReportResourceCacheInitializerTest
{
    @Test
    void templateFilesBecomeResourcesOfTheVersionRenderAndALaterStartReadsThemBack(@TempDir Path irot) throws Exception
    {
        // The version file lies in the irot folder itself, so it becomes a resource of the render
        // too.
        Files.writeString(irot.resolve("irotVersion.xml"), "<irotVersionInfo><version>j45-test</version></irotVersionInfo>");
        byte[] script = "function j45() {}".getBytes();
        // A template in a subfolder shows that resource paths are relative to the irot folder and
        // use '/'.
        Files.write(Files.createDirectories(irot.resolve("j45")).resolve("viewer.js"), script);
        String version = new IrotVersionExtractor().getIrotVersion(irot + "/irotVersion.xml");
        assertEquals("j45-test", version);
        IMobileDatabase database = TestDatabase.get();
        ActiveReportResourceCache cache = new ActiveReportResourceCache();
        try {
            new ActiveReportResourceCacheInitializer(version, irot.toString(), database).initializeCache();

            // Exactly one render with source code 6 must exist after the first start.
            IRenderRow[] renders = database.getRendersBySource(6);
            assertEquals(1, renders.length);
            assertEquals(version, renders[0].getStringField(RenderField.LABEL));
            Map<String, String> resources = new TreeMap<String, String>();
            for (ResourceRow resource : database.getResourceList(renders[0].getIntField(RenderField.RENDERID), new int[] { 16 })) {
                resources.put(resource.getPath(), resource.getHash());
            }
            assertEquals(Arrays.asList("irotVersion.xml", "j45/viewer.js"), Arrays.asList(resources.keySet().toArray()));
            // The stored hash is the MD5 of the compressed bytes, not of the file as written.
            String hash = DigestUtils.md5Hex(CompressionHelper.compress(script));
            assertEquals(hash, resources.get("j45/viewer.js"));
            assertEquals(hash, cache.getHashValue("j45/viewer.js"));

            // a second start with the same version reads the render, not the files
            ActiveReportResourceCache.resetCache();
            // With the cache cleared and the file gone, the hash can only come back from the
            // render.
            Files.delete(irot.resolve("j45/viewer.js"));
            new ActiveReportResourceCacheInitializer(version, irot.toString(), database).initializeCache();
            assertEquals(hash, cache.getHashValue("j45/viewer.js"));
            // The second start reuses the version render rather than adding another.
            assertEquals(1, database.getRendersBySource(6).length);
        } finally {
            // the server's own start cached nothing (no irot templates ship); later runs find it so again
            ActiveReportResourceCache.resetCache();
        }
    }
}
