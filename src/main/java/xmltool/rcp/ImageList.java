/*
 * Shows the image files of a directory in a one-column table and writes the chosen file's name
 * into an XML content node. The constructor builds the viewer and its listeners. reloadEntries
 * fills the shared entries list and refreshes the viewer. The content provider reads entries on
 * each refresh. Icons are loaded lazily per row by the label provider and cached on each
 * ImageEntry, then disposed with the table unless the list is the shared App.allIcons.
 */
package xmltool.rcp;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Content;

import xmltool.Operator;
import xmltool.misc.App;
import xmltool.misc.XmlUtils;

public class ImageList {
	TableViewer tableViewer;
	/**
	 * Backing list for the table; reloadEntries may swap it for the shared App.allIcons list, so
	 * the content provider must read this field at refresh time rather than keep a copy.
	 */
	ArrayList<ImageEntry> entries = new ArrayList<ImageEntry>();
	/**
	 * Last element reported by the selection listener; null after the user clears the selection.
	 */
	ImageEntry selected = null;
	Operator o;
	Content content;
	
	public ImageList(Composite composite, ViewPart viewPart, Content content, final Operator o) {
		this.o = o;
		this.content = content;
		
	    tableViewer = new TableViewer(composite, SWT.MULTI | SWT.V_SCROLL  | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
	    tableViewer.setContentProvider(new MyContentProvider());
	
	    MyColumnLabelProvider columnsLabels = new MyColumnLabelProvider();
	    columnsLabels.createColumns(tableViewer);
	    // MyContentProvider ignores the input object, so any non-null value works here; it only
	    // makes the viewer ask getElements for the rows.
	    tableViewer.setInput("blubb");

	    GridData gridData = new GridData();
	    gridData.heightHint=120;
	    gridData.widthHint=210;
	    tableViewer.getControl().setLayoutData(gridData);
	    tableViewer.getControl().addDisposeListener(new DisposeListener() {
	    	public void widgetDisposed(DisposeEvent e) {
	    		// The shared icons list keeps its images for the next list.
	    		if (entries == App.allIcons) return;
	    		// Lists other than App.allIcons own the images their label provider created, so
	    		// those images are released together with the table.
	    		for (ImageEntry entry : entries) if (entry.image != null) entry.image.dispose();
	    	}
	    });
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
		    public void selectionChanged(SelectionChangedEvent event) {
		        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		        selected = (ImageEntry) selection.getFirstElement();
		        // A row deselected by the user leaves the value as it is.
		        if (selected == null) return;
		        // Only the bare file name is stored, not the path; for example "icons/save.png"
		        // stores "save.png".
		        o.setContentValue(content, selected.file.getName());
		   }
		});
	}
	
	public Control getControl() {
		return tableViewer.getControl();
	}
	
	public void reloadEntries(File directory) {
		// The "icons" directory uses the application-wide list, so its files are scanned once and
		// every ImageList shown for that directory shares the same entries and cached images.
		if (directory.equals(new File("icons"))) {
			entries = App.allIcons;
		}
		
		// Scanning happens only into an empty list; a list that already holds entries, such as a
		// filled App.allIcons, is reused as is.
		boolean addImages = entries.size() == 0;
		ImageEntry preSelected = null;
		String contentText = XmlUtils.getValueOrFirstChild(content);
		
		if (addImages) {
			File[] files = directory.listFiles();
			if (files == null) {
				files = new File[0];
			}
			for (int i=0; i < files.length; i++) {
				// Lower-casing makes the extension check case-insensitive, so "Logo.PNG" is
				// accepted.
				String name = files[i].getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".jpg") || name.endsWith(".ico")) {
					ImageEntry entry = new ImageEntry();
					entry.file = files[i];
					entries.add(entry);
				}
			}
		}
		
		// Finds the entry whose file name equals the node's current value; if several match, the
		// last one wins, and a null value selects nothing.
		for (ImageEntry entry : entries) {
			if (contentText != null && contentText.equals(entry.file.getName())) {
				preSelected = entry;
			}
		}
		
		tableViewer.refresh();
		if (preSelected != null) {
			// The second argument scrolls the table so the preselected row is visible.
			tableViewer.setSelection(new StructuredSelection(preSelected), true);
		}
	}
	
	  
	public class MyColumnLabelProvider {
		  public void createColumns(TableViewer viewer) {
		    String[] titles = { "Firstname", "Last name", "Gender", "is Married?" };
		    int[] bounds = { 200, 100, 100, 100 };

		    // single column showing the image and its file name
		    TableViewerColumn col = createTableViewerColumn(viewer, titles[0], bounds[0], 0);
		    col.setLabelProvider(new ColumnLabelProvider() {
		        @Override
		        public Image getImage(Object element) {
		        	ImageEntry entry = (ImageEntry) element;
		        	// The image is created on first paint and cached on the entry; a load failure
		        	// is swallowed, leaving image null so the row shows text only and loading is
		        	// tried again on the next paint.
		        	if (entry.image == null) {
		        		Image img = null;
		        		try { img = new Image(PlatformUI.getWorkbench().getDisplay(), entry.file.getAbsolutePath()); } catch (Throwable e) {}
		        		if (img != null) {
		        			entry.image = img;
		        		}
		        	}
		        	return entry.image;
		        }

		        @Override
		        public String getText(Object element) {
		        	ImageEntry entry = (ImageEntry) element;
		            return entry.file.getName();
		        }		        
		    });
		  }

		  private TableViewerColumn createTableViewerColumn(TableViewer viewer, String title, int bound, final int colNumber) {
		    final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		    final TableColumn column = viewerColumn.getColumn();
		    // Columns are created moveable, so users can drag them to another position.
		    column.setWidth(bound);
		    column.setText(title);
		    column.setMoveable(true);
		    return viewerColumn;
		  }
	} 
    
	public static class ImageEntry {
		/**
		 * Loaded on demand by the label provider; stays null until the row is painted or if the
		 * file cannot be read as an image.
		 */
		Image image;
		File file;
	}
	
	public class MyContentProvider implements IStructuredContentProvider {
	    public Object[] getElements(Object inputElement) {
			// Returns a new array of the current entries on each call, so a refresh sees both
			// additions and a swapped list.
			return entries.toArray();
	    }
			
	    public void dispose() {
	    }
	
	    public void inputChanged(Viewer viewer,Object oldInput,Object newInput) {
	    }
	}

}
