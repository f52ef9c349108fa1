/*
 * A resizable dialog for viewing and editing the namespaces collected from one JDOM element.
 * refreshList loads the namespaces field from XmlUtils.getAllNamespaces, and a one-column table
 * shows it; selecting a row records that Namespace in selected. The add, change-URI and delete
 * buttons each make their edit through App.viewSelected.o right away and then call refreshList,
 * which clears the selection and reloads the list. The button bar holds only OK, because every
 * edit is already applied by the time the dialog closes.
 */
package xmltool.dialogs;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.jdom2.Element;
import org.jdom2.Namespace;

import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.XmlUtils;
import xmltool.util.rcp.RcpDialogUtils;

public class ModifyNamespacesDialog extends Dialog {

	Text text1, text2;
	String name = null, value = null;
	/**
	 * Created in createDialogArea and null before that, which refreshList checks so the
	 * constructor can load the list early.
	 */
	TableViewer namespacesTableViewer;
	Element element = null;
	/**
	 * Backing list read by NamespacesContentProvider; each refreshList replaces it with a freshly
	 * collected list.
	 */
	ArrayList<Namespace> namespaces = null;
	/**
	 * Namespace of the selected table row, or null when nothing is selected; the change and delete
	 * buttons refuse to act while it is null.
	 */
	Namespace selected = null;
    IWorkbenchWindow window = null;

	public ModifyNamespacesDialog(IWorkbenchWindow window, Element element) {
		super(window.getShell());
		this.window = window;
		this.element = element;
		// Loads namespaces before the dialog area exists, so the table has data as soon as
		// setInput is called.
		refreshList();
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	private void refreshList(){
		// Cleared so that an edit button cannot act on an entry from the list that is about to be
		// replaced.
		selected = null;
		namespaces = XmlUtils.getAllNamespaces(element);
		if (namespacesTableViewer != null)
			namespacesTableViewer.refresh();
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(L.get("MANAGE_NAMESPACES"));
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Layout parentLayout = parent.getLayout();
		// This cast is unconditional, so the parent must use a GridLayout; the two columns put
		// each label to the left of its control.
		GridLayout layout = (GridLayout) parentLayout;
		layout.numColumns = 2;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;

		Label label1 = new Label(parent, SWT.NONE);
		label1.setText(L.get("NAME_SPACES") + ":");

		namespacesTableViewer = new TableViewer(parent, SWT.SINGLE
				| SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		namespacesTableViewer
				.setContentProvider(new NamespacesContentProvider());
		NamespacesLabelProvider columnsLabels = new NamespacesLabelProvider();
		columnsLabels.createColumns(namespacesTableViewer);
		// NamespacesContentProvider ignores the input object and reads the namespaces field, so
		// passing this only triggers the first fill.
		namespacesTableViewer.setInput(this);

		namespacesTableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {

					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection selection = (IStructuredSelection) event
								.getSelection();
						// With SWT.SINGLE at most one row can be selected, so the first element is
						// the whole selection; an empty selection gives null.
						selected = (Namespace) selection.getFirstElement();
					}
				});

		// An empty label fills the left column so the button row lines up under the table.
		Label label2 = new Label(parent, SWT.NONE);
		label2.setText("");
		
		Composite actions = new Composite(parent, SWT.NONE);
		actions.setLayout(new GridLayout(3, false));
		addAddButton(actions);
		addChangeButton(actions);
		addDeleteButton(actions);
		
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;
		// The table grows with the dialog in both directions; heightHint gives it a starting
		// height of 70 pixels.
		data.heightHint = 70;
		namespacesTableViewer.getControl().setLayoutData(data);
		
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		actions.setLayoutData(data);
		
		return super.createDialogArea(parent);
	}
	
	/**
	 * Guard shared by the change and delete buttons: when no row is selected it shows a warning
	 * and returns false.
	 */
	private boolean checkItemSelected(){
		if (selected == null){
			MessageDialog.openWarning(window.getShell(), L.get("NO_SELECTION"),  L.get("PLEASE_SELECT_NS"));
			return false;
		}
		return true;
	}
	
	private void addAddButton(Composite parent) {
		Button button = new Button(parent, SWT.NONE);
		button.setText(L.get("ADD") + "...");
		button.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// The two fields take the prefix and the URI, and both start empty.
				TwoValuesInputDialog d = new TwoValuesInputDialog(window
						.getShell(), L.get("CREATE_NS"),
						L.get("PREFIX"), L.get("URI"), "","");
				int ret = d.open();
				// On any return other than OK, nothing is added.
				if (ret == Window.OK){
					try {
						App.viewSelected.o.addNamespace(element, d.getValue1(), d.getValue2());
					} catch (Exception ex) {
				        // An exception from adding is shown with its message, and the list is
				        // refreshed either way.
				        MessageDialog.openError(window
                                .getShell(), L.get("ERROR"), L.get("ADD_NS_ERROR", ex.getMessage()));
					}
					refreshList();
				}

			}
		});
	}

	private void addChangeButton(Composite parent) {
		Button button = new Button(parent, SWT.NONE);
		button.setText(L.get("CHANGE_URI"));
		button.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (!checkItemSelected())
					return;

				// The input dialog is prefilled with the current URI; a null result or a blank
				// entry leaves everything unchanged.
				String entered = RcpDialogUtils.showInputDialog(window, L.get("CHANGE_URI"),L.get("ENTER_NEW_URI"), selected.getURI());
				
				if (entered == null || entered.trim().length()==0)
					return;
				try {
					ArrayList<Element> elementsNsRemoveFrom = new ArrayList <Element>();
					// The old namespace is removed first, and the list handed in here is read back
					// below. Every element in that list is moved onto the newly added prefixed
					// namespace.
					App.viewSelected.o.removeNamespace(element, selected.getPrefix(), elementsNsRemoveFrom);
					Namespace created = null;
					// An empty prefix marks the default namespace, which is set again through
					// setDefaultNamespace. A prefixed namespace is re-added under the same prefix
					// with the new URI, and elements are reassigned only in that case and only
					// when a Namespace comes back.
					if (selected.getPrefix().equals("")){
						created = App.viewSelected.o.setDefaultNamespace(element, entered);
					} else {
						created = App.viewSelected.o.addNamespace(element, selected.getPrefix(), entered);
						if (created != null){
							for (Element curr:elementsNsRemoveFrom){
								curr.setNamespace(created);
							}
						}
						
					}
				} catch (Exception ex) {
			        // The list is still refreshed after an error, because the removal may already
			        // have gone through before the failure.
			        MessageDialog.openError(window
                            .getShell(), L.get("ERROR"), L.get("CHANGE_NS_ERROR", ex.getMessage()));
				}
				refreshList();
			}
		});
	}

    private void addDeleteButton(Composite parent) {
        Button button = new Button(parent, SWT.NONE);
        button.setText(L.get("DELETE"));
        button.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                if (!checkItemSelected())
                    return;

                // Nothing is removed unless the user confirms.
                boolean ok = RcpDialogUtils.showConfirmDialog(window, L.get("CONFIRM_DELETE"), L.get("DELETE_ACTUALLY"));

                if (!ok) {
                    return;
                }

                ArrayList<Element> elementsNsRemoveFrom = new ArrayList<Element>();
				// Removes the selected prefix from the element, then reloads the list, which also
				// clears selected.
				App.viewSelected.o.removeNamespace(element, selected.getPrefix(), elementsNsRemoveFrom);
				refreshList();
            }
        });
    }

	
	
	/**
	 * Returns the dialog's current namespaces list whatever the input, so refreshList only has to
	 * swap the field and refresh the viewer.
	 */
	public class NamespacesContentProvider implements
			IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			return namespaces.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Builds the table's single 400-pixel column and gives it a ColumnLabelProvider; this class is
	 * not a label provider itself.
	 */
	public class NamespacesLabelProvider {


		public void createColumns(TableViewer viewer) {
			String[] titles = { "", "", "", "" };
			int[] bounds = { 400, 100, 100, 100 };

			int i = 0;
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setWidth(bounds[i]);
			column.getColumn().setText(titles[i]);
			column.getColumn().setMoveable(true);

			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					Namespace namespace = (Namespace) element;
					String defaultNsSuffix = "";
					// An empty prefix marks the default namespace and adds a parenthesised suffix.
					// For example, prefix "x" with URI "u" renders the PREFIX string, then "x" in
					// quotes, a comma, the URI string and "u" in quotes.
					if (namespace.getPrefix().equals(""))
						defaultNsSuffix = " (" + L.get("DEFAULT_NS") + ")";
					return L.get("PREFIX") + " \"" + namespace.getPrefix() + "\", " + L.get("URI") + " \"" + namespace.getURI()
							+ "\"" + defaultNsSuffix;
				}
			});
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}

	protected void buttonPressed(int buttonId) {		
		if (IDialogConstants.OK_ID == buttonId) {
			okPressed();
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
	}

}
