package xmltool.rcp.misc;

import java.io.File;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import xmltool.Operator;
import xmltool.misc.App;

/**
 * Opens files dropped from outside (e.g. a file manager) as normal files.
 */
public class DropHandlerFiles {

	/**
	 * Makes control (and the children without their own drop target) accept dropped files.
	 * Call once per control.
	 */
	public static void addDropTarget(IWorkbenchPartSite site, Control control) {
		DropTarget target = new DropTarget(control, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(new EditorAreaDropAdapter(site.getWorkbenchWindow()));
	}

	/**
	 * Drop listener for the editor area; also used for the views.
	 */
	public static class EditorAreaDropAdapter extends DropTargetAdapter {

		private IWorkbenchWindow window;

		/** Opens in the active window. */
		public EditorAreaDropAdapter() {
			this(null);
		}

		EditorAreaDropAdapter(IWorkbenchWindow window) {
			this.window = window;
		}

		@Override
		public void dragEnter(DropTargetEvent event) {
			// Files are opened, never moved, so the default operation becomes a copy.
			if (event.detail == DND.DROP_DEFAULT) {
				event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
			}
		}

		@Override
		public void dragOperationChanged(DropTargetEvent event) {
			dragEnter(event);
		}

		@Override
		public void drop(DropTargetEvent event) {
			if (!FileTransfer.getInstance().isSupportedType(event.currentDataType) || event.data == null)
				return;
			final String[] paths = (String[]) event.data;
			// Opened after the drop has finished, so dialogs do not block the drag source.
			event.display.asyncExec(new Runnable() {
				public void run() {
					openFiles(paths);
				}
			});
		}

		private void openFiles(String[] paths) {
			IWorkbenchWindow target = window != null ? window : PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (target == null)
				return;
			for (String path : paths) {
				File file = new File(path);
				if (!file.isFile())
					continue;
				// No ruleset is handed over, so the file view takes the one last used for the file.
				App.nextRulesetToOpen = null;
				App.openFile(target, file, Operator.FILE_TYPE_NORMAL);
			}
		}
	}
}
