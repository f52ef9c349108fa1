/*
 * Supplies the editor-specific behaviour that shared XML code reaches through Global.appSpecific:
 * node-type markers and localized labels, output formatting and error dialogs. getPrettyFormat
 * builds a JDOM pretty format whose line separator comes from getLineSeparator and whose indent
 * comes from user preferences, so both depend on AppOptions preferences being loaded. initTest
 * sets up those preferences and registers an instance for tests.
 */
package com.obtavio.appspecific;

import com.obtavio.consumer.Global;
import com.obtavio.consumer.IAppSpecific;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.jdom2.output.Format;

import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.misc.RcpStuff;

public class AppSpecific implements IAppSpecific {

	public static boolean debug = true;

	@Override
	public String getDefaultEncoding() {
		return "UTF-8";
	}

	/**
	 * getNodeTypeString and getNodeTypeFromString are inverses for CDATA, COMMENT, TEXT and PI;
	 * ELEMENT maps to null here, and a null or unknown string also gives null.
	 */
	@Override
	public String getNodeTypeString(NODE_TYPE type) {
		if (type == NODE_TYPE.CDATA) {
			return "#CDATA";
		}
		if (type == NODE_TYPE.COMMENT) {
			return "#COMMENT";
		}
		if (type == NODE_TYPE.TEXT) {
			return "#TEXT";
		}
		if (type == NODE_TYPE.PI) {
			return "#PI";
		}
		return null;
	}

	@Override
	public NODE_TYPE getNodeTypeFromString(String string) {
		if (string == null) {
			return null;
		}
		if (string.equals("#CDATA")) {
			return NODE_TYPE.CDATA;
		}
		if (string.equals("#COMMENT")) {
			return NODE_TYPE.COMMENT;
		}
		if (string.equals("#TEXT")) {
			return NODE_TYPE.TEXT;
		}
		if (string.equals("#PI")) {
			return NODE_TYPE.PI;
		}
		return null;
	}

	@Override
	public String getTextForNodeType(NODE_TYPE type) {
		if (type == NODE_TYPE.ELEMENT) {
			return L.get("ELEMENT");
		}
		if (type == NODE_TYPE.TEXT) {
			return L.get("TEXT");
		}
		if (type == NODE_TYPE.COMMENT) {
			return L.get("COMMENT");
		}
		if (type == NODE_TYPE.CDATA) {
			return L.get("CDATA");
		}
		if (type == NODE_TYPE.PI) {
			return L.get("PROCESSING_INSTRUCTION");
		}
		return null;
	}

	@Override
	public Format getPrettyFormat(String encoding) {
		Format format = Format.getPrettyFormat();
		if (encoding != null) {
			format.setEncoding(encoding);
		}
		else {
			// With no encoding given, the XML declaration is written without an encoding
			// attribute.
			format.setOmitEncoding(true);
		}
		format.setLineSeparator(getLineSeparator());
		// This fixed four-space indent is overwritten below by the preference value.
		format.setIndent("    ");

		// get indentString from options (spaces, tabs, whatever)
		String indentString = AppOptions.getUserPreference("output.indentString");
		// Placeholders are expanded literally, e.g. "[tab][tab]" becomes two tab characters and
		// "[space][space]" two spaces; any other text is used as written.
		indentString = indentString.replaceAll("\\[space\\]", " ").replaceAll("\\[tab\\]", "\t"); // add more conversions here if needed
		format.setIndent(indentString);

		return format;
	}

	@Override
	public String getLineSeparator() {
		String lineSeparator = null;
		// Any mode other than windows, linux or mac, including the default "system", falls through
		// to the JVM's line.separator property.
		String lineSeparatorMode = AppOptions.getUserPreference("output.lineSeparator", "system");
		if ("windows".equals(lineSeparatorMode)) {
			lineSeparator = "\r\n";
		}
		else if ("linux".equals(lineSeparatorMode)) {
			lineSeparator = "\n";
		}
		else if ("mac".equals(lineSeparatorMode)) {
			lineSeparator = "\r";
		}
		else // default is operating system
		{
			lineSeparator = System.getProperty("line.separator");
		}
		return lineSeparator;
	}

	/**
	 * Replaces the preferences document with an empty one, so it must run before getPrettyFormat
	 * or getLineSeparator in tests.
	 */
	public static void initTest() {
		// create dummy preferences
		AppOptions.preferencesDocument = XmlUtilsCommon.createEmptyDocument("preferences");
		AppOptions.setUserPreference("output.lineSeparator", "system");
		AppOptions.setUserPreference("output.indentString", "    ");

		// create an instance of ourselves
		Global.appSpecific = new AppSpecific();
	}

	@Override
	public void errorWithMessageBox(Throwable e) {
		App.errorWithMessageBox(e);
	}

	public static void showErrorMessageOnly(Throwable e, String text) {
		String message = e.getMessage();
		if (message == null) {
			message = "unknown";
		}
		// The dialog has no parent shell; an exception without a message is reported as "unknown".
		MessageDialog.openError(null, L.get("ERROR"), L.get("ERROR_OCCURED", message) + "\n" + text);
	}

	public static void showErrorMessagePretty(String title, String text) {
		Shell shell = null;
		// If fetching the global shell throws, shell stays null and the dialog opens without a
		// parent.
		try // RcpStuff.getGlobalShell() may not work
		{
			shell = RcpStuff.getGlobalShell();
		}
		catch (Exception e) {
			// ignore
		}
		MessageDialog.openError(shell, title, text);
	}

	@Override
	public String getLangString(String key) {
		return L.get(key);
	}

	@Override
	public String getLangString(String key, String text) {
		return L.get(key, text);
	}

	public static List<File> getLanguageConfigurationFiles() {
		final String FILENAME = "language.cfg";
		// The config-directory file is listed before the application-directory file; neither is
		// checked for existence.
		List<File> languageConfigurations = new ArrayList<File>();
		languageConfigurations.add(new File(App.getConfigDir(), FILENAME));
		languageConfigurations.add(new File(App.getApplicationDir(), FILENAME));
		return languageConfigurations;
	}

	public static File getConfigDir() {
		return App.getConfigDir();
	}

	public static File getApplicationDir() {
		return App.getApplicationDir();
	}

}
