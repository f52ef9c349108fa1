/*
 * Shows the list of recently opened templates as a workbench view and opens a chosen template in
 * the project view. The list is read from ProjectsManager when the part is created, and the
 * table's content provider hands it to a multi-select table. A selection listener records the
 * current selection in selected and allSelected, which the Open and Remove actions iterate.
 * Double-clicking a row or using the context menu runs those actions, and clicking the "Open a
 * Template..." label goes through the same openProject path. The layout puts a browser to the left
 * of a draggable vertical sash and the white selection pane to its right.
 */
package xmltool.projects;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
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
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.misc.RcpStuff;
import xmltool.rcp.main.ApplicationActionBarAdvisor;
import xmltool.rcp.misc.DropHandlerFiles;
import xmltool.util.rcp.RcpDialogUtils;
import xmltool.util.rcp.RcpMiscUtils;
import xmltool.util.rcp.RcpQueryUtils;

public class ProjectsView extends ViewPart {
	// resources
	Image IMAGE_FOLDER;

	// instances
	public Operator o;

	public static final String ID = "xmltool.rcp.views.projectsView";

	// state
	List<Project> projects = new ArrayList<Project>();

	// layout
	TableViewer tableViewer;

	Project selected = null;
	/**
	 * Holds the whole latest table selection. Both actions iterate it, and both do nothing while
	 * it is still null, that is, before the first selection event.
	 */
	IStructuredSelection allSelected = null;

	// actions
	Action openFileAction;
	/**
	 * Both actions are built by createActions and added by fillContextMenu; openFileAction is also
	 * run by the table's open listener.
	 */
	Action removeEntryAction;

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		o = new Operator();

		// The folder image is created once per instance and tied to the parent composite, so it is
		// released when the view's controls are disposed.
		if (IMAGE_FOLDER == null) {
			IMAGE_FOLDER = RcpMiscUtils.getImageDescriptorApplication("folder.png").createImage();
			RcpMiscUtils.disposeWith(parent, IMAGE_FOLDER);
		}

		// load projects from file
		projects = ProjectsManager.readProjects();

		// The sash is created before both panes because their FormAttachments are anchored to it.
		final Sash sash = new Sash(parent, SWT.VERTICAL);

		Composite selectionPane = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		layout.numColumns = 1;
		selectionPane.setLayout(layout);
		selectionPane.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE)); // selection
																					// pane
																					// white;

		Browser b = new Browser(parent, SWT.NONE);
		b.setText("no browser text");

		{
			// This two-column grid puts the folder image and the clickable label side by side on
			// one row.
			Composite selectProjectComposite = new Composite(selectionPane, SWT.NONE);
			layout = new GridLayout();
			layout.marginHeight = 25;
			layout.marginWidth = 0;
			layout.numColumns = 2;
			selectProjectComposite.setLayout(layout);
			selectProjectComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE)); // selection
																										// pane
																										// white;

			// image
			Label label = new Label(selectProjectComposite, SWT.NONE);
			label.setImage(IMAGE_FOLDER);

			// select project
			label = new Label(selectProjectComposite, SWT.NONE);
			label.setText("Open a Template...");
			label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE)); // selection
																						// pane
																						// white;
			Font font1 = new Font(App.fontDevice, new FontData("Tahoma", 10, SWT.NORMAL));
			label.setFont(font1);
			RcpMiscUtils.disposeWith(label, font1);
			label.setToolTipText("Click to open template");

			label.addMouseListener(new MouseListener() {
				public void mouseDoubleClick(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
					// The chosen directory goes straight to openProject, which ignores a null
					// result.
					openProject(RcpDialogUtils.pickDirectory());
				}

				public void mouseUp(MouseEvent e) {
				}
			});

			// This label goes into selectionPane, not the two-column composite, so it takes its
			// own row above the table.
			label = new Label(selectionPane, SWT.NONE);
			label.setText(L.get("OPENED_RECENTLY") + ":");
			label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE)); // selection
																						// pane
																						// white;
		}

		// MULTI lets several rows be selected, and the actions then act on every selected project.
		tableViewer = new TableViewer(selectionPane, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		tableViewer.setContentProvider(new MyContentProvider());

		MyColumnLabelProvider columnsLabels = new MyColumnLabelProvider();
		columnsLabels.createColumns(tableViewer);
		// The input is never read, because MyContentProvider always returns the projects list
		// whatever the input is.
		tableViewer.setInput(getViewSite());

		GridData gridData = new GridData();
		gridData.heightHint = 400;
		tableViewer.getControl().setLayoutData(gridData);

		// The tooltip lists each selected location on its own line; for example, selecting "/a"
		// and "/b" yields "/a\n/b". With an empty selection, getFirstElement gives null and the
		// loop adds nothing.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				selected = (Project) selection.getFirstElement();
				allSelected = selection;
				Iterator it = selection.iterator();
				String tooltip = "";
				while (it.hasNext()) {
					Project current = (Project) it.next();
					if (!tooltip.equals("")) {
						tooltip += "\n";
					}
					tooltip += current.getLocation();
				}
				tableViewer.getControl().setToolTipText(tooltip);
			}
		});
		tableViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				// This works because createActions runs later in createPartControl, before any
				// open event can be delivered.
				openFileAction.run();
			}
		});

		FormLayout form = new FormLayout();
		parent.setLayout(form); // This is the top level one

		// Browser
		final int limit = 20, percent = 60;
		FormData browserData = new FormData();
		browserData.left = new FormAttachment(0, 0);
		// The browser fills everything left of the sash, and the selection pane fills
		// everything to its right.
		browserData.right = new FormAttachment(sash, 0);
		browserData.top = new FormAttachment(0, 0);
		browserData.bottom = new FormAttachment(100, 0);
		b.setLayoutData(browserData);

		// Sash
		final FormData sashData = new FormData();
		sashData.left = new FormAttachment(percent, 0);
		sashData.top = new FormAttachment(0, 0);
		sashData.bottom = new FormAttachment(100, 0);
		sash.setLayoutData(sashData);
		// The drag position is clamped to [limit, clientWidth - sashWidth - limit]. For example,
		// with width 1000 and sash width 3, right is 977, so a drag to 990 lands at 977 and a drag
		// to 5 lands at 20. Writing e.x back also limits the drag feedback. The new attachment is
		// an absolute pixel offset, so after a drag the sash no longer follows the 60% share.
		sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				Rectangle sashRect = sash.getBounds();
				Rectangle shellRect = parent.getClientArea();
				int right = shellRect.width - sashRect.width - limit;
				e.x = Math.max(Math.min(e.x, right), limit);
				// The layout is redone only when the position actually changed.
				if (e.x != sashRect.x) {
					sashData.left = new FormAttachment(0, e.x);
					parent.layout();
				}
			}
		});

		// Select project pane
		FormData selectionPaneData = new FormData();
		selectionPaneData.left = new FormAttachment(sash, 0);
		selectionPaneData.right = new FormAttachment(100, 0);
		selectionPaneData.top = new FormAttachment(0, 0);
		selectionPaneData.bottom = new FormAttachment(100, 0);
		selectionPane.setLayoutData(selectionPaneData);

		// accept dropped files
		DropHandlerFiles.addDropTarget(getSite(), parent);

		// createActions must come before createContextMenu, because fillContextMenu adds the
		// action fields and would otherwise add nulls.
		createActions();
		createContextMenu();

		// The option defaults to false, and its value sets the checked state of the global toggle
		// action.
		boolean showRowsWithChildren = AppOptions.getBooleanOption(AppOptions.getMainElement("appState"), "showRowsWithChildren", false); // default
																																						// is
																																						// to
																																						// hide
		ApplicationActionBarAdvisor.inst.toggleRowsAction.setChecked(showRowsWithChildren);

		// activate keyBindings
		IContextService contextService = PlatformUI.getWorkbench().getService(IContextService.class);
		contextService.activateContext("keyBindingsContext");

		setPartName("Templates");

		updateProjects();
	}

	/**
	 * A new Project is read only when no project view exists. Otherwise dir is ignored and the
	 * existing view is just activated.
	 */
	private void openProject(File dir) {
		if (dir == null) {
			return;
		}

		IViewPart viewFound = RcpQueryUtils.getView(App.window, "xmltool.rcp.views.projectView");
		if (viewFound == null) {
			// open new view
			Project project = Project.createProject(dir.getName(), dir.getAbsolutePath());
			// If the read fails, a warning is shown and nothing is handed to the project view or
			// registered with ProjectsManager.
			boolean ok = project.read();
			if (!ok) {
				RcpStuff.showWarning("CANNOT_READ_PROJECT_TITLE", "CANNOT_READ_PROJECT");
				return;
			}

			// The static handoff must be set before openOrSelectProjectView, because the view it
			// creates takes its project from nextProject.
			ProjectView.nextProject = project; // set nextProject, next
												// created projectEditor will
												// use this one

			openOrSelectProjectView();

			// The project is enhanced only after the view has been shown, and the view is then
			// redrawn.
			project.enhanceProject();
			ProjectView.inst.redraw();

			ProjectsManager.addProject(project);
		} else {
			// select existing view
			openOrSelectProjectView();
		}
	}

	private void openOrSelectProjectView() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		try {
			// VIEW_ACTIVATE creates the view when it is absent and activates it otherwise; a
			// PartInitException is reported as a generic error.
			window.getActivePage().showView("xmltool.rcp.views.projectView", null, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			RcpStuff.showGenericError(e);
		}
	}

	public void updateProjects() {
		// The null check allows calls before createPartControl has built the table.
		if (tableViewer != null) {
			tableViewer.refresh();
		}
	}

	/**
	 * Refreshes the project list when the view gets the focus.
	 */
	public void setFocus() {
		updateProjects();
	}

	public class MyContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			// A new array is built from the projects field on each refresh, so the table shows
			// whatever that list holds at that moment.
			return projects.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	public class MyColumnLabelProvider {
		public void createColumns(TableViewer viewer) {
			TableViewerColumn column;

			/*
			 * Description
			 */
			column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setWidth(400);
			column.getColumn().setText("");
			column.getColumn().setMoveable(true);
			column.setLabelProvider(new ColumnLabelProvider() {
				public Image getImage(Object element) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
				}

				public String getText(Object element) {
					Project project = (Project) element;

					String location = project.getLocation();
					int len = location.length();
					// A location longer than 70 characters keeps its first 8 characters, then
					// "...", then its last 60, giving 71 characters. For a 100-character path this
					// is characters 0–7, "...", then 40–99.
					if (len > 70) {
						location = location.substring(0, 8) + "..." + location.substring(len - 60);
					}
					return project.getTitle() + " (" + location + ")";
				}
			});
		}
	};

	private void createActions() {
		final ProjectsView thisObj = this;

		// open entry
		openFileAction = new Action(L.get("OPEN")) {
			// Each selected project is passed to openProject. Once the first one has opened the
			// project view, the later iterations take the existing-view branch and only activate
			// it.
			public void run() {
				if (allSelected == null) {
					return;
				}
				Iterator<Project> it = allSelected.iterator();
				while (it.hasNext()) {
					Project current = it.next();
					openProject(new File(current.getLocation()));
				}
			}
		};

		// remove entry
		removeEntryAction = new Action(L.get("REMOVE_ENTRY")) {
			// Each selected project is removed through ProjectsManager before a single refresh at
			// the end.
			public void run() {
				if (allSelected == null) {
					return;
				}
				Iterator it = allSelected.iterator();
				while (it.hasNext()) {
					Project current = (Project) it.next();
					ProjectsManager.removeProject(current);
				}

				// final refresh
				updateProjects();
			}
		};
	};

	private void createContextMenu() {
		// Create menu manager.
		MenuManager menuMgr = new MenuManager();
		// The menu is cleared each time it is shown and refilled by fillContextMenu, so entries
		// are not added twice.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		});

		// Create menu.
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);

		// Register menu for extension.
		getSite().registerContextMenu(menuMgr, tableViewer);
	}

	private void fillContextMenu(IMenuManager mgr) {
		mgr.add(openFileAction);
		mgr.add(new Separator());
		mgr.add(removeEntryAction);
	}
}
