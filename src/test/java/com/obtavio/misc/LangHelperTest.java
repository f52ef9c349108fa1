/*
 * Tests language strings loaded from a file through `L`, with numbered placeholders filled from
 * extra arguments. An empty language file is loaded after each test.
 */
package com.obtavio.misc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.lang.L;

/**
 * Language strings as read through xmltool.lang.L.
 */
public class LangHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		// The temporary folder still exists here, because the rule deletes it only after the
		// `@After` methods have run.
		L.readFromFile(folder.newFile("empty.dat"));
	}

	@Test
	public void testPlaceholdersFilled() throws Exception {
		File file = folder.newFile("en_assistant.dat");
		Files.write(file.toPath(), "SAVE_FAILED3=Datei {0} nicht gespeichert: {1}\n".getBytes(StandardCharsets.UTF_8));
		L.readFromFile(file);
		// `{0}` takes the first extra argument and `{1}` the second: "a.xml" and "voll" give
		// "Datei a.xml nicht gespeichert: voll".
		Assert.assertEquals("Datei a.xml nicht gespeichert: voll", L.get("SAVE_FAILED3", "a.xml", "voll"));
	}
}
