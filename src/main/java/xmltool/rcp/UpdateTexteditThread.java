/*
 * Rebuilds the text editor from o.xmlManager without blocking callers. doRefresh only raises a
 * flag under lockObject. The run loop checks that flag every 500 ms and posts one refresh to the
 * display thread, so requests made within the same interval collapse into a single rewrite. The
 * refresh keeps the scroll position, clears the dirty mark and then applies any selection queued
 * through setReselect, setSelectContentAfterRefresh or setSelectAttributeAfterRefresh. Each queued
 * selection is used once and then cleared.
 */
package xmltool.rcp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLDocumentProvider;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor;
import org.jdom2.Attribute;
import org.jdom2.Content;

import xmltool.Operator;
import xmltool.misc.App;

/**
 * 	polls for refresh requests and rewrites the texteditor content on the UI thread
 */

public class UpdateTexteditThread extends Thread {
	boolean refresh = false;
	Object lockObject = new Object();
	Operator o = null;
	Content selectContentAfterRefresh = null;
	Attribute selectAttributeAfterRefresh = null;
	boolean reselect = false;

	public UpdateTexteditThread(Operator o) {
		this.o = o;
		// The polling loop runs at the lowest thread priority so it yields to the UI and other
		// work.
		setPriority(Thread.MIN_PRIORITY);
	}
	
	// reapply the edit pane selection to the texteditor after the next refresh
	public void setReselect(boolean reselect) {
		this.reselect = reselect;
	}
	
	@Override
	public void run() {
		// The loop has no exit condition, so the thread keeps polling for as long as the program
		// runs.
		while (true) {
			synchronized(lockObject) {
				if (refresh) {
					// The flag is cleared before the refresh is posted, so a doRefresh arriving
					// after this point triggers another refresh on a later cycle instead of being
					// lost.
					refresh = false;
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							refresh();
						}
					});
				}
			}
			// Sleeping outside the synchronized block keeps doRefresh from waiting on the lock
			// during the pause; an interrupt is reported and the loop continues.
			try { sleep(500); } catch (InterruptedException e) {
				App.errorWithMessageBox(e);}
		}
	}
	
	/**
	 * Runs on the display thread through asyncExec. With no editor, only the queued content and
	 * attribute selections are applied.
	 */
	private void refresh() {
		XMLEditor editor = o.getEditor();
		StyledText widget = null;
		try {
			if (editor != null) {
				widget = editor.getSourceViewer2().getTextWidget();
				// Redraw is turned off while the whole document is replaced, and the finally block
				// turns it back on even if a step throws.
				widget.setRedraw(false);
				
				// remember scrollbar position before text set
				int indexHorz = editor.getSourceViewer2().getTextWidget().getHorizontalBar().getSelection();
				// Replacing the document text moves the scrollbars, so both positions are read
				// first and restored right after the new text is set.
				int indexVert = editor.getSourceViewer2().getTextWidget().getVerticalBar().getSelection();
				
				XMLDocumentProvider provider = (XMLDocumentProvider)editor.getDocumentProvider();
				provider.getMydoc().set(o.xmlManager.getAsText());
				editor.setEncoding(o.xmlManager.getEncoding());
				
				// set scrollbar position after text set
				editor.getSourceViewer2().getTextWidget().getHorizontalBar().setSelection(indexHorz);
				editor.getSourceViewer2().getTextWidget().getVerticalBar().setSelection(indexVert);
				Event event = new Event();
				event.detail = SWT.PAGE_UP;
				// A synthetic Selection event with detail PAGE_UP tells the vertical bar's
				// listeners about the restored value.
				editor.getSourceViewer2().getTextWidget().getVerticalBar().notifyListeners(SWT.Selection,event);
				
				// The new text comes from the model, so the editor is marked not dirty afterwards.
				editor.setMyDirty(false);
				
				if (reselect) {
					o.editPane.applySelectionToTextedit();
					// The edit pane selection is reapplied only once per setReselect(true).
					reselect = false;
				}
			}
		} finally {
			if (widget != null) {
				widget.setRedraw(true);
			}
		}

		if (selectContentAfterRefresh != null) {
			o.fileView.selectContentInTextedit(selectContentAfterRefresh, false);
			selectContentAfterRefresh = null;
		}
		if (selectAttributeAfterRefresh != null) {
			o.fileView.selectAttributeInTextedit(selectAttributeAfterRefresh, false);
			selectAttributeAfterRefresh = null;
		}
	}
	
	public void doRefresh() {
		synchronized(lockObject) {
			refresh = true;
		}
	}
	
	public void setSelectContentAfterRefresh(Content content) {
		this.selectContentAfterRefresh = content;
	}

	public void setSelectAttributeAfterRefresh(Attribute attribute) {
		this.selectAttributeAfterRefresh = attribute;
	}
}
