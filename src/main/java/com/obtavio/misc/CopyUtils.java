package com.obtavio.misc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CopyUtils {

	/**
	 * Copies source to destination (replacing it), creating the destination's directory.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		File dir = destination.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Copies a file of an old location to its new one, if the old one exists and the new one not.
	 */
	public static void migrateFile(File oldFile, File newFile) throws IOException {
		if (oldFile.isFile() && !newFile.exists()) {
			copyFile(oldFile, newFile);
		}
	}

	/**
	 * Copies all files of an old directory (recursively) into the new one, leaving files that
	 * already exist there. Nothing happens if the old directory does not exist.
	 */
	public static void migrateToNewDirectory(File oldDir, File newDir) throws IOException {
		if (!oldDir.isDirectory()) {
			return;
		}
		newDir.mkdirs();
		File[] files = oldDir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			File target = new File(newDir, file.getName());
			if (file.isDirectory()) {
				migrateToNewDirectory(file, target);
			} else {
				migrateFile(file, target);
			}
		}
	}
}
