/*
 * Lists the undo history of the editor view held in App.viewSelected in a three-column table,
 * newest entry first, and lets the user undo or redo up to a chosen entry from a context menu. A
 * checkbox on the view's toolbar chooses whether entries that can be redone are listed too. Each
 * refresh also passes that choice to the undo manager through setMode. fillToolbar must run before
 * the table gets its input, because the content provider reads the checkbox action. The selection
 * listener keeps the chosen entry in selected; the undo and redo actions pass it to stepTo and
 * then call updateList.
 */
package xmltool.rcp.views;

import com.obtavio.xml.undo.ActionPerformed;
import com.obtavio.xml.undo.UndoManager;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;

import xmltool.Operator;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.rcp.main.ApplicationActionBarAdvisor;
import xmltool.util.rcp.RcpMiscUtils;

public class UndoView extends ViewPart {

    public Operator o;

	public static final String ID = "xmltool.rcp.views.undoView";

	TableViewer undoTableViewer;
	/**
	 * First selected history entry, or null when nothing is selected.
	 */
	ActionPerformed selected = null;

    Action clearAction;
    Action undoSelectedAction;
    Action redoSelectedAction;
    /**
     * Created in fillToolbar, which createPartControl calls first; the content provider
     * dereferences it on every refresh.
     */
    Action showRedoItemsAction = null;

    public void createPartControl(Composite parent) {

		// Must come before setInput below, which calls getElements and reads showRedoItemsAction.
		fillToolbar();

		Composite right = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		layout.numColumns = 1;
		right.setLayout(layout);

		Label label = new Label(right, SWT.NONE);
		label.setText("bla:");
		label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		undoTableViewer = new TableViewer(right, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		undoTableViewer.setContentProvider(new MyContentProvider());

		MyColumnLabelProvider columnsLabels = new MyColumnLabelProvider();
		columnsLabels.createColumns(undoTableViewer);

		undoTableViewer.setInput(getViewSite());

		undoTableViewer.getTable().setLinesVisible(true);
		undoTableViewer.getTable().setHeaderVisible(true);

		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 200;
		undoTableViewer.getControl().setLayoutData(gridData);

		undoTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				selected = (ActionPerformed) selection.getFirstElement();
			}
		});

		undoTableViewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				clearAction.run();
			}
		});

		FormLayout form = new FormLayout();
		parent.setLayout(form);

		createActions();
		createContextMenu();

		// Reads the saved "showRowsWithChildren" flag from the "appState" element, defaulting to
		// false, and sets the check state of the advisor's toggleRowsAction to match;
		// ApplicationActionBarAdvisor.inst must already be set.
		boolean checked = AppOptions.getBooleanOption(AppOptions.getMainElement("appState"),
				"showRowsWithChildren", false);

		ApplicationActionBarAdvisor.inst.toggleRowsAction.setChecked(checked);

        IContextService contextService = PlatformUI.getWorkbench().getService(
                IContextService.class);
        // Activates the context with this id through the workbench context service.
        contextService.activateContext("keyBindingsContext");

        setPartName("myUndo");
	}

	/**
	 * A refresh calls getElements again, which re-reads the manager's history and the checkbox
	 * state.
	 */
	public void updateList() {

		if (undoTableViewer != null) undoTableViewer.refresh();
	}

	@Override
	public void setFocus() {

	}

    public class MyContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {

            // With no editor view selected, the table is empty.
            if (App.viewSelected == null) return new ActionPerformed[0];

            ArrayList<ActionPerformed> reverseList = new ArrayList<ActionPerformed>();

            // Refreshing the list also changes the manager's mode to match the checkbox.
            App.viewSelected.o.undoManager.setMode(showRedoItemsAction.isChecked());
            if (showRedoItemsAction.isChecked()) reverseList.addAll(App.viewSelected.o.undoManager
                    .getActionsPerformed());
            else reverseList.addAll(App.viewSelected.o.undoManager.getUndoActionsOnly());

            // The manager's lists are reversed so the newest entry is at the top, e.g. history A,
            // B, C shows rows C, B, A.
            Collections.reverse(reverseList);

            return reverseList.toArray();
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

	public class MyColumnLabelProvider {

		public void createColumns(TableViewer viewer) {

			// Four titles and widths are declared, but only the first three are used by the three
			// columns below.
			String[] titles = { "a", "b", "c", "d" };
			int[] bounds = { 400, 100, 100, 100 };

			// i is incremented before each further column, which takes the next width and title.
			int i = 0;

			// type
			TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(bounds[i]);
			col.getColumn().setText(titles[i]);
			col.getColumn().setMoveable(true);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public Image getImage(Object element) {
					return PlatformUI.getWorkbench().getSharedImages()
							.getImage(ISharedImages.IMG_OBJ_ELEMENT);
				}

				@Override
				public String getText(Object element) {

					ActionPerformed action = (ActionPerformed) element;

					// The entry the manager reports as current is marked with a leading "*"; the
					// match is by identity.
					ActionPerformed currentAction = App.viewSelected.o.undoManager.getCurrentAction();

					if (action == currentAction) return "*" + action.getTypeString();

					return action.getTypeString();
				}
			});

			// old
			i++;
			col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(bounds[i]);
			col.getColumn().setText(titles[i]);
			col.getColumn().setMoveable(true);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public Image getImage(Object element) {
					return null;
				}

				@Override
				public String getText(Object element) {
					ActionPerformed action = (ActionPerformed) element;
					return action.getOldValueLabel();
				}
			});

			// new
			i++;
			col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(bounds[i]);
			col.getColumn().setText(titles[i]);
			col.getColumn().setMoveable(true);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public Image getImage(Object element) {
					return null;
				}

				@Override
				public String getText(Object element) {
					ActionPerformed action = (ActionPerformed) element;
					return action.getNewValueLabel();
				}
			});

		}

	}

	private void createActions() {

		this.clearAction = new Action("clear") {
			@Override
			public void run() {}
		};

		this.undoSelectedAction = new Action("undo") {
			@Override
			public void run() {

				// Without a selected entry or an editor view there is no history to step through.
				if (selected == null || App.viewSelected == null) return;

				stepTo(App.viewSelected.o.undoManager, selected, true);
				updateList();
			}
		};

		this.redoSelectedAction = new Action("redo") {
			@Override
			public void run() {

				if (selected == null || App.viewSelected == null) return;

				stepTo(App.viewSelected.o.undoManager, selected, false);
				updateList();
			}
		};

	}

	/**
	 * Undoes (or redoes) step by step through the manager until the entry is undone (or applied),
	 * so the history pointer, the file view and the undo buttons follow. Stops at a refused step;
	 * an entry the listed history does not hold is left alone.
	 */
	private static void stepTo(UndoManager manager, ActionPerformed entry, boolean undo) {
		// Entries not in the full history are ignored before any step is taken.
		if (!manager.getActionsPerformed().contains(entry)) return;
		// Example with undo entries A, B, C and entry B in undo mode: C is undone, B is still
		// listed, B is undone, and the loop ends with only A left; redo mode loops while the entry
		// is absent.
		while (manager.getUndoActionsOnly().contains(entry) == undo) {
			int applied = manager.getUndoActionsOnly().size();
			if (undo) manager.undo(); else manager.redo();
			// An unchanged count means the manager made no step, so the loop returns instead of
			// spinning forever.
			if (manager.getUndoActionsOnly().size() == applied) return;
		}
	}

	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager();
		// The menu is rebuilt each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		});
		Menu menu = menuMgr.createContextMenu(this.undoTableViewer.getControl());
		undoTableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, undoTableViewer);
	}

	private void fillContextMenu(IMenuManager mgr) {

		mgr.add(this.clearAction);
		mgr.add(new Separator());
		mgr.add(this.undoSelectedAction);
		mgr.add(this.redoSelectedAction);
	}

	private void fillToolbar() {

		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();

		// A checkbox action toggles its state before run, so updateList sees the new state.
		this.showRedoItemsAction = new Action("show", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				updateList();
			}
		};
		this.showRedoItemsAction.setImageDescriptor(RcpMiscUtils
				.getImageDescriptorApplication("refresh2.png"));
		// Starts unchecked, so only undo entries are listed at first.
		this.showRedoItemsAction.setChecked(false);

		toolbarManager.add(this.showRedoItemsAction);
	}

}
