/*
 * Helpers for showing workbench views and changing the state of the active editor. showView
 * returns quietly when there is no window or active page; any exception from opening the view is
 * logged and shown in an error dialog. The editor-state helpers expect a non-null window with an
 * active page, and do nothing when no editor is active.
 */
package xmltool.misc;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

import xml.LogHandler;

import xmltool.lang.L;

public class GuiActions {
    public static void showView(IWorkbenchWindow window, String viewId) {
        if (window == null) return;
        IWorkbenchPage activePage = window.getActivePage();
        if (activePage == null) return;
        try {
            activePage.showView(viewId, null, IWorkbenchPage.VIEW_ACTIVATE);
        } catch (Exception e) {
            LogHandler.error("Failed to create part", e);
            // The message includes both e.toString() and e.getMessage(), so the exception type
            // appears even when the message is null.
            MessageDialog.openError(window.getShell(), L.get("ERROR"), L.get("OPEN_PART_FAILED", e.toString() + " | " + e.getMessage()));
        }
    }

    public static void setActiveEditorMinimized(IWorkbenchWindow window) {
        setActiveEditorState(window, IWorkbenchPage.STATE_MINIMIZED);
    }
    
    public static void setActiveEditorRestored(IWorkbenchWindow window) {
        setActiveEditorState(window, IWorkbenchPage.STATE_RESTORED);
    }

    private static void setActiveEditorState(IWorkbenchWindow window, int state) {
        IWorkbenchPage activePage = window.getActivePage();
        IEditorPart activeEditor = activePage.getActiveEditor();
        if (activeEditor != null) {
            // The state is set through the part's reference from the same page, which setPartState
            // takes instead of the editor itself.
            IWorkbenchPartReference reference = activePage.getReference(activeEditor);
            activePage.setPartState(reference, state);
        }
    }
}
