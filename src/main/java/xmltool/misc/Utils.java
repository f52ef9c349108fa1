/*
 * Stateless static helpers used across the editor: display-rule matching, SWT clipboard access and
 * pasting clipboard XML into elements, file reading and writing with explicit encodings, parsing
 * of newline-separated values and key=value lines, literal string replacement, filename filtering
 * and color helpers. Most methods stand alone. The chains are pasteFromClipboard to parseClipboard
 * to getClipboardContents, replaceAllNoRegex to replaceAll, findKeyOfValue to findIndexOfValue,
 * getLastDisplayRuleMatching to getMatchingDisplayRules, and the public getFile to the private
 * one.
 */
package xmltool.misc;

import com.obtavio.consumer.Global;
import com.obtavio.misc.Pair;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

import xml.LogHandler;

import xmltool.Operator;
import xmltool.misc.modify.IPasteInterceptor;
import xmltool.rules.DisplayRule;

public class Utils {

	/**
	 * Joins with commas and no spaces, e.g. [1, 2, 3] gives "1,2,3". An empty list gives "".
	 */
	public static String dumpInts(ArrayList<Integer> ints) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Integer i : ints) {
			if (!first) {
				sb.append(",");
			}
			sb.append(i);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Keeps the rules' list order, which getLastDisplayRuleMatching relies on.
	 */
	public static ArrayList<DisplayRule> getMatchingDisplayRules(List<DisplayRule> rules, Element element) {
		ArrayList<DisplayRule> ret = new ArrayList<DisplayRule>();
		for (DisplayRule rule : rules) {
			if (rule.matches(element)) {
				ret.add(rule);
			}
		}
		return ret;
	}

	/**
	 * The last match in list order wins, so a later rule overrides an earlier one for the same
	 * element. Returns null when no rule matches.
	 */
	public static DisplayRule getLastDisplayRuleMatching(ArrayList<DisplayRule> rules, Element element) {
		ArrayList<DisplayRule> matchingRules = getMatchingDisplayRules(rules, element);
		if (matchingRules.size() > 0) {
			return matchingRules.get(matchingRules.size() - 1);
		}
		return null;
	}

	/**
	 * Returns null when the clipboard holds no text. A new Clipboard is created and disposed on
	 * each call.
	 */
	public static String getClipboardContents(Display display) {
		Clipboard clipboard = new Clipboard(display);
		TextTransfer textTransfer = TextTransfer.getInstance();
		String textData = (String) clipboard.getContents(textTransfer);
		clipboard.dispose();
		return textData;
	}

	public static void setClipboardContents(Display display, String text) {
		// Converts LF line breaks to the application's configured line separator before copying.
		text = text.replaceAll("\n", Global.appSpecific.getLineSeparator());
		Clipboard clipboard = new Clipboard(display);
		TextTransfer textTransfer = TextTransfer.getInstance();
		clipboard.setContents(new Object[] { text }, new Transfer[] { textTransfer });
		clipboard.dispose();
	}

	/**
	 * A null text is only logged; no file is created or truncated.
	 */
	public static void writeToFile(File file, String text, String encoding) throws IOException {
		if (text == null) {
			System.err.println("Utils.writeToFile: text == null");
			return;
		}
		Writer out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
			out.write(text);
			out.close();
		} catch (IOException e) {
			// Rethrown after the finally block runs, so the caller sees write errors. A failure
			// while closing in finally is shown in a message box instead of being thrown.
			throw e;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				App.errorWithMessageBox(e);
			}
		}
	}

	public static String replaceInvalidCharsForFilename(String text) {
		// A caret placed after the start of a class is literal, so "^" is also allowed alongside
		// letters, digits, "-", ".", ":", "_", the German umlauts, "ß", apostrophe and space. For
		// example, "a/b?c" becomes "a_b_c".
		return text.replaceAll("[^a-z^A-Z^0-9^\\-^.^:^_^ö^ä^ü^Ö^Ä^Ü^ß^'^ ]", "_");
	}

	/**
	 * Returns the first line whose text before "=" equals key. The key is not trimmed, so "k = v"
	 * does not match "k", and the value is cut at a second "=": "k=a=b" gives "a". Lines without
	 * "=" are skipped.
	 */
	public static String getValueOfString(String multiLineKeyValues, String key) {
		if (multiLineKeyValues == null) {
			return null;
		}
		multiLineKeyValues = multiLineKeyValues.trim();
		multiLineKeyValues = multiLineKeyValues.replaceAll("\r\n", "\n");
		String lines[] = multiLineKeyValues.split("\n");
		for (String line : lines) {
			String[] pair = line.split("=");
			if (pair.length >= 2) {
				if (pair[0].equals(key)) {
					return pair[1].trim();
				}
			}
		}
		return null;
	}

	/**
	 * Each line is trimmed before an exact comparison, and CRLF is normalised first.
	 */
	public static boolean containsValue(String multiLineValues, String value) {
		if (multiLineValues == null) {
			return false;
		}
		multiLineValues = multiLineValues.trim();
		multiLineValues = multiLineValues.replaceAll("\r\n", "\n");
		String lines[] = multiLineValues.split("\n");
		for (String line : lines) {
			if (line.trim().equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static ArrayList<String> getValues(String multiLineValues) {
		return getValues(multiLineValues, "\n");
	}

	/**
	 * The delimiter is a regex, as String.split uses it. Parts are trimmed and blank ones dropped,
	 * so "a, ,b" with "," gives [a, b].
	 */
	public static ArrayList<String> getValues(String delimitedValues, String delimiter) {
		ArrayList<String> ret = new ArrayList<String>();
		if (delimitedValues == null) {
			return ret;
		}
		delimitedValues = delimitedValues.trim();
		delimitedValues = delimitedValues.replaceAll("\r\n", "\n");
		String values[] = delimitedValues.split(delimiter);
		for (String value : values) {
			if (value.trim().length() == 0) {
				continue;
			}
			ret.add(value.trim());
		}
		return ret;
	}

	public static void addIfNotExisting(ArrayList<String> list, String newValue) {
		if (!list.contains(newValue)) {
			list.add(newValue);
		}
	}

	public static ArrayList<String> getListOfFonts() {
		ArrayList<String> fonts = new ArrayList<String>();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] possibleFontNames = ge.getAvailableFontFamilyNames();
		for (int i = 0; i < possibleFontNames.length; i++) {
			fonts.add(possibleFontNames[i]);
		}
		return fonts;
	}

	/**
	 * Returns the first index whose key matches, or -1.
	 */
	public static int findIndexOfKey(ArrayList<Pair<String, String>> list, String key) {
		for (int i = 0; i < list.size(); i++) {
			Pair<String, String> pair = list.get(i);
			if (pair.getFirst().equals(key)) {
				return i;
			}
		}
		return -1;
	}

	public static int findIndexOfValue(ArrayList<Pair<String, String>> list, String value) {
		for (int i = 0; i < list.size(); i++) {
			Pair<String, String> pair = list.get(i);
			if (pair.getSecond().equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Null when no pair has this value; otherwise the key of the first such pair.
	 */
	public static String findKeyOfValue(ArrayList<Pair<String, String>> list, String value) {
		int index = findIndexOfValue(list, value);
		if (index == -1) {
			return null;
		}
		return list.get(index).getFirst();
	}

	/**
	 * Decodes the raw bytes with the given encoding, or with the platform default when encoding is
	 * null. An unsupported encoding shows a message box and returns null.
	 */
	public static String getFile(File file, String encoding) {
		try {
			String fileText = getFile(file);
			if (fileText == null) {
				return null;
			}
			// getFile reads one char per byte, so getBytes gives the file's bytes back unchanged.
			if (encoding == null) {
				return new String(fileText.getBytes(StandardCharsets.ISO_8859_1));
			}
			return new String(fileText.getBytes(StandardCharsets.ISO_8859_1), encoding);
		} catch (UnsupportedEncodingException e) {
			App.errorWithMessageBox(e);
			return null;
		}
	}

	/**
	 * Read as ISO-8859-1, one char per byte. Lines are joined with "\n", so original line endings
	 * and any trailing newline are lost. An empty file gives "". A read error returns null.
	 */
	private static String getFile(File file) {
		StringBuffer sb = new StringBuffer();
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file, StandardCharsets.ISO_8859_1);
			br = new BufferedReader(fr);
			while (br.ready()) {
				// The separator is added only after text exists, so leading empty lines are lost:
				// a file "\nabc" reads as "abc".
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(br.readLine());
			}
			br.close();
			fr.close();
		} catch (FileNotFoundException e) {
			System.err.println("Exception in Utils.getFile: " + e);
			return null;
		} catch (IOException e) {
			System.err.println("Exception in Utils.getFile: " + e);
			return null;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				App.errorWithMessageBox(e);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses the clipboard once. With an interceptor, every top-level node goes either to
	 * destination, when the interceptor returns null, or before the next sibling of the returned
	 * element. When that element has no next sibling, it goes to destination's parent. The
	 * clipboard root's attributes are then copied onto destination. Without an interceptor, the
	 * whole document is added to each destination.
	 */
	public static void pasteFromClipboard(Operator o, Element firstElement, ArrayList<Element> destinations, String encoding, boolean insertMode, IPasteInterceptor pasteInterceptor) {
		Document doc = Utils.parseClipboard(o, firstElement, encoding, insertMode);
		if (doc == null) {
			return;
		}
		if (pasteInterceptor != null) {
			for (Element destination : destinations) {
				ArrayList<Content> contents = XmlUtils.getListOfContents(doc);
				for (Content content : contents) {
					Element intercepted = pasteInterceptor.interceptPasteTarget(o, content, destination);
					if (intercepted != null) {
						Element sibling = XmlUtils.getNextSibling(intercepted);
						if (sibling == null) {
							o.addContent(destination.getParentElement(), content);
						} else {
							o.insertBefore(content, sibling);
						}
					} else {
						o.addContent(destination, content);
					}
				}
				Element rootElement = doc.getRootElement();
				XmlUtils.addAllAttributes(o, rootElement, destination);
			}
		} else {
			for (Element curr : destinations) {
				XmlUtils.addDocumentContentsToElement(o, doc, curr);
			}
		}
	}

	public static Document parseClipboard(Operator o, Element firstElement, String encoding, boolean insertMode) {
		String clipboard = getClipboardContents(PlatformUI.getWorkbench().getDisplay());
		// The current document text, in the given encoding, is passed along with the clipboard
		// text. A null result means there is nothing to paste, and pasteFromClipboard then does
		// nothing.
		return XmlUtils.tryToParseTextForPaste(o.fileView.getSite().getShell(), clipboard, encoding, firstElement, XmlUtils.getDocumentAsText(o.xmlManager.getDocument(), encoding), insertMode);
	}

	/**
	 * A null replacement becomes "unknown" and is logged. Searching resumes after the inserted
	 * text, so replacing "a" with "aa" in "a" gives "aa" rather than growing again.
	 */
	public static void replaceAll(StringBuffer s, String searchFor, String replaceWith) {
		if (replaceWith == null) {
			replaceWith = "unknown";
			LogHandler.error("Replace all with null value", new Exception());
		}
		int matchIndex = s.indexOf(searchFor);
		if (matchIndex == -1) {
			return;
		}
		int replaceWithLength = replaceWith.length();
		int searchForLength = searchFor.length();
		int pos = 0;
		do {
			s.replace(matchIndex, matchIndex + searchForLength, replaceWith);
			pos = matchIndex + replaceWithLength;
			matchIndex = s.indexOf(searchFor, pos);
		} while (matchIndex != -1);
	}

	public static String replaceAllNoRegex(String text, String searchFor, String replaceWith) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text);
		replaceAll(sb, searchFor, replaceWith);
		return sb.toString();
	}

	public static boolean isVista() {
		return (System.getProperty("os.name").toLowerCase().contains("vista"));
	}

	/**
	 * File.delete reports failure by returning false, which is ignored. Only thrown exceptions are
	 * printed.
	 */
	public static void safelyDeleteFile(File file) {
		try {
			file.delete();
		} catch (Exception e) {
			System.out.println("Error on deletion: " + file.getAbsolutePath() + ", " + e.getMessage());
		}
	}

	public static FilenameFilter getRegexFilenameFilter(String filenameRegexPattern) {
		return new FilenameFilter() {
			private final Pattern pattern;
			{
				// The pattern is compiled once per filter, when the filter is created.
				pattern = Pattern.compile(filenameRegexPattern);
			}

			public boolean accept(File dir, String name) {
				// matches() requires the whole name to fit the pattern, and getName strips any
				// path part first.
				return pattern.matcher(new File(name).getName()).matches();
			}
		};
	}

	/**
	 * Returns a new Color on confirm, which the caller then owns, or null on cancel.
	 */
	public static org.eclipse.swt.graphics.Color showColorPicker(Shell shell, org.eclipse.swt.graphics.Color color, String title) {
		ColorDialog dlg = new ColorDialog(shell);
		if (color != null) {
			dlg.setRGB(color.getRGB());
		}
		dlg.setText(title);
		// open color dialog and check result
		RGB rgb = dlg.open();
		if (rgb != null) {
			return new org.eclipse.swt.graphics.Color(shell.getDisplay(), rgb);
		}
		return null;
	}

	public static String getHexString(org.eclipse.swt.graphics.Color color) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		java.awt.Color c = new java.awt.Color(r, g, b);
		// The mask drops alpha. OR-ing 0x1000000 forces seven hex digits so that substring(1)
		// keeps six with leading zeros: RGB(0, 10, 255) gives 0x1000aff and then "000aff", in
		// lowercase.
		return Integer.toHexString(0x1000000 | c.getRGB() & 0xFFFFFF).substring(1);
	}

	/**
	 * A duplicate is moved to its latest position, so [a, b, a, c] gives [b, a, c]. The input list
	 * is not changed.
	 */
	public static List<String> makeUniqueRemoveFirst(List<String> list) {
		List<String> newList = new ArrayList<String>();
		for (String curr : list) {
			if (newList.contains(curr)) {
				newList.remove(curr);
			}
			newList.add(curr);
		}
		return newList;
	}
}
