package com.norbevia.mobile.standardedition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarHelperTest {

	@Test
	void writesTheCallersManifestFirst(@TempDir Path temp) throws Exception {
		Path contents = temp.resolve("contents");
		Files.createDirectories(contents.resolve("META-INF"));
		Files.createDirectories(contents.resolve("config"));
		Files.write(contents.resolve("META-INF/MANIFEST.MF"),
				"Manifest-Version: 1.0\nMIDlet-Name: Settings\n\n".getBytes("UTF-8"));
		Files.write(contents.resolve("config/server.properties"), "a=b\n".getBytes("UTF-8"));
		Files.write(contents.resolve("A.class"), new byte[] { 1, 2, 3 });
		String jarPath = temp.resolve("out.jar").toString();

		new JarHelper(new PrintStream(new ByteArrayOutputStream())).jarDirectory(jarPath, contents + "/");

		List<String> names = new ArrayList<String>();
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(jarPath))) {
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry())
				names.add(e.getName());
		}
		assertEquals("META-INF/MANIFEST.MF", names.get(0));
		assertEquals(3, names.size());
		assertTrue(names.contains("config/server.properties"));

		try (JarInputStream jin = new JarInputStream(new FileInputStream(jarPath))) {
			Manifest manifest = jin.getManifest();
			assertNotNull(manifest);
			assertEquals("Settings", manifest.getMainAttributes().getValue("MIDlet-Name"));
		}
	}
}
