/*
 * Builds a multi-line report of Java version and home, operating system, processor count, heap
 * memory, user, working directory and an optional application directory, with lines ended by the
 * platform line separator.
 */
package com.obtavio.misc;

import java.io.File;

public class SystemUtils {

	/**
	 * Multi-line report on Java, operating system, memory and the application directory.
	 */
	public static String getSystemInformation(boolean allProperties, File applicationDir) {
		String nl = System.getProperty("line.separator");
		Runtime runtime = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder();
		sb.append("Java: ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vendor")).append(")").append(nl);
		sb.append("Java home: ").append(System.getProperty("java.home")).append(nl);
		sb.append("OS: ").append(System.getProperty("os.name")).append(" ")
				.append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch"))
				.append(")").append(nl);
		sb.append("Processors: ").append(runtime.availableProcessors()).append(nl);
		// All three heap figures are in whole mebibytes, truncated by integer division, e.g.
		// 268435456 bytes gives 256.
		sb.append("Memory: ").append(runtime.totalMemory() / (1024 * 1024)).append(" MB used of ")
				.append(runtime.maxMemory() / (1024 * 1024)).append(" MB, ")
				.append(runtime.freeMemory() / (1024 * 1024)).append(" MB free").append(nl);
		sb.append("User: ").append(System.getProperty("user.name")).append(nl);
		sb.append("User home: ").append(System.getProperty("user.home")).append(nl);
		sb.append("Working directory: ").append(System.getProperty("user.dir")).append(nl);
		// A null directory leaves this line out.
		if (applicationDir != null) {
			sb.append("Application directory: ").append(applicationDir.getAbsolutePath()).append(nl);
		}
		return sb.toString();
	}
}
