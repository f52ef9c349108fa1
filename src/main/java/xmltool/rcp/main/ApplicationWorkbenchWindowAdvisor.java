/*
 * Configures the workbench window. Before it opens, the shell is stored in App and files can be
 * dropped onto the editor area; after creation, plugin toolbar icons are hidden and the cool bar
 * manager is kept in a static field. On shell close, the average sash divider position of the file
 * views is saved, changed files must be saved or discarded, options are written, and editors and
 * perspectives are closed; an unsaved file vetoes the close.
 */
package xmltool.rcp.main;

import java.util.ArrayList;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.rcp.misc.DropHandlerFiles;
import xmltool.rcp.views.FileView;
import xmltool.util.rcp.RcpQueryUtils;
import xmltool.util.rcp.RcpResetUtils;
import xmltool.util.rcp.RcpUpdateUtil;

@SuppressWarnings("restriction")
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	private FileTransfer fileTransfer = null;

	/**
	 * Stays null until postWindowCreate has run.
	 */
	public static ICoolBarManager coolBarManagerInst = null;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void postWindowRestore() throws WorkbenchException {
		super.postWindowRestore();
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

		IWorkbenchWindow window = configurer.getWindow();
		// App.applicationShell is set here, before the window opens, so dialogs shown later in
		// startup have a parent shell.
		App.applicationShell = window.getShell();
		
		fileTransfer = FileTransfer.getInstance();
		configurer.addEditorAreaTransfer(fileTransfer);
		configurer.configureEditorAreaDropListener(new DropHandlerFiles.EditorAreaDropAdapter());
		
		configurer.setShowMenuBar(true);
	}

	public boolean preWindowShellClose() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ArrayList<IViewPart> views = RcpQueryUtils.getViews(window, "xmltool.rcp.views.fileView");
		// The stored value is the integer mean of the file views' divider percentages: views at 30
		// and 51 give 81 / 2 = 40.
		int sum = 0;
		for (IViewPart viewPart : views) {
			if (!(viewPart instanceof FileView)) {
				continue;
			}
			FileView curr = (FileView) viewPart;
			sum += curr.getSashDividerPosPercent();
		}
		// With no file views open nothing is stored, which also avoids dividing by zero.
		if (views.size() > 0) {
			AppOptions.setOption(AppOptions.getMainElement("appState"), "sashDividerPos", sum
					/ views.size());
		}
		// Changed files are closed first, each asking Yes/No/Cancel; one left unsaved keeps the window.
		for (IViewPart viewPart : views) {
			if (viewPart instanceof FileView && ((FileView) viewPart).isDirty()) window.getActivePage().hideView(viewPart);
		}
		if (!AppActions.ensureAllFilesSaved(window)) return false;
		// Options are written to disk only when the close goes ahead.
		AppOptions.writeOptions();

		// Editors are closed before perspectives are closed and reset.
		RcpUpdateUtil.closeAllEditors(window);
		RcpUpdateUtil.closeAllPerspectives();

		RcpUpdateUtil.resetAllPerspectives();

		return true;
	}

	public void postWindowCreate() {
		IActionBarConfigurer actionBarConfigurer = getWindowConfigurer().getActionBarConfigurer();
		ICoolBarManager coolBarManager = actionBarConfigurer.getCoolBarManager();

		RcpResetUtils.hidePluginIcons(coolBarManager);

		coolBarManagerInst = coolBarManager;
	}

	public void postWindowOpen() {
	}

}
