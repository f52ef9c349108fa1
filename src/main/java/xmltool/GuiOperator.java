/*
 * Ties the part lifecycle events of a workbench page to the application's shared static state.
 * When a FileView is activated it becomes App's selected view, and the preview is reloaded if it
 * shows another file. Any part that implements IPartActivate is also notified. When a FileView
 * closes, its XML editor is forced closed, preferences are reread for a preferences file, and
 * static references to the closed view are cleared. Once no views remain, the no-file state is
 * applied.
 */
package xmltool;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor;

import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.misc.GuiActions;
import xmltool.projects.ProjectView;
import xmltool.rcp.views.FileView;
import xmltool.rcp.views.PreviewView;
import xmltool.rcp.views.tools.IPartActivate;
import xmltool.util.rcp.RcpQueryUtils;

/**
 *These GUI operations are applied to the whole application. 
 */
public class GuiOperator {

	/**
	 * Initializes listeners for FileViews, call this when GUI's created.
	 * @param page the workbench page to listen on
	 */
	public static void initPageListeners(IWorkbenchPage page)
	{
		page.addPartListener(new IPartListener() {
			public void partActivated(IWorkbenchPart part) {
				if(part instanceof FileView) {
					// The selection is stored in App first, then the preview reload and the view's
					// own partActivated call run afterward.
					App.setViewSelected((FileView)part);
					if(PreviewView.inst!=null) {
						PreviewView.inst.reloadIfOtherFile();
					}
					App.viewSelected.partActivated();
				}
				else if(part instanceof PreviewView) {
					PreviewView v = (PreviewView)part;
					v.reloadIfOtherFile();
				}

				// This is checked separately rather than as an else branch, so a FileView or
				// PreviewView that also implements IPartActivate is notified too.
				if(part instanceof IPartActivate) {
					IPartActivate partActivate = (IPartActivate)part;
					partActivate.partActivated();
				}
			}

			@SuppressWarnings("deprecation")
			public void partClosed(IWorkbenchPart part) {
				if(part instanceof FileView)
				{
					FileView view = ((FileView)part);
					if(view.o!=null) {
						if(view.o.textedit!=null) {
							XMLEditor editor = (XMLEditor)view.o.textedit.getEditor(false);
							if(editor!=null) {
								editor.forceClose();
							}
						}
						// Closing a file of the preferences type makes the application reread the
						// user preferences.
						if(view.o.fileType==Operator.FILE_TYPE_PREFERENCES) {
							AppOptions.readUserPreferences(false);
						}
					}
					//Remove if already referenced
					if(view.equals(App.prevFileViewSelected)) {
						// Clears App's previous-selection reference so it never points at a closed
						// view.
						App.prevFileViewSelected = null;
					}
					if(PreviewView.inst!=null) {
						PreviewView.inst.reloadIfOtherFile();
					}
				}
				else if(part instanceof XMLEditor) {
					//Nothing to do for editors
				}
				else if(part instanceof PreviewView) {
					// Clearing the static instance makes the null checks in the other handlers
					// skip the preview once it has closed.
					PreviewView.inst = null;
				}
				else if(part instanceof ProjectView) {
					//Try closing project
					ProjectView.inst.getProject().onclose();
					// The static instance is cleared only after onclose, because onclose reaches
					// the project through it.
					ProjectView.inst = null;
				}
				@SuppressWarnings("deprecation")
				IWorkbenchWindow window = part.getSite().getWorkbenchWindow();
				// This runs for every closed part type, so closing the last view of any kind
				// switches the application to its no-file state.
				if(RcpQueryUtils.getViewsCount(window)==0) {
					AppActions.applyNoFileOpened();
				}
			}

			public void partBroughtToTop(IWorkbenchPart part) {}

			public void partDeactivated(IWorkbenchPart part) {}

			public void partOpened(IWorkbenchPart part) {
				if(part instanceof FileView)
				{
					// The preference defaults to false when unset, so the active editor is
					// minimized only when the user has turned this on.
					boolean texteditMinimized = AppOptions.getUserPreferenceBoolean(AppOptions.TEXTEDIT_MINIMIZED,false);
					if(texteditMinimized)
					{
						GuiActions.setActiveEditorMinimized(part.getSite().getWorkbenchWindow());
					}
				}
			}
		});
		
		// All callbacks of this second listener are empty, so reference-level part events cause no
		// action.
		page.addPartListener(new IPartListener2() {
			public void partActivated(IWorkbenchPartReference partRef) {
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			public void partOpened(IWorkbenchPartReference partRef) {
			}

			public void partHidden(IWorkbenchPartReference partRef) {
			}

			public void partVisible(IWorkbenchPartReference partRef) {
			}

			public void partInputChanged(IWorkbenchPartReference partRef) {
			}
		});
	}
}
