package com.norbevia.mobile.consoleclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rapc.Rapc;

public class MobAdminTest {

	@Test
	public void mainBuildsTheBlackBerrySettingsThroughRapc(@TempDir Path c8) throws Exception {
		// The settings go to <c8> = the parent of the working folder, so MobAdmin runs in a JVM of its
		// own in <c8>/bin, beside the rapc stand-in: its launcher script and the stand-ins as rapc.jar.
		Path bin = Files.createDirectories(c8.resolve("bin"));
		// Copied with its attributes so that the file stays executable.
		Files.copy(Paths.get("../stubs/rapc/bin/rapc.exe"), bin.resolve("rapc.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		// Linked to the location of the Rapc classes, so the launcher finds them as rapc.jar. The
		// file system must allow symbolic links.
		Files.createSymbolicLink(bin.resolve("rapc.jar"), Paths.get(Rapc.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		String url1 = "http://localhost:9300/p2pd/servlet/dispatch";
		String url2 = "http://localhost:9400/p2pd/servlet/dispatch";
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), MobAdmin.class.getName(), url1, url2, url1);
		// The launcher script in bin needs JAVA_HOME to locate java.
		builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
		// Runs in bin, so the output goes to its parent. Errors are merged into the output so a
		// failure shows in the assertion message.
		Process process = builder.directory(bin.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		process.waitFor();
		Files.delete(bin.resolve("rapc.jar"));

		assertTrue(output.contains("Successfully built new BlackBerry settings file"), output);
		assertTrue(Files.readString(c8.resolve("configuration/mobile/norbevia_mobile_settings.jad")).contains("MIDlet-Jar-Size: "));
		try (ZipFile cod = new ZipFile(c8.resolve("configuration/mobile/norbevia_mobile_settings.cod").toFile())) {
			String properties = new String(cod.getInputStream(cod.getEntry("config/server.properties")).readAllBytes(), UTF_8);
			assertEquals("Server.URLs=" + url1 + ";" + url2, properties.trim());
		}
	}
}
