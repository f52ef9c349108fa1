/*
 * Scans a source tree for string literals and writes them, with file, line and context, to
 * strings.xml in the working directory. The constructor drives everything: it opens the root
 * element, recurses through directories with handleDir, lets handleFile append one entry per kept
 * literal, then closes the root and writes the buffer. Literals are filtered by their content and
 * by the text before them. For setText and setToolTipText calls, the name of the receiving control
 * is recorded as well.
 */
package xmltool.lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import xmltool.misc.Utils;

public class FindStrings {
	/**
	 * Accumulates the whole output document; handleFile appends to it in traversal order.
	 */
	StringBuffer sb = new StringBuffer();
	/**
	 * Number of entries written, printed at the end.
	 */
	int lines = 0;

	public FindStrings(File dir) {
		try {
			sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><strings>\n");
			handleDir(dir);
			sb.append("</strings>\n");
			// Written only after the whole tree is scanned. An IOException anywhere skips the
			// write and only prints the stack trace.
			Utils.writeToFile(new File("strings.xml"), sb.toString(), "ISO-8859-1");
			System.out.println("lines: " + lines);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void handleDir(File dir) throws IOException {
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(".java")) {
				handleFile(file);
			}
			if (file.isDirectory()) {
				handleDir(file);
			}
		}
	}

	private void handleFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		boolean isInGeneratedCode = false;
		String TEXT = ".setText(";
		String TOOL_TIP = ".setToolTipText(";
		sb.append("<sourceFile name=\"" + file.getName() + "\">");
		// Trimmed literals equal to one of these punctuation or markup fragments are dropped.
		String[] ignore = new String[] { "+", "-", "\\n", ",", "(", ")", ":", "#", "&nbsp;", "-", "<br><br>", "*", "?", "/", "Generated Code", "collapsed", ".", "<br>", "<html>", "</html>", ";", "=", "\\t", "[", "]" };
		int lineNumber = 1;

		try {
			while (reader.ready()) {
				String line = reader.readLine();
				// Literals inside a generated-code fold are marked as generated. The marker lines
				// themselves are only counted.
				if (line.contains("// <editor-fold defaultstate=\"collapsed\" desc=\" Generated Code \">")) {
					isInGeneratedCode = true;
					lineNumber++;
					continue;
				} else if (line.contains("// </editor-fold>")) {
					isInGeneratedCode = false;
					lineNumber++;
					continue;
				}
				// Splitting on quote characters puts literal contents at odd indices. For a("x",
				// "y") the parts are a(, x, ", ", y and ), so i=1 and i=3 are the literals, and
				// the even part before each is its context. An escaped quote inside a literal
				// shifts this pairing.
				String[] splitted = line.split("\"");
				if (splitted.length > 0) {
					for (int i = 1; i < splitted.length; i += 2) {
						String before = splitted[i - 1];
						String text = splitted[i];
						if (!before.endsWith("System.err.println(") && !before.endsWith("System.out.println(")
								&& !text.trim().equals("") && !text.equals("Tahoma") && !text.startsWith("/xmleditor/gui") && !text.matches("([A-Z0-9]*_)*[A-Z0-9]*") && !text.matches("[0-9]*")) {
							boolean doStop = false;
							for (String curr : ignore) {
								if (text.trim().equals(curr)) {
									doStop = true;
									break;
								}
							}
							if (!doStop) {
								String entry = "<file>" + file.getName() + "</file>";
								entry += "<string>" + replace(splitted[i]) + "</string>";
								entry += "<generated>" + isInGeneratedCode + "</generated>";
								entry += "<line>" + lineNumber + "</line>";
								String controlText = "";
								if (before.endsWith(TEXT)) {
									// For a prefix ending in "    nameLabel.setText(", the token
									// after the last space is kept without the call, giving
									// nameLabel. A prefix without spaces yields everything before
									// the call.
									int lastIndex = before.lastIndexOf(" ");
									controlText = before.substring(lastIndex + 1, before.length() - TEXT.length());
								}
								entry += "<controlText>" + controlText + "</controlText>";
								String controlTooltip = "";
								if (before.endsWith(TOOL_TIP)) {
									int lastIndex = before.lastIndexOf(" ");
									controlTooltip = before.substring(lastIndex + 1, before.length() - TOOL_TIP.length());
								}
								entry += "<controlTooltip>" + controlTooltip + "</controlTooltip>";
								sb.append("<entry>" + entry + "</entry>\n");
								lines++;
							}
						}
					}
				}
				// Every line is counted, so entries carry 1-based source line numbers.
				lineNumber++;
			}
		} finally {
			reader.close();
		}
		sb.append("</sourceFile>");
	}

	/**
	 * & must be replaced first, otherwise the & of &lt; would be escaped again. ]]> becomes
	 * _CDATA_.
	 */
	private String replace(String string) {
		return string.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\\]\\]>", "_CDATA_");
	}

	public static void main(String[] args) {
		new FindStrings(new File("D:/java2/xmltool/src/xmltool"));
	}
}
