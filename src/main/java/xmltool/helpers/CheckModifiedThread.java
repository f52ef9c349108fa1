/*
 * Background polling loop that, every 200 ms, walks the open file views and notices when a normal
 * file's on-disk timestamp is newer than the recorded one. The reload decision is then handed to
 * the display thread: it asks through FileModifiedDialog, follows a remembered reload strategy,
 * and on reload rereads the file into the tree and text editor. The loop also tracks each file's
 * text-editor part state by absolute path, so an editor coming back from minimized gets refreshed.
 * The static doCheck flag pauses the checks without ending the thread.
 */
package xmltool.helpers;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

import xmltool.Operator;
import xmltool.dialogs.FileModifiedDialog;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.rcp.views.FileView;
import xmltool.util.rcp.RcpQueryUtils;

public class CheckModifiedThread extends Thread {
	IWorkbenchWindow window = null;
	/**
	 * Last constructed instance; each constructor call overwrites it.
	 */
	public static CheckModifiedThread inst = null;

	public CheckModifiedThread(IWorkbenchWindow _window) {
		window = _window;
		inst = this;
	}

	/**
	 * While false, the loop does nothing but sleep.
	 */
	public static boolean doCheck = true;

	@Override
	public void run() {
		// Last seen part state per file path, kept across iterations so that a change out of the
		// minimized state can be detected.
		HashMap<String, Integer> filePath2State = new HashMap<String, Integer>();
		while (true) {
			if (doCheck) {
				final ArrayList<IViewPart> views = RcpQueryUtils.getViews(window,
						"xmltool.rcp.views.fileView");
				for (IViewPart view : views) {
					if (!(view instanceof FileView)) {
						continue;
					}
					FileView fileView = (FileView) view;
					final Operator o = fileView.o;
					if (o != null && o.fileType == Operator.FILE_TYPE_NORMAL) {
						final long lastModified = o.file.lastModified();
						// Only a newer timestamp triggers. The stored value is advanced at once,
						// so the next poll sees equal values and the same change is queued once.
						if (lastModified > o.fileLastModified) {
							o.fileLastModified = o.file.lastModified();
							// Dialogs and tree updates must run on the UI thread, so the work is
							// queued with asyncExec.
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									// A dialog already open for this operator means another queued
									// runnable is running inside its event loop, so that runnable
									// returns without asking twice.
									if (o.fileModifiedDialogShown) {
										return;
									}
									boolean reload = false;
									if (o.reloadStrategy == Operator.RELOAD_STRATEGY_ASK) {
										o.fileModifiedDialogShown = true;
										FileModifiedDialog dialog = new FileModifiedDialog(window.getShell(),
												o.file);
										dialog.open();
										o.fileModifiedDialogShown = false;
										reload = dialog.getReload();
										// Remembering turns the one-off answer into the operator's
										// reload strategy, so later changes skip the dialog.
										if (dialog.getRememberDecision()) {
											if (dialog.getReload()) {
												o.reloadStrategy = Operator.RELOAD_STRATEGY_RELOAD;
											} else {
												o.reloadStrategy = Operator.RELOAD_STRATEGY_DO_NOT_RELOAD;
											}
										}
									} else if (o.reloadStrategy == Operator.RELOAD_STRATEGY_RELOAD) {
										reload = true;
									}
									if (reload) {
										try {
											o.xmlManager.readFile(o.file);
											o.fileView.fillTree();
											o.updateTextedit();
										} catch (Throwable t) {
											MessageDialog.openError(window.getShell(),
													L.get("OPEN_FILE_FAILED_TITLE"),
													L.get("OPEN_FILE_FAILED", o.file.getAbsolutePath(), t.getMessage()));
											return;
										}
									}
								}
							});
						}
						// -1 stands for no text editor or a failed query. Exceptions are swallowed
						// so that one view cannot stop the loop.
						int state = -1;
						try {
							if (o.textedit != null) {
								state = fileView.window.getActivePage().getPartState(o.textedit);
							}
						} catch (Exception e) {
						}
						Integer prevState = filePath2State.get(o.file.getAbsolutePath());
						// Example: the previous state was minimized and the editor is now
						// restored, so its text is refreshed once on reappearing.
						if (prevState != null && prevState == IWorkbenchPage.STATE_MINIMIZED && state != IWorkbenchPage.STATE_MINIMIZED) {
							o.updateTextedit();
						}
						// An unchanged state skips the map write; a changed or first-seen state is
						// stored.
						if (prevState != null && prevState == state) {
							continue;
						}
						filePath2State.put(o.file.getAbsolutePath(), state);
					}
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupt only shows an error box, and the loop keeps polling.
				App.errorWithMessageBox(e);
			}
		}
	}
}
