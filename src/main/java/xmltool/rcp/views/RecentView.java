/*
 * Shows a start page with two side-by-side tables: recently opened files and favorite files. Each
 * entry pairs a file with a ruleset name. updateRecent and updateFavorites read the two lists from
 * the application options into recents and favorites and refresh the tables; they run on part
 * activation and after removals. Selection listeners keep recentSelected and favoritesSelected
 * current, and the open and remove actions and the context menus act on them. createPartControl
 * must load the lists before the tables get their input, because the content providers read them
 * straight away.
 */
package xmltool.rcp.views;

import com.obtavio.misc.Pair;
import com.obtavio.misc.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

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
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Element;

import xml.LogHandler;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.misc.XmlUtils;
import xmltool.rcp.main.ApplicationActionBarAdvisor;
import xmltool.rcp.misc.DropHandlerFiles;
import xmltool.rcp.views.tools.IPartActivate;
import xmltool.util.rcp.RcpMiscUtils;

public class RecentView extends ViewPart implements IPartActivate{
	
	public final static String ID = "xmltool.rcp.views.recentView";
	private final static int COLUMN_0_INITIAL_WIDTH = 400;
	/**
	 * Longest label text, in characters, passed to StringUtils.limitText for each row.
	 */
	private final static int MAX_RECENT_LENGTH = 150;
	
	public Operator o;
	/**
	 * File and ruleset-name pairs read from options; null until updateRecent and updateFavorites
	 * first run.
	 */
	private ArrayList<Pair<File, String>> recents = null;
	private ArrayList<Pair<File, String>> favorites = null;
	private TableViewer recentTableViewer;
	private TableViewer favoritesTableViewer;
	/**
	 * Holds the selection only while it is non-empty, otherwise null; the remove actions also
	 * reset it.
	 */
	private IStructuredSelection recentSelected = null;
	private IStructuredSelection favoritesSelected = null;
	
	/** Opens the selected file */
	private Action openRecentAction;
	/** Opens the selected favorite file */
	private Action openFavoriteAction;
	/** Remove a recent entry from the list */
	private Action removeRecentAction;
	/** Remove a favorites entry from the list */
	private Action removeFavoriteAction;
	/** Removes ALL entries from recent view */
	private Action removeRecentAllAction;
	
	@SuppressWarnings("restriction")
	public void createPartControl(Composite parent) {

		o = new Operator();
		
		// Any failure while building the view is logged, which can leave the view only partly
		// built.
		try{
			// Must run before addRecent and addFavorites, since setInput makes the content
			// providers call toArray on these lists.
			updateRecent();
			updateFavorites();
	
			parent.setBackground( parent.getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
	
			SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
			sashForm.setToolTipText(L.get("MOVE_SASH_TT"));
			sashForm.setSashWidth(6);
			
			addRecent(sashForm, parent);
			addFavorites(sashForm, parent);
	
			DropHandlerFiles.addDropTarget(getSite(), parent);

			// The actions must exist before the menus are filled, because fillRecentContextMenu
			// and fillFavoritesContextMenu set their enabled state.
			createActions();
			createRecentContextMenu();
			createFavoritesContextMenu();
			
			/** Update the show-rows check box from the saved application state */
			{
				// Restores the show-rows toggle from the saved appState element, defaulting to
				// unchecked when the option is absent.
				Element e = AppOptions.getMainElement("appState");
				
				boolean checked = AppOptions.getBooleanOption(e, "showRowsWithChildren", false);
				
				ApplicationActionBarAdvisor.inst.toggleRowsAction.setChecked(checked);
			}
			
			IContextService service = PlatformUI.getWorkbench().getService( IContextService.class );
			// Activates the context that the application's key bindings are declared under, so
			// those bindings apply.
			service.activateContext( "keyBindingsContext" );
			
			setPartName(L.get("TAB_START"));

		}
		catch(Exception e){
			LogHandler.error("Failed to create recent view", e);
		}
	}
	
	private void addRecent(SashForm sash, Composite parent){
		
		// The composite fills its sash pane, with the label stacked above the table in one grid
		// column.
		Composite content = new Composite(sash, SWT.NONE);
		
		applyContentGridLayout(content);
		applyFillGridData(content);
		
		Label label = new Label(content, SWT.NONE);
		label.setText(L.get("OPENED_RECENTLY") + ":");
		label.setBackground( parent.getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
		
		this.recentTableViewer =
			new TableViewer(
					content,
					SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		
		this.recentTableViewer.setContentProvider(new RecentContentProvider());
		
		FilesColumnLabelProvider columnsLabels = new FilesColumnLabelProvider();
		columnsLabels.createColumns(this.recentTableViewer);
		
		// The input only triggers loading; the provider ignores it and returns the current recents
		// list.
		this.recentTableViewer.setInput(getViewSite());
		
		applyFillGridData(recentTableViewer);
		
		recentTableViewer.addSelectionChangedListener( new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				
				// An empty selection is stored as null, so the actions and menus treat it as
				// nothing selected.
				if(selection != null && selection.isEmpty() == false)
					recentSelected = selection;
				else
					recentSelected = null;
				
				applyTooltip(recentTableViewer, selection);
			}
		} );
		
		// Double-click or Enter opens entries through the same action as the context menu.
		recentTableViewer.addOpenListener( new IOpenListener(){
			public void open(OpenEvent event) {
				
				openRecentAction.run();
			}
		} );
	}
	
	/**
	 * Builds the favorites pane in the same way as addRecent, using the favorites list, selection
	 * and actions.
	 */
	private void addFavorites(SashForm sash, Composite parent){
		
		Composite content = new Composite(sash, SWT.NONE);
		
		applyContentGridLayout(content);
		applyFillGridData(content);
		
		Label label = new Label(content, SWT.NONE);
		label.setText(L.get("FAVORITES") + ":");
		label.setBackground( parent.getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
		
		this.favoritesTableViewer =
			new TableViewer(
					content,
					SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		
		this.favoritesTableViewer.setContentProvider(new FavoritesContentProvider());
		
		FilesColumnLabelProvider columnsLabels = new FilesColumnLabelProvider();
		columnsLabels.createColumns(this.favoritesTableViewer);
		
		this.favoritesTableViewer.setInput(getViewSite());
		
		applyFillGridData(favoritesTableViewer);
		
		favoritesTableViewer.addSelectionChangedListener( new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				
				if(selection != null && selection.isEmpty() == false)
					favoritesSelected = selection;
				else
					favoritesSelected = null;
				
				applyTooltip(favoritesTableViewer, selection);
			}
		} );
		
		favoritesTableViewer.addOpenListener( new IOpenListener(){
			public void open(OpenEvent event) {
				
				openFavoriteAction.run();
			}
		} );
	}
	
	@SuppressWarnings("unchecked")
	public void updateRecent(){
		// Replaces the list with a freshly read one; the refresh is skipped during
		// createPartControl, before the table exists.
		recents = AppOptions.getFileRulesetPairs("recentFiles");
		
		if(recentTableViewer != null)
			recentTableViewer.refresh();
	}
	
	@SuppressWarnings("unchecked")
	public void updateFavorites(){
		
		favorites = AppOptions.getFileRulesetPairs("favoriteFiles");
		
		if(favoritesTableViewer != null)
			favoritesTableViewer.refresh();
	}
	
	@Override
	public void setFocus() {
	}
	
	public class RecentContentProvider implements IStructuredContentProvider {
		
		public Object[] getElements(Object inputElement) {
			return recents.toArray();
		}

		public void dispose() {	}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
	}
	
	public class FavoritesContentProvider implements IStructuredContentProvider {
		
		public Object[] getElements(Object inputElement) {
			return favorites.toArray();
		}

		public void dispose() {	}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
	}

	
	/**
	 * Creates the single column that both tables use and attaches its label provider.
	 */
	public class FilesColumnLabelProvider {
		public void createColumns(TableViewer viewer) {
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setWidth(COLUMN_0_INITIAL_WIDTH);
			// The column can't be resized or moved; applyTableFullWidth below stretches it to the
			// table width.
			column.getColumn().setResizable(false);
			column.getColumn().setMoveable(false);

			column.setLabelProvider(new ColumnLabelProvider(){
				
				public Image getImage(Object element) {
					return PlatformUI.getWorkbench().getSharedImages().getImage( "IMG_OBJ_ELEMENTS" );
				}
				
				@SuppressWarnings("unchecked")
				public String getText(Object element) {
					Pair<File, String> pair = (Pair<File, String>)element;
					
					String text = pair.getFirst().getAbsolutePath();
					
					if(pair.getSecond().length() == 0)
						text = text + " ("+L.get("NO_RULES")+")";
					else
						text = text + " ("+pair.getSecond()+")";
					
					text = StringUtils.limitText(text, MAX_RECENT_LENGTH);
					
					return text;
				}
			});
			
			RcpMiscUtils.applyTableFullWidth(viewer, column);
		}
	}
	
	private void createActions(){
		
		// Gives the anonymous actions access to the view's site and workbench window.
		final RecentView thisObj = this;
		
		this.openRecentAction = new Action(L.get("OPEN")) {
			@SuppressWarnings("unchecked")
			public void run() {
				
				if(recentSelected == null)
					return;
				
				// With a multiple selection, each selected entry is opened in turn with its own
				// ruleset.
				Iterator<Pair<File,String>> it = recentSelected.iterator();
				
				while(it.hasNext()){
					Pair<File,String> current = it.next();
					
					AppActions.openFile(thisObj.getSite().getWorkbenchWindow(), current.getFirst(), current.getSecond());
				}
			}
		};
		
		this.openFavoriteAction = new Action(L.get("OPEN")) {
			@SuppressWarnings("unchecked")
			public void run() {
				
				if(favoritesSelected == null)
					return;
				
				Iterator<Pair<File,String>> it = favoritesSelected.iterator();
				
				while(it.hasNext()){
					Pair<File,String> current = it.next();
					
					AppActions.openFile(thisObj.getSite().getWorkbenchWindow(), current.getFirst(), current.getSecond());
				}
			}
		};
		
		this.removeRecentAction = new Action(L.get("REMOVE_ENTRY")) {
			@SuppressWarnings("unchecked")
			public void run() {
				
				if(recentSelected == null)
					return;
				
				Iterator<Pair<File,String>> it = recentSelected.iterator();
				
				while(it.hasNext()){
					Pair<File,String> current = it.next();
					
					// Each selected entry is removed from the options by its file; the list is
					// then re-read and the selection cleared, since the removed rows are gone.
					AppOptions.removeEntry("recentFiles", current.getFirst());
				}
				recentSelected = null;
				updateRecent();
			}
		};
		
		this.removeFavoriteAction = new Action(L.get("REMOVE_ENTRY")) {
			@SuppressWarnings("unchecked")
			public void run() {
				
				if(favoritesSelected == null)
					return;
				
				Iterator<Pair<File,String>> it = favoritesSelected.iterator();
				
				while(it.hasNext()){
					Pair<File,String> current = it.next();
					
					AppOptions.removeEntry("favoriteFiles", current.getFirst());
				}
				favoritesSelected = null;
				updateFavorites();
			}
		};
		
		this.removeRecentAllAction = new Action(L.get("CLEAR_LIST")) {
			public void run() {
				
				// Detaches every file child of the recentFiles element directly in the options
				// document; favorites are left untouched.
				Element element = AppOptions.options.getRootElement().getChild("recentFiles");
				XmlUtils.detachAllChildren(element, "file");
				updateRecent();
				recentSelected = null;
			}
		};
	}
	
	private void createRecentContextMenu() {
		// Create menu manager.
		MenuManager menuMgr = new MenuManager();
		// The menu is emptied and refilled each time it opens, so the enabled states match the
		// selection at that moment.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener( new IMenuListener() {
			public void menuAboutToShow( IMenuManager mgr ) {
				fillRecentContextMenu( mgr );
			}
		});

		// Create menu.
		Menu menu = menuMgr.createContextMenu(recentTableViewer.getControl());
		recentTableViewer.getControl().setMenu(menu);

		// Register menu for extension.
		getSite().registerContextMenu(menuMgr, recentTableViewer);
	}
	
	private void createFavoritesContextMenu() {
		// Create menu manager.
		MenuManager menuMgr = new MenuManager();
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener( new IMenuListener() {
			public void menuAboutToShow( IMenuManager mgr ) {
				fillFavoritesContextMenu( mgr );
			}
		});

		// Create menu.
		Menu menu = menuMgr.createContextMenu(favoritesTableViewer.getControl());
		favoritesTableViewer.getControl().setMenu(menu);

		// Register menu for extension.
		getSite().registerContextMenu(menuMgr, favoritesTableViewer);
	}
	
	
	private void fillRecentContextMenu( IMenuManager mgr ) {
		boolean hasSelection = recentSelected != null;
		
		openRecentAction.setEnabled(hasSelection);
		removeRecentAction.setEnabled(hasSelection);
		
		// Clear-list is only enabled when the recent list has entries; the favorites menu has no
		// clear-all item.
		boolean recentNotEmpty = recents != null && !recents.isEmpty();
		
		removeRecentAllAction.setEnabled(recentNotEmpty);
		
		mgr.add(openRecentAction);
		
		mgr.add(new Separator());
		
		mgr.add(removeRecentAction);
		mgr.add(removeRecentAllAction);
	}
	
	private void fillFavoritesContextMenu( IMenuManager mgr ) {
		boolean hasSelection = favoritesSelected != null;
		
		openFavoriteAction.setEnabled(hasSelection);
		removeFavoriteAction.setEnabled(hasSelection);
		
		mgr.add(openFavoriteAction);
		
		mgr.add(new Separator());
		
		mgr.add(removeFavoriteAction);
	}
	
	private void applyContentGridLayout(Composite composite){
		GridLayout layout = new GridLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		layout.numColumns = 1;
		composite.setLayout(layout);
	}
	
	/**
	 * Both overloads make their control fill and take up the spare space in the parent grid, one
	 * for a table's control and one for a composite.
	 */
	private void applyFillGridData(TableViewer tableViewer){
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		tableViewer.getControl().setLayoutData(gridData);
	}
	
	private void applyFillGridData(Composite child){
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		child.setLayoutData(gridData);
	}
	
	@SuppressWarnings("unchecked")
	private static void applyTooltip(TableViewer tableViewer, IStructuredSelection selection){
		// Builds a tooltip with one absolute path per line, e.g. two selected rows give
		// "/a.xml\n/b.xml", and an empty selection gives "".
		Iterator<?> it = selection.iterator();
		String tooltip = "";
		
		while(it.hasNext()){
			Pair<File,String> current = (Pair<File,String>)it.next();
			
			if(! tooltip.equals(""))
				tooltip += "\n";
			
			tooltip += current.getFirst().getAbsolutePath();
		}
		
	    tableViewer.getControl().setToolTipText(tooltip);
	}

	@Override
	public void partActivated() {
		
		// Re-reads both lists each time the part is activated, so entries added while another part
		// was active show up.
		updateRecent();
		updateFavorites();
		
		AppActions.applyNoFileOpened();
	}
}
