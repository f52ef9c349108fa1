/*
 * Eclipse view that lists one Project's files in a table, opens the selected files and highlights
 * files whose XML text contains a search string. createPartControl takes its project from the
 * static nextProject field, so that field must be set before the view is built. It then builds the
 * heading, search row and table, followed by the open action and context menu. The table's content
 * provider reads the project's file list directly, and a search only changes row colours. Opening
 * a file hands the project to the next opened file through Project.nextProject, and setFocus
 * rereads the file list when the project is marked dirty.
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
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Document;

import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.misc.XmlUtils;
import xmltool.rcp.main.ApplicationActionBarAdvisor;
import xmltool.util.rcp.RcpMiscUtils;

/**
 * View for a single project
 */
public class ProjectView extends ViewPart
{
  // Next project to load
  public static Project nextProject = null;
  /**
   * Static handle to the view whose controls were built most recently; each createPartControl call
   * overwrites it.
   */
  public static ProjectView inst = null;
  // View unique ID
  public static final String ID = "xmltool.rcp.views.projectView";
  TableViewer tableViewer;
  Project project = null;
  /**
   * First element of the current table selection, updated by the selection listener; null when the
   * selection is empty.
   */
  ProjectFile selected = null;
  /**
   * The whole current selection, which openFileAction iterates; it stays null until the first
   * selection change.
   */
  IStructuredSelection allSelected = null;
  Action openFileAction;
  Image formImage = null;
  Composite parent;
  Text searchText;
  /**
   * Files whose document text contained the last search string; rows for these files are drawn
   * red. The list is cleared at the start of every search.
   */
  List<ProjectFile> searchResults = new ArrayList<ProjectFile>();

  @Override
  public void createPartControl(Composite parent)
  {
    inst = this;
    this.parent = parent;
    // Create image from the image descriptor
    formImage = RcpMiscUtils.getImageDescriptorApplication("application_form.png").createImage();
    RcpMiscUtils.disposeWith(parent, formImage);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 5;
    layout.marginWidth = 10;
    layout.numColumns = 2;
    parent.setLayout(layout);

    // A null project here makes the title lookups in addChangeActions and setPartName fail, so
    // nextProject must be set first.
    project = ProjectView.nextProject;

    parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    Composite mainArea = addArea(parent);
    addChangeActions(mainArea);
    addSearchControls(mainArea);
    addList(mainArea);
    
    Label label = new Label(mainArea, SWT.NONE);
    label.setText(" ");

    createActions();
    createContextMenu();

    // Restores the saved showRowsWithChildren state, false when absent, onto the global toggle
    // action, which must already exist.
    boolean showRowsWithChildrenOption = AppOptions.getBooleanOption(AppOptions.getMainElement("appState"),
        "showRowsWithChildren", false);
    ApplicationActionBarAdvisor.inst.toggleRowsAction.setChecked(showRowsWithChildrenOption);
    IContextService contextService = PlatformUI.getWorkbench().getService(IContextService.class);
    // Activate the key bindings
    contextService.activateContext("keyBindingsContext");
    setPartName("Template: " + project.getTitle());
    // Refreshes the table without rescanning the directory, so it shows whatever files the project
    // already holds.
    updateProjectFiles(false);
  }

  private void addSearchControls(Composite areaLast)
  {
    Composite composite = new Composite(areaLast, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    searchText = RcpMiscUtils.createText(composite, SWT.BORDER);
    GridData gridData = new GridData();
    // Fixed width
    gridData.widthHint = 200;
    searchText.setLayoutData(gridData);
    // Button to start search
    Button searchButton = new Button(composite, SWT.NONE);
    searchButton.addSelectionListener(new SelectionListener()
    {
      
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        performSearch();
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });
    searchButton.setText(L.get("FIND"));
  }

  /**
   * Parses each project file and serialises it back to UTF-8 text, then runs a case-sensitive
   * substring test on that text rather than on the raw file. Matches are only recorded, not
   * filtered, so the table keeps showing every file. A blank or whitespace-only search leaves the
   * list empty, which removes all highlights.
   */
  private void performSearch()
  {
    String searchString = searchText.getText();
    searchResults.clear();
    if (searchString.trim().length() > 0)
    {
      for (ProjectFile projectFile : project.getProjectFiles())
      {
        Document document = XmlUtils.getDocumentMustExist(projectFile.getFile());
        String docString = XmlUtils.getDocumentAsText(document, "UTF-8");
        if (docString.contains(searchString))
        {
          searchResults.add(projectFile);
        }
      }
    }
    // Update table
    tableViewer.refresh();
  }

  private void addChangeActions(Composite parent)
  {
    // The bold font is tied to the label's lifetime through disposeWith.
    Font font = new Font(App.fontDevice, new FontData("Arial", 9, SWT.BOLD));
    Label label = new Label(parent, SWT.NONE);
    label.setText("Forms in Template: " + "\"" + project.getTitle() + "\"");
    label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    label.setFont(font);
    RcpMiscUtils.disposeWith(label, font);

    // Two-column row holding the add icon and the "add new form" label.
    Composite newFormComposite = getComposite(parent, 2);
    label = new Label(newFormComposite, SWT.NONE);
    label.setImage(RcpMiscUtils.getImageDescriptorApplication("application_form_add.png").createImage());
    RcpMiscUtils.disposeWith(label, label.getImage());
    label = new Label(newFormComposite, SWT.NONE);
    label.setText("(Add New Form...)");
    label.setToolTipText("Click here to add a new form");
    label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    label.addMouseListener(new MouseListener()
    {
      public void mouseUp(MouseEvent e){}

      public void mouseDown(MouseEvent e)
      {
        throw new IllegalStateException("Nicht implementiert");
      }

      public void mouseDoubleClick(MouseEvent e)
      {
      }
    });
    label = new Label(parent, SWT.NONE);
    label.setText("");
    label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
  }

  private void addList(Composite parent)
  {
    // SWT.MULTI allows several rows to be selected, and openFileAction opens each of them.
    tableViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    tableViewer.setContentProvider(new ListContentProvider());
    ListLabelProvider columnsLabels = new ListLabelProvider();
    columnsLabels.createColumns(tableViewer);
    // The site object only serves as input; getElements ignores its argument and returns the
    // project's current files.
    tableViewer.setInput(getViewSite());
    GridData gridData = new GridData();
    // Let it grow
    gridData.grabExcessVerticalSpace = true;
    tableViewer.getControl().setLayoutData(gridData);
    tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent event)
      {
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        selected = (ProjectFile) selection.getFirstElement();
        allSelected = selection;
      }
    });
    tableViewer.addOpenListener(new IOpenListener()
    {
      public void open(OpenEvent event)
      {
        // An open event, such as a double-click, opens every selected file, not just the row that
        // was clicked.
        openFileAction.run();
      }
    });
  }

  /**
   * One-column white composite aligned to the top left that takes spare vertical space;
   * INHERIT_DEFAULT lets its children show the white background.
   */
  public Composite addArea(Composite parent)
  {
    Composite current = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 5;
    layout.marginWidth = 10;
    layout.numColumns = 1;
    current.setLayout(layout);
    current.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    current.setBackgroundMode(SWT.INHERIT_DEFAULT);
    GridData data = new GridData(SWT.LEFT, SWT.TOP, false, true);
    current.setLayoutData(data);
    return current;
  }

  /**
   * Unlike addArea, this sets no layout data and no background inheritance, so its children keep
   * their own backgrounds.
   */
  public Composite getComposite(Composite parent, int numColumns)
  {
    Composite current = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    layout.numColumns = numColumns;
    current.setLayout(layout);
    current.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    return current;
  }

  public class ListContentProvider implements IStructuredContentProvider
  {
    public void dispose()
    {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    /**
     * Builds a fresh array on each call, so a refresh picks up changes that Project.read made to
     * the list.
     */
    public Object[] getElements(Object inputElement)
    {
      return project.getProjectFiles().toArray();
    }

  }

  public class ListLabelProvider
  {
    /**
     * Pure red, used for rows that are in searchResults.
     */
    Color highlightColor = new Color(App.fontDevice, 255, 0, 0);

    public void createColumns(TableViewer tableViewer)
    {
      TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
      column.getColumn().setWidth(400);
      column.getColumn().setText("");
      column.getColumn().setMoveable(true);
      column.setLabelProvider(new ColumnLabelProvider()
      {
        @Override
        public Image getImage(Object obj)
        {
          return formImage;
        }

        @Override
        public String getText(Object obj)
        {
          ProjectFile projectFile = (ProjectFile) obj;
          String filename = projectFile.getFilename();
          // Long names are shortened to the first 8 and last 60 characters; a 100-character name
          // becomes 8 + 3 + 60 = 71 characters.
          int len = filename.length();
          if (len > 70)
          {
            filename = filename.substring(0, 8) + "..." + filename.substring(len - 60);
          }
          return projectFile.getTitle() + " (" + filename + ")";
        }

        @Override
        public Color getForeground(Object element)
        {
          // Returning null lets the table use its default foreground.
          if (searchResults.contains(element))
          {
            return highlightColor;
          }
          // default
          return null;
        }
      });
    }

  }

  private void createActions()
  {
    final ProjectView thisObj = this;
    openFileAction = new Action(L.get("OPEN"))
    {
      @Override
      public void run()
      {
        // Nothing happens before the first selection event because allSelected starts as null.
        if (allSelected == null)
        {
          return;
        }
        Iterator<?> it = allSelected.iterator();
        while (it.hasNext())
        {
          ProjectFile projectFile = (ProjectFile) it.next();
          openProjectFile(projectFile.getFile());
        }
      }
    };
  }

  // Open a file
  public void openProjectFile(File file)
  {
    // The default ruleset is read from the customised option path forms/ruleset.
    String defaultRuleset = AppOptions.getCustomizedOption(new String[] { "forms", "ruleset" });
    // Sets the static hand-over field before opening, so the file opened next is linked to this
    // view's project.
    Project.nextProject = project;
    AppActions.openFile(this.getSite().getWorkbenchWindow(), file, defaultRuleset);
  }

  /**
   * With rereadFiles true, the project first rescans its location directory; the null check covers
   * calls made before addList has created the table.
   */
  public void updateProjectFiles(boolean rereadFiles)
  {
    if (rereadFiles)
    {
      project.read();
    }
    if (tableViewer != null)
    {
      tableViewer.refresh();
    }
  }
  
  private void createContextMenu()
  {
    MenuManager menuMgr = new MenuManager();
    // The menu is emptied before each display and rebuilt by fillContextMenu, so the open action
    // is never added twice.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener()
    {
      public void menuAboutToShow(IMenuManager mgr)
      {
        ProjectView.this.fillContextMenu(mgr);
      }
    });
    Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
    tableViewer.getControl().setMenu(menu);
    // Registering with the site lets workbench extensions add their own entries to this menu.
    getSite().registerContextMenu(menuMgr, tableViewer);
  }

  private void fillContextMenu(IMenuManager mgr)
  {
    mgr.add(openFileAction);
    mgr.add(new Separator());
  }

  @Override
  public void setFocus()
  {
    // Files flagged as changed elsewhere show up lazily when the view gains focus; the dirty flag
    // is cleared only after the reread.
    if (project.getIsDirty())
    {
      updateProjectFiles(true);
      project.setDirty(false);
    }
  }

  public Composite getParent()
  {
    return parent;
  }

  public void redraw()
  {
    Composite tabFolder = parent.getParent().getParent();
  }

  public Project getProject()
  {
    return project;
  }

}
