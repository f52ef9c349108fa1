/*
 * Global application state and helpers for the workbench UI. Static fields carry data from
 * openFile to the file view being shown, and also track selection, fonts, icons and licensing. A
 * group of methods resolves configuration, template and rules files, either under the per-user
 * config directory or under the installation directory. openFile builds an Operator with an
 * XmlManager, loads either a shared rules or preferences document or the file from disk, and then
 * shows a file view keyed by the path. Template methods merge a template document into the tree
 * above, below or inside an element.
 */
package xmltool.misc;

import com.obtavio.misc.Pair;
import com.obtavio.misc.StringUtils;
import com.obtavio.xml.exception.EncodingNotSupportedException;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jdom2.Document;
import org.jdom2.Element;

import xml.LogHandler;

import xmltool.GuiOperator;
import xmltool.Operator;
import xmltool.XmlManager;
import xmltool.dialogs.LicensingDialog;
import xmltool.lang.L;
import xmltool.rcp.ImageList;
import xmltool.rcp.views.FileView;
import xmltool.util.rcp.RcpQueryUtils;

public class App {
	private static final int EXCEPTION_MAX_LENGTH = 1000;

	public enum TEMPLATES_ADD_MODE {
		Above, Below, In;
	}

	/**
	 * Ruleset for the next file view. openFile sets it only around its showView call and clears it
	 * afterwards.
	 */
	public static Element nextRulesetToOpen = null;
	public static boolean nextShowTextedit = true;
	/**
	 * Set by openFile for the file it is about to show; each call replaces it.
	 */
	public static int nextFileTypeToOpen = Operator.FILE_TYPE_NORMAL;
	/**
	 * Holds the Operator built by the latest openFile call that got past the existence check.
	 */
	public static Operator nextOperator = null;
	/**
	 * Last non-null selected view, kept when the selection becomes null.
	 */
	public static FileView prevFileViewSelected = null;
	public static FileView viewSelected = null;
	public static Menu encodingMenu = null;
	public static Device fontDevice = null;
	public static Font defaultFont = null;
	public static int viewsInstanceNum = 0;
	public static GuiOperator guiOperator = null;
	public static ArrayList<ImageList.ImageEntry> allIcons = new ArrayList<ImageList.ImageEntry>();
	public static Shell applicationShell = null;
	public static File currentDir = null;

	/**
	 * Licensing state; the licensing dialog is considered only while unregistered is true.
	 */
	public static boolean unregistered = true;
	public static boolean expired = false;
	public static boolean fullExpired = false;
	public static int daysLeftGracePeriod = -1;
	/**
	 * Grows while expired; once it exceeds 6, the dialog shows and the counter resets to 0.
	 */
	private static int expiredCount = 0;
	public static String licensingText = null;
	public static String licensingName = null;
	public static String licensingDate = null;
	public static String licensingCount = null;
	public static String licensePath = null;
	public static boolean canDeleteLicense = false;

	public static IWorkbenchWindow window = null;

	/**
	 * Unless forced, an expired copy shows the dialog only every few calls. With incValue 1, the
	 * seventh call raises expiredCount to 7, shows the dialog and resets the count. A registered
	 * copy never shows it, even when forced, and a non-positive incValue never advances the count.
	 */
	public static void showLicencingDialogIfNecessary(boolean force, int incValue) {
		if (!unregistered) {
			return;
		}
		boolean show = force;
		if (!show) {
			if (expired) {
				if (incValue > 0) {
					expiredCount += incValue;
				}
				if (expiredCount > 6) {
					expiredCount = 0;
					show = true;
				} else {
					show = false;
				}
			} else {
				show = false;
			}
		}
		if (show) {
			LicensingDialog dialog = new LicensingDialog(applicationShell);
			dialog.open();
		}
	}

	public static void openFile(IWorkbenchWindow window, File file, int type) {
		nextFileTypeToOpen = type;
		// The ruleset handed over is for this call only; a failed open or an already open view
		// must not pass it on to the next file.
		Element ruleset = nextRulesetToOpen;
		nextRulesetToOpen = null;
		// Only a file that is given but missing is rejected; a null file passes on.
		if (file != null && !file.exists()) {
			MessageDialog.openError(window.getShell(), L.get("OPEN_FAILED_TITLE"),
					L.get("OPEN_FAILED_MISSING2", file.getAbsolutePath()));
			return;
		}

		nextOperator = new Operator();
		nextOperator.file = file;
		nextOperator.updateFileLastModified();

		// Created for its effect on the operator; the code below reaches it only through
		// nextOperator.xmlManager.
		new XmlManager(nextOperator);
		nextOperator.updateUndoRedo();
		// The rules and preferences types edit the shared in-memory documents from AppOptions and
		// hide the text editor. Every other type reads the file from disk.
		if (type == Operator.FILE_TYPE_RULES) {
			nextShowTextedit = false;
			nextOperator.xmlManager.setDocument(AppOptions.rulesDocument);
		} else if (type == Operator.FILE_TYPE_PREFERENCES) {
			nextShowTextedit = false;
			nextOperator.xmlManager.setDocument(AppOptions.preferencesDocument);
		} else {
			nextShowTextedit = true;
			try {
				nextOperator.xmlManager.readFile(file);
			} catch (EncodingNotSupportedException e) {
				MessageDialog.openError(window.getShell(), L.get("ENCODING_NOT_SUPPORTED_TITLE"),
						L.get("ENCODING_NOT_SUPPORTED", e.encodingString));
				return;
			} catch (Throwable t) {
				String message = t.getMessage();
				// For this parser message, a localized hint about text before the prolog is
				// appended.
				if (message != null && t.getMessage().contains("The processing instruction target matching \"[xX][mM][lL]\" is not allowed")) {
					message += "\n\n" + L.get("TEXT_BEFORE_PROLOG");
				}
				MessageDialog.openError(window.getShell(), L.get("OPEN_FAILED_TITLE"),
						L.get("OPEN_FILE_FAILED", nextOperator.file.getAbsolutePath(), message));
				return;
			}
		}
		// The secondary ID ties a view to a path. A new file instead gets a random ID, so it does
		// not match an existing view.
		String fileSecondaryId = getSecondaryId(file, (type == Operator.FILE_TYPE_NEW));
		// Restored only for the showView call. A PartInitException is reported, and the ruleset is
		// still cleared afterwards.
		nextRulesetToOpen = ruleset;
		try {
			window.getActivePage().showView("xmltool.rcp.views.fileView", fileSecondaryId,
					IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			MessageDialog.openError(window.getShell(), L.get("ERROR"), L.get("OPEN_FILE_FAILED", file.getAbsolutePath(),
					e.getMessage()));
		}
		nextRulesetToOpen = null;
	}

	public static void showPreviewView(IWorkbenchWindow window) {
		try {
			window.getActivePage().showView("xmltool.rcp.views.previewView", null, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Colons become #, since a colon separates the primary and secondary parts of a view ID; for
	 * example, C:\a.xml becomes C#\a.xml. The path is computed even for new files, so file must be
	 * non-null.
	 */
	public static String getSecondaryId(File file, boolean isNew) {
		String fileSecondaryId = file.getAbsolutePath().replaceAll(":", "#");
		if (isNew) {
			fileSecondaryId = "" + new Random().nextInt();
		}
		return fileSecondaryId;
	}

	/**
	 * Resolves name inside the per-user templates directory and delegates.
	 */
	public static void addTemplate(Operator o, Element element, String name, TEMPLATES_ADD_MODE mode, Element ref) {
		File file = getTemplatesDir();
		file = new File(file, name);
		addTemplate(o, element, file, mode, ref);
	}

	/**
	 * Application templates come from the application/templates folder of the installation and are
	 * always added inside the element.
	 */
	public static void addApplicationTemplate(Operator o, Element element, String name) {
		File file = new File(currentDir, "application");
		file = new File(file, "templates");
		file = new File(file, name);
		if (!file.exists()) {
			MessageDialog.openError(o.fileView.getSite().getShell(), L.get("FILE_DOES_NOT_EXIST_TITLE"),
					L.get("FILE_DOES_NOT_EXIST", file.getAbsolutePath()));
			return;
		}
		addTemplate(o, element, file, TEMPLATES_ADD_MODE.In, null);
	}

	/**
	 * In adds the contents to element and Above uses the insert helper on element. Below inserts
	 * at ref or, when ref is null, adds the contents to element's parent.
	 */
	private static void addTemplate(Operator o, Element element, File file, TEMPLATES_ADD_MODE mode, Element ref) {
		Document doc = XmlUtils.getDocumentMustExist(file);
		if (mode == TEMPLATES_ADD_MODE.In) {
			XmlUtils.addDocumentContentsToElement(o, doc, element);
		} else if (mode == TEMPLATES_ADD_MODE.Above) {
			XmlUtils.insertDocumentContentsToElement(o, doc, element);
		} else if (mode == TEMPLATES_ADD_MODE.Below) {
			if (ref == null) {
				XmlUtils.addDocumentContentsToElement(o, doc, element.getParentElement());
			} else {
				XmlUtils.insertDocumentContentsToElement(o, doc, ref);
			}
		}
	}

	/**
	 * Lists every entry of the templates directory, paired with the ruleset last chosen for it, or
	 * with null. A missing directory gives an empty list, because listFiles returns null.
	 */
	public static ArrayList<Pair<File, String>> getTemplates() {
		ArrayList<Pair<File, String>> returnList = new ArrayList<Pair<File, String>>();
		ArrayList<Pair<File, String>> pairs = AppOptions.getFileRulesetPairs("lastRulesetsSelected");
		File dir = getTemplatesDir();
		File[] files = dir.listFiles();
		if (files == null) {
			files = new File[] {};
		}
		for (File f : files) {
			String rulesetFound = null;
			for (Pair<File, String> pair : pairs) {
				if (pair.getFirst().equals(f)) {
					rulesetFound = pair.getSecond();
					break;
				}
			}
			returnList.add(new Pair<File, String>(f, rulesetFound));
		}
		return returnList;
	}

	/**
	 * Template names lose a trailing .xml, so invoice.xml becomes invoice; other names are kept
	 * whole.
	 */
	public static ArrayList<String> getTemplateStrings() {
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<Pair<File, String>> pairs = getTemplates();
		for (Pair<File, String> pair : pairs) {
			String filename = pair.getFirst().getName();
			if (filename.endsWith(".xml")) {
				filename = filename.substring(0, filename.length() - 4);
			}
			ret.add(filename);
		}
		return ret;
	}

	/**
	 * The localized text holds the items separated by semicolons: "A; B" gives A and B, trimmed.
	 */
	public static ArrayList<String> getDialogs() {
		ArrayList<String> ret = new ArrayList<String>();
		String langText = L.get("DIALOGS_CHECKBOX_ITEMS");
		String[] rows = langText.split(";");
		for (String row : rows) {
			ret.add(row.trim());
		}
		return ret;
	}

	/**
	 * Refreshes the edit pane of every open file view in the active window.
	 */
	public static void updateEditPanes() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ArrayList<IViewPart> files = RcpQueryUtils.getViews(window, "xmltool.rcp.views.fileView");
		for (IViewPart viewPart : files) {
			FileView curr = (FileView) viewPart;
			curr.o.refreshEditPane();
		}
	}

	/**
	 * Uses the exception message when there is one. Otherwise it shows the exception's type and a
	 * stack trace cut to EXCEPTION_MAX_LENGTH characters. The error is logged in both cases.
	 */
	public static void errorWithMessageBox(Throwable e) {
		String message = e.getMessage();
		if (message == null) {
			String stacktrace = com.obtavio.misc.Utils.getStacktraceString(e);
			String stacktraceLimited = StringUtils.limitText(stacktrace, EXCEPTION_MAX_LENGTH);
			message = "\n" + e.toString() + " | " + stacktraceLimited;
		}
		MessageDialog.openError(null, L.get("ERROR"), L.get("ERROR_OCCURED", message));
		LogHandler.error("Generic error", e);
	}

	/**
	 * Per-user locations sit in .xmlassistant under the home directory, while the Old variants and
	 * the installation files resolve against currentDir.
	 */
	public static File getTemplatesDir() {
		return new File(getConfigDir(), "templates");
	}

	public static File getTemplatesDirOld() {
		return new File(currentDir, "templates");
	}

	public static File getConfigDir() {
		return new File(getUserDirPath(), ".xmlassistant");
	}

	public static File getApplicationDir() {
		return currentDir;
	}

	public static File getApplicationFile(String path) {
		return new File(currentDir, path);
	}

	/**
	 * user.dir is the JVM working directory, not the user's home.
	 */
	public static String getSystemRuntimeDirPath() {
		return System.getProperty("user.dir");
	}

	public static String getUserDirPath() {
		return System.getProperty("user.home");
	}

	public static File getConfigDirOld() {
		return currentDir;
	}

	public static File getRulesFile() {
		return new File(getConfigDir(), AppOptions.FILENAME_RULES);
	}

	public static File getRulesAdditionalFile() {
		return new File(currentDir, AppOptions.FILENAME_RULES_ADDITIONAL);
	}

	public static File getRulesFileOld() {
		return new File(currentDir, AppOptions.FILENAME_RULES);
	}

	public static File getRulesFileOfInstallation() {
		return new File(currentDir, AppOptions.FILENAME_RULES_OF_INSTALL);
	}

	public static File getPreferencesFile() {
		return new File(getConfigDir(), AppOptions.FILENAME_PREFERENCES);
	}

	public static File getPreferencesFileOld() {
		return new File(currentDir, "application/" + AppOptions.FILENAME_PREFERENCES);
	}

	public static File getOptionsFile() {
		return new File(getConfigDir(), AppOptions.FILENAME);
	}

	public static File getOptionsFileOld() {
		return new File(currentDir, AppOptions.FILENAME);
	}

	public static File getRulesRulesFile() {
		return new File(currentDir, AppOptions.FILENAME_RULES_RULES);
	}

	public static File getPreferencesRulesFile() {
		return new File(currentDir, AppOptions.FILENAME_PREFERENCES_RULES);
	}

	public static File getCustomizationFile() {
		return new File(currentDir, AppOptions.FILENAME_CUSTOMIZATION);
	}

	public static File getPreviewDefaultFile() {
		return new File(currentDir, "application/previewDefault.htm");
	}

	public static File getLogFile() {
		return new File(getConfigDir(), "error.log");
	}

	public static File getLicenseDatFile() {
		return new File(currentDir, "xmlassistant.dat");
	}

	/**
	 * A null argument clears viewSelected but leaves prevFileViewSelected at the last non-null
	 * view.
	 */
	public static void setViewSelected(FileView viewSelected) {
		if (viewSelected != null) {
			prevFileViewSelected = viewSelected;
		}
		App.viewSelected = viewSelected;
	}
}
