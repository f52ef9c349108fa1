/*
 * Drives the workbench lifecycle of the application and keeps its results in static fields of App,
 * Global and the language classes. preStartup runs first: it resolves the installation directory
 * and exits if that fails, picks German or English assistant texts from language.cfg, switches to
 * right-to-left layout when the loaded language needs it, starts logging, migrates old
 * configuration files and reads the options. postStartup then runs the license check, starts a
 * thread watching for modified files, hooks key bindings and page listeners to the active window,
 * and may show a welcome dialog. preShutdown may show the licensing dialog once more.
 */
package xmltool.rcp.main;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.consumer.Global;
import com.obtavio.misc.CopyUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.service.prefs.Preferences;

import xml.LogHandler;

import xmltool.GuiOperator;
import xmltool.dialogs.WelcomeDialog;
import xmltool.helpers.CheckModifiedThread;
import xmltool.lang.L;
import xmltool.lang.LangAssistant;
import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.misc.LicenseChecker;
import xmltool.misc.PreferencesUtil;
import xmltool.misc.Utils;
import xmltool.misc.errors.StackTraceCompare;
import xmltool.util.rcp.RcpErrorUtils;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	public static final String PERSPECTIVE_ID = "xmltool.rcp.main.perspective";
	
	private static final String ENCODING_SOURCE_FILES = "ISO-8859-15";


	private static List<String> menuItemsHidden = new ArrayList<>();
	static {
		menuItemsHidden.add("org.eclipse.search.menu");
		menuItemsHidden.add("org.eclipse.ui.run");
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	/**
	 * Exceptions matched by RcpErrorUtils are only printed to standard output and swallowed; all
	 * others go to the default workbench handling first and then to a message box.
	 */
	public void eventLoopException(Throwable exception) {
		StackTraceCompare ignored = RcpErrorUtils.isIgnoredException(exception);
		if (ignored != null ) {
			System.out.println("Ignore Exception: " + ignored.getTitle() + " | " + exception.toString() + " | " + exception.getMessage());
			return;
		}
		super.eventLoopException(exception);
		App.errorWithMessageBox(exception);
	}

	public void preStartup() {
		// An instance already set elsewhere is kept; one is created only when the field is still
		// null.
		if (Global.appSpecific == null) Global.appSpecific = new AppSpecific();
		// Without a directory holding the expected executable, the process exits with status 1
		// before any language, logging or option setup.
		boolean startable = Main.initCurrentDir();
		if (!startable) {
			System.exit(1);
		}
		// The German flag must be settled before the assistant text file is chosen below; a
		// missing language.cfg or any content other than "de" leaves the English file.
		initLanguageFromInstallation();
		if (LangAssistant.IS_LANGUAGE_GERMAN) {
			L.readFromFile(App.getApplicationFile("application/de_assistant.dat"));
		}else {
			L.readFromFile(App.getApplicationFile("application/en_assistant.dat"));
		}
		// Checked only after the language file is loaded, so the orientation follows the chosen
		// language. The e4 renderer mirrors the workbench window by the application's "dir" flag.
		if (L.isRightToLeft()) {
			Window.setDefaultOrientation(SWT.RIGHT_TO_LEFT);
			PlatformUI.getWorkbench().getService(MApplication.class).getTransientData().put("dir", true);
		}

		// Log lines are written with CRLF line ends.
		LogHandler.initLogHandler("\r\n", App.getLogFile());
		
		// All four migrations share one try block, so an IOException in one skips the ones after
		// it and is reported in an English error dialog.
		try {
			CopyUtils.migrateFile(App.getRulesFileOld(), App.getRulesFile());
			CopyUtils.migrateFile(App.getPreferencesFileOld(), App.getPreferencesFile());
			CopyUtils.migrateFile(App.getOptionsFileOld(), App.getOptionsFile());
			CopyUtils.migrateToNewDirectory(App.getTemplatesDirOld(), App.getTemplatesDir());
		} catch (IOException e) {
			MessageDialog.openError(null, "Error", "An error occured: " + e.getMessage());
		}
		boolean storeOptions = false;
		AppOptions.readOptions(storeOptions);

	}
	
	public void postStartup() {
		// The expiry flags tested below are read right after checkLicense; full expiry takes
		// precedence over expiry within the grace period, and both show a warning followed by the
		// licensing dialog.
		LicenseChecker checker = new LicenseChecker();
		checker.checkLicense();
		if (App.fullExpired) {
			MessageDialog.openWarning(App.applicationShell, L.get("TEST_VERSION_EXPIRED_TITLE2"), L.get("TEST_VERSION_EXPIRED_INFO"));
			App.showLicencingDialogIfNecessary(true, -1);
		} else if (App.expired == true) {
			MessageDialog.openWarning(App.applicationShell, L.get("TEST_VERSION_EXPIRED_TITLE2"), L.get("TEST_VERSION_EXPIRED_GRACE", App.daysLeftGracePeriod));
			App.showLicencingDialogIfNecessary(true, -1);
		}

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		
		CheckModifiedThread checkModifiedThread = new CheckModifiedThread(window);
		checkModifiedThread.start();

		ApplicationActionBarAdvisor.inst.updateKeyBindings();

		// App.window is set only here, after any license dialogs have closed.
		App.window= window;
		GuiOperator.initPageListeners(window.getActivePage());

		AppActions.applyNoFileOpened();
		
        // The preference defaults to true, so the welcome dialog appears until that preference is
        // stored as false.
        boolean showWelcome = PreferencesUtil.getBoolean("com.xmlassistant", "show_welcome", true);
        if (showWelcome) {
        	WelcomeDialog dialog = new WelcomeDialog(window.getShell());
        	dialog.open();
        }

	}

	/**
	 * Always returns true, so shutdown is never vetoed here; unregistered users only see the
	 * licensing dialog first.
	 */
	public boolean preShutdown() {
		if (App.unregistered) {
			App.showLicencingDialogIfNecessary(true, -1);
		}
		return true;
	}

	private static void initLanguageFromInstallation() {
		// Relies on App.currentDir, which initCurrentDir sets during preStartup; the file is read
		// as ISO-8859-15.
		File file = new File(App.currentDir, "language.cfg");
		if (! file.exists() ) {
			return;
		}
		String str = Utils.getFile(file, ENCODING_SOURCE_FILES);
		if (str != null) {
			// Only the trimmed content exactly "de" selects German; null content or anything else
			// leaves the flag unchanged.
			if ("de".equals(str.trim())) {
				LangAssistant.IS_LANGUAGE_GERMAN = true;
			}
		}
	}

	private int indent = -1;

	@SuppressWarnings("unused")
	private void dumpPrefs(Preferences pref) throws Exception {
		indent++;
		String[] names = pref.keys();
		String enc = pref.get("encoding", "x");
		System.out.println("encoding: " + enc);

		for (String node : names) {
			System.out.println(getIndent() + "keys: " + node);
		}
		names = pref.childrenNames();
		for (String node : names) {
			dumpPrefs(pref.node(node));
			System.out.println(getIndent() + "child: " + node);
		}
		indent--;
	}

	private String getIndent() {
		String ret = "";
		for (int i = 0; i < indent; i++) {
			ret += "  ";
		}
		return ret;
	}

}
