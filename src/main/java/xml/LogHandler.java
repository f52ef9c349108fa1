/*
 * Formats each message as a timestamped, level-tagged entry, with any stack trace on the following
 * lines, and appends it to the log file; every entry except INFO is echoed to System.err as well.
 */
package xml;

import com.obtavio.misc.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends messages to the log file set by initLogHandler; before that (or if the file cannot be
 * written) they go to System.err only.
 */
public class LogHandler {

	private static File logFile = null;
	private static String lineSeparator = System.getProperty("line.separator");

	/**
	 * Shares the class lock with log, so a new file or separator never takes effect in the middle
	 * of an entry.
	 */
	public static synchronized void initLogHandler(String lineSep, File file) {
		lineSeparator = lineSep;
		logFile = file;
	}

	public static void info(String message) {
		log("INFO", message, null);
	}

	public static void warn(String message) {
		log("WARN", message, null);
	}

	public static void error(Throwable e) {
		log("ERROR", null, e);
	}

	public static void error(String message, Throwable e) {
		log("ERROR", message, e);
	}

	private static synchronized void log(String level, String message, Throwable e) {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(' ').append(level);
		if (message != null) {
			sb.append(' ').append(message);
		}
		if (e != null) {
			sb.append(lineSeparator).append(Utils.getStacktraceString(e).trim());
		}
		// CRLF is folded to LF first, so with a CRLF separator "a" CRLF "b" keeps a single break
		// instead of becoming CR CR LF; one more separator then ends the entry.
		String text = sb.toString().replace("\r\n", "\n").replace("\n", lineSeparator) + lineSeparator;
		if (!"INFO".equals(level) || logFile == null) {
			System.err.print(text);
		}
		if (logFile == null) {
			return;
		}
		try {
			File dir = logFile.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			// Opened in append mode and closed after each entry, so no handle stays open between
			// messages.
			Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (IOException ioe) {
			System.err.println("Log file not writable: " + logFile + " (" + ioe.getMessage() + ")");
		}
	}
}
