package com.norbevia.mobile.standardedition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class ProcessHelperTest {

	@Test
	@DisabledOnOs(OS.WINDOWS)
	void runsInTheWorkingFolderAndReturnsTheExitCode(@TempDir Path temp) throws Exception {
		Files.createFile(temp.resolve("marker"));
		String[] command = { "sh", "-c", "echo checking; test -f marker && exit 3" };
		assertEquals(3, ProcessHelper.runProcess(command, temp.toString()));
	}
}
