/*
 * Shows the application's template files in a one-column table, with a context menu to open,
 * rename or delete a template. createPartControl loads the list into the templates field, builds
 * the viewer over it and records the current selection in the selected field, which all three
 * actions read. updateTemplates reloads the list from App.getTemplates and refreshes the table. It
 * runs when the part is created, each time the part is activated and after every rename or delete
 * attempt.
 */
package xmltool.rcp.views;

import com.obtavio.misc.Pair;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.Utils;
import xmltool.rcp.misc.DropHandlerFiles;
import xmltool.rcp.views.tools.IPartActivate;
import xmltool.util.rcp.RcpDialogUtils;
import xmltool.util.rcp.RcpMiscUtils;

public class TemplatesView extends ViewPart implements IPartActivate {

    public Operator o;
    /**
     * Set to the view whose createPartControl ran most recently, so other code can reach it
     * statically.
     */
    public static TemplatesView inst = null;

    public static final String ID = "xmltool.rcp.views.templatesView";
    private static final int COLUMN_0_INITIAL_WIDTH = 700;

    /**
     * Each pair holds a template file and a second string that the label shows in parentheses as
     * its rules text; stays null until the first updateTemplates call.
     */
    private ArrayList<Pair<File, String>> templates = null;
    private TableViewer templatesTableViewer;

    private Action deleteTemplateAction;
    private Action renameTemplateAction;
    private Action openTemplateAction;

    /**
     * First element of the current table selection, or null when nothing is selected; the actions
     * act on this single template.
     */
    private Pair<File, String> selected = null;

    @Override
    public void createPartControl(Composite parent) {

        this.o = new Operator();
        inst = this;

        // Loads the list before the viewer exists, so the content provider has a non-null list
        // when setInput fills the table below; the refresh inside is skipped here because the
        // viewer is still null.
        updateTemplates();

        Composite right = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 10;
        layout.numColumns = 1;
        right.setLayout(layout);
        right.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        Label label = new Label(right, SWT.NONE);
        label.setText(L.get("TEMPLATES") + ":");
        label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        templatesTableViewer = new TableViewer(right, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        templatesTableViewer.setContentProvider(new MyContentProvider());

        MyColumnLabelProvider columnsLabels = new MyColumnLabelProvider();
        columnsLabels.createColumns(templatesTableViewer);

        // The content provider ignores this input object and reads the templates field, but
        // setting an input is what makes the viewer fill itself the first time.
        templatesTableViewer.setInput(getViewSite());

        GridData gridData2 = new GridData();
        gridData2.grabExcessHorizontalSpace = true;
        gridData2.grabExcessVerticalSpace = true;
        gridData2.verticalAlignment = GridData.FILL;
        gridData2.horizontalAlignment = GridData.FILL;
        templatesTableViewer.getControl().setLayoutData(gridData2);

        templatesTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                // The table allows multiple selection, but only the first selected element is
                // kept.
                selected = (Pair<File, String>) selection.getFirstElement();
            }
        });

        templatesTableViewer.addOpenListener(new IOpenListener() {
            @Override
            public void open(OpenEvent event) {
                // A double-click or Enter runs the same open action as the context menu.
                openTemplateAction.run();
            }
        });

        DropHandlerFiles.addDropTarget(getSite(), parent);

        createActions();
        createContextMenu();

    }

    @Override
    public void setFocus() {

    }

    @Override
    public void partActivated() {

        // Re-reading on each activation picks up templates added or removed while another part was
        // active.
        updateTemplates();

        AppActions.applyNoFileOpened();
    }

    private void updateTemplates() {

        this.templates = App.getTemplates();

        // Null only during the first call from createPartControl.
        if (templatesTableViewer != null) templatesTableViewer.refresh();
    }

    private void createContextMenu() {
        MenuManager menuMgr = new MenuManager();
        // The menu is emptied and rebuilt by fillContextMenu each time it opens, so the enabled
        // states match the selection at that moment.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager mgr) {
                fillContextMenu(mgr);
            }
        });
        Menu menu = menuMgr.createContextMenu(this.templatesTableViewer.getControl());
        templatesTableViewer.getControl().setMenu(menu);
        // Registering the manager with the site lets other contributions add items to this menu.
        getSite().registerContextMenu(menuMgr, templatesTableViewer);
    }

    private void fillContextMenu(IMenuManager mgr) {

        // All three actions are disabled while nothing is selected, so rename and delete are
        // offered from the menu only with a selected template.
        boolean hasSelection = this.selected != null;

        this.openTemplateAction.setEnabled(hasSelection);
        this.renameTemplateAction.setEnabled(hasSelection);
        this.deleteTemplateAction.setEnabled(hasSelection);

        mgr.add(this.openTemplateAction);
        mgr.add(new Separator());
        mgr.add(this.renameTemplateAction);
        mgr.add(this.deleteTemplateAction);
    }

    private void createActions() {

        // Lets the anonymous Action classes reach this view's site and shell.
        final TemplatesView thisObj = this;

        this.openTemplateAction = new Action(L.get("OPEN")) {
            @Override
            public void run() {

                // The open listener can call this directly, so the selection is checked here too.
                if (selected == null) return;

                App.openFile(thisObj.getSite().getWorkbenchWindow(), selected.getFirst(),
                        Operator.FILE_TYPE_NORMAL);
            }
        };

        this.renameTemplateAction = new Action(L.get("RENAME")) {
            @Override
            public void run() {

                // Strips the extension for the dialog, e.g. "invoice.xml" becomes "invoice"; the
                // check is case-sensitive, so "invoice.XML" is shown whole.
                String filename = selected.getFirst().getName();

                if (filename.endsWith(".xml")) {
                    filename = filename.substring(0, filename.length() - 4);
                }

                String name = RcpDialogUtils.showInputDialog(
                        thisObj.getSite().getWorkbenchWindow(), L.get("RENAME_TEMPLATE"),
                        L.get("ENTER_NEW_NAME") + ":", filename);
                // Null means the dialog was cancelled; nothing is renamed.
                if (name == null) return;

                // ".xml" is appended after cleaning whatever the user typed, even if the typed
                // name already ends with it.
                name = Utils.replaceInvalidCharsForFilename(name) + ".xml";

                // The new file stays in the same directory as the old one.
                File fileDest = new File(selected.getFirst().getAbsoluteFile().getParentFile(), name);

                // An existing template of that name is never overwritten.
                boolean taken = fileDest.exists() && !fileDest.equals(selected.getFirst().getAbsoluteFile());
                // If the name is taken, renameTo is never attempted; otherwise its false return,
                // meaning failure, shows the same error dialog.
                if (taken || !selected.getFirst().renameTo(fileDest)) {
                    MessageDialog.openError(thisObj.getSite().getShell(), L.get("RENAME_FAILED_TITLE"), L.get("RENAME_FAILED"));
                }

                // Reloads whether or not the rename succeeded, so the table shows what is on disk.
                updateTemplates();
            }
        };

        this.deleteTemplateAction = new Action(L.get("DELETE")) {
            @Override
            public void run() {

                boolean ok = RcpDialogUtils.showConfirmDialog(thisObj.getSite().getWorkbenchWindow(),
                        L.get("DELETE_TEMPLATE"), L.get("DELETE_TEMPLATE_CONFIRM"));
                // Returns without deleting when the user does not confirm.
                if (!ok) return;

                // delete returns false on failure; the error message includes the file's absolute
                // path.
                if (!selected.getFirst().delete()) {
                    MessageDialog.openError(thisObj.getSite().getShell(), L.get("ERROR"),
                            L.get("ERROR_OCCURED", selected.getFirst().getAbsolutePath()));
                }

                updateTemplates();
            }
        };

    }

    /**
     * Returns the templates list as it is at each call, so updateTemplates only needs to replace
     * the field and refresh.
     */
    public class MyContentProvider implements IStructuredContentProvider {
        public Object[] getElements(Object inputElement) {
            return templates.toArray();
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * Not a JFace label provider itself; it builds the table column and attaches one.
     */
    public class MyColumnLabelProvider {

        public void createColumns(TableViewer viewer) {

            String[] titles = { "", "", "", "" };
            // Only index 0 is used, because a single column is created.
            int[] bounds = { COLUMN_0_INITIAL_WIDTH, 100, 100, 100 };

            int i = 0;

            // template
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setWidth(bounds[i]);
            col.getColumn().setText(titles[i]);
            col.getColumn().setMoveable(true);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public Image getImage(Object element) {
                    // Every row shows the same shared workbench icon.
                    return PlatformUI.getWorkbench().getSharedImages()
                            .getImage(ISharedImages.IMG_OBJ_ELEMENT);
                }

                @SuppressWarnings("unchecked")
                @Override
                public String getText(Object element) {

                    Pair<File, String> pair = (Pair<File, String>) element;

                    // The label is the file name without ".xml" plus the rules text, e.g.
                    // "order.xml" with "R1" gives "order (R1)".
                    String filename = pair.getFirst().getName();
                    if (filename.endsWith(".xml")) {
                        filename = filename.substring(0, filename.length() - 4);
                    }

                    String text = " (" + L.get("NO_RULES") + ")";

                    // A null or empty second value falls back to the localized NO_RULES text in
                    // parentheses.
                    if (pair.getSecond() != null && pair.getSecond().length() > 0) {
                        text = " (" + pair.getSecond() + ")";
                    }

                    return filename + text;
                }
            });

            RcpMiscUtils.applyTableFullWidth(viewer, col);
        }

    }

}
