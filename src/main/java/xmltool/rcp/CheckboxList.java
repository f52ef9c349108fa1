package xmltool.rcp;

import java.util.ArrayList;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Attribute;
import org.jdom2.Content;

import xmltool.Operator;
import xmltool.misc.Utils;

/**
 * A one-column table of items with checkboxes; the checked values are joined with the delimiter
 * and written to the attribute and/or content that were set.
 */
public class CheckboxList {
	Composite parent;
	ArrayList<String> items;
	ArrayList<String> selected;
	Operator o;
	Attribute attribute = null;
	Content content = null;
	String delimiter;

	TableViewer tableViewer;

	/**
	 * A generic checkbox list, keeps a list of delimiter separated strings (attributes sometimes use ";" or ","), connected to a parent listbox.
	 * 
	 * @param viewPart
	 * @param parent
	 * @param items
	 * @param selected
	 * @param delimiter
	 */
	public CheckboxList(ViewPart viewPart, Composite parent, ArrayList<String> items, ArrayList<String> selected, String delimiter) {
		this.items = items;
		// The caller's list is kept and changed in place when boxes are toggled.
		this.selected = selected;
		this.delimiter = delimiter;
		this.parent = parent;

		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		MyColumnLabelProvider columnsLabels = new MyColumnLabelProvider();
		columnsLabels.createColumns(tableViewer);

		tableViewer.setContentProvider(new MyContentProvider());
		tableViewer.setInput(viewPart.getViewSite());

		GridData gridData2 = new GridData();
		gridData2.heightHint = 60;
		gridData2.widthHint = 300;
		tableViewer.getControl().setLayoutData(gridData2);

		tableViewer.refresh();
	}

	public Control getControl() {
		return tableViewer.getControl();
	}

	public void setAttribute(Operator o, Attribute attribute) {
		this.o = o;
		this.attribute = attribute;
	}

	public void setContent(Operator o, Content content) {
		this.o = o;
		this.content = content;
	}

	/**
	 * Content provider: the items list is content for the table.
	 */
	public class MyContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			return items.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Shows a checkbox image in front of each item.
	 */
	public class MyCheckBoxLabelProvider extends ColumnLabelProvider {
		private static final String CHECKED_KEY = "CHECKED";
		private static final String UNCHECK_KEY = "UNCHECKED";

		public MyCheckBoxLabelProvider(ColumnViewer viewer) {
			// Both images go into the shared JFace registry together, so checking one key is
			// enough to create them once for all instances.
			if (JFaceResources.getImageRegistry().getDescriptor(CHECKED_KEY) == null) {
				JFaceResources.getImageRegistry().put(UNCHECK_KEY, makeShot(viewer.getControl().getShell(), false));
				JFaceResources.getImageRegistry().put(CHECKED_KEY, makeShot(viewer.getControl().getShell(), true));
			}
		}

		/**
		 * Create image using provided Shell parameter as source.
		 * 
		 * @param shell
		 * @param type
		 * @return
		 */
		private Image makeShot(Shell shell, boolean type) {
			// Drawn, not copied from a painted Button: GTK draws the button's (animated) check mark
			// only while the event loop runs, and this runs while the edit pane is being built.
			Image image = new Image(shell.getDisplay(), 13, 13);
			GC gc = new GC(image);
			gc.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(0, 0, 13, 13);
			gc.drawRectangle(0, 0, 12, 12);
			if (type) {
				gc.drawPolyline(new int[] { 3, 6, 5, 9, 10, 3 });
			}
			gc.dispose();
			return image;
		}

		public Image getImage(Object element) {
			Image ret = null;
			if (isChecked(element)) {
				ret = JFaceResources.getImageRegistry().get(CHECKED_KEY);
			} else {
				ret = JFaceResources.getImageRegistry().get(UNCHECK_KEY);
			}
			return ret;
		}

		public String getText(Object element) {
			String value = (String) element;

			// line is value=description
			if (value.indexOf("=") != -1) {
				// An item "v=Label" shows "Label" while "v" is its stored value; an item without
				// "=" is both label and value.
				String[] splitted = value.split("=");
				return splitted[1];
			}

			// simple item: render label entire
			return (String) element;
		}

		protected boolean isChecked(Object element) {
			element = extractValue(element);

			// Only the value part before "=" is compared with the selected values.
			return selected.contains(element);
		}
	}

	private String extractValue(Object item) {
		String itemString = (String) item;

		// line is value=description
		if (itemString.indexOf("=") != -1) {
			String[] splitted = itemString.split("=");
			return splitted[0];
		}

		return itemString;
	}

	/**
	 * Populate table with columns.
	 */
	public class MyColumnLabelProvider {
		public void createColumns(TableViewer viewer) {
			// Only the first column is created, since i stays 0: titles[0] with width 300.
			String[] titles = { "Firstname", "Last name", "Gender", "is Married?" };
			int[] bounds = { 300, 100, 100, 100 };

			TableViewerColumn col;

			int i = 0;
			{
				col = new TableViewerColumn(viewer, SWT.NONE);
				col.getColumn().setWidth(bounds[i]);
				col.getColumn().setText(titles[i]);
				col.getColumn().setMoveable(true);
				col.setLabelProvider(new MyCheckBoxLabelProvider(viewer));
				col.setEditingSupport(new MyEditingSupport(viewer, i));
			}
		}
	}

	/**
	 * Allow checking and unchecking of the items.
	 */
	public class MyEditingSupport extends EditingSupport {
		private final CellEditor editor;
		private final int column;

		public MyEditingSupport(ColumnViewer viewer, int column) {
			super(viewer);
			this.editor = new CheckboxCellEditor(null, SWT.CHECK);
			this.column = column;
		}

		protected boolean canEdit(Object item) {
			return true;
		}

		protected CellEditor getCellEditor(Object item) {
			return editor;
		}

		protected Object getValue(Object item) {
			item = extractValue(item);

			if (selected.contains(item)) {
				return true;
			}

			return false;
		}

		/**
		 * User clicks checkbox for normal value.
		 * 
		 * @param item
		 * @param value
		 */
		protected void setValue(Object item, Object value) {
			String itemValue = extractValue(item);

			if ((Boolean) value) {
				Utils.addIfNotExisting(selected, itemValue);
			} else {
				selected.remove(itemValue);
			}
			// Repaints only the toggled row so that its checkbox image is updated.
			getViewer().update(item, null);

			// Update attribute value of all selected items
			StringBuffer sb = new StringBuffer();
			// Values are joined in the order they sit in selected, e.g. [a, b] with ";" gives
			// "a;b"; an empty list gives "".
			for (int i = 0; i < selected.size(); i++) {
				if (i != 0) { // no delimiter before first entry
					sb.append(delimiter);
				}
				sb.append(selected.get(i));
			}

			// The reselect request is registered before the new value is written.
			if (attribute != null) {
				o.selectAttributeAfterRefresh(attribute);
				o.setAttributeValue(attribute, sb.toString());
			}
			if (content != null) {
				o.selectContentAfterRefresh(content);
				o.setContentValue(content, sb.toString());
			}
			assert (attribute != null || content != null);
		}
	}
}
