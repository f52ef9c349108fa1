/*
 * Builds the workbench window's actions, its menu bar and its toolbar for the XML editor, and
 * keeps their enabled and checked state in step with the selected file. makeActions must run
 * before fillMenuBar and fillCoolBar, because those methods only place the action fields it
 * creates. The placement is filtered by customization options read through AppOptions. Most
 * actions act on App.viewSelected, the selected file view, and do nothing when it is null. Other
 * classes reach the state setters through the static inst field. The encoding, ruleset and
 * template submenus rebuild their contents each time they are about to show.
 */
package xmltool.rcp.main;

import com.obtavio.misc.Pair;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

import xml.LogHandler;

import xmltool.GuiOperator;
import xmltool.Operator;
import xmltool.TreeNode;
import xmltool.dialogs.AboutDialog;
import xmltool.dialogs.CleanUpDialog;
import xmltool.dialogs.SystemInfoDialog;
import xmltool.dialogs.ThirdPartyDialog;
import xmltool.dialogs.WelcomeDialog;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.misc.GuiActions;
import xmltool.misc.MappingUtils;
import xmltool.misc.RcpStuff;
import xmltool.misc.TemplateMenuHandler;
import xmltool.misc.errors.StackTraceCompare;
import xmltool.rcp.views.FileView;
import xmltool.rcp.views.RecentView;
import xmltool.rcp.views.tools.FileViewToolbarHelper;
import xmltool.util.rcp.RcpDebugUtils;
import xmltool.util.rcp.RcpDialogUtils;
import xmltool.util.rcp.RcpMiscUtils;
import xmltool.util.rcp.RcpQueryUtils;
import xmltool.util.rcp.RcpResetUtils;
import xmltool.util.rcp.RcpUpdateUtil;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the
 * actions added to a workbench window. Each window will be populated with
 * new actions.
 * Contains basically all of Xml Tool's Menus and actions in this class
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/**
	 * Set to the most recently constructed advisor. It stays null until the first advisor exists.
	 * Other classes use it to call the enable and disable methods below.
	 */
	public static ApplicationActionBarAdvisor inst = null;
	/**
	 * Label of the ruleset entry that means no ruleset. createRuleAction turns a click on it into
	 * a null ruleset name. It is built once from the localized text when the class loads.
	 */
	private static String NO_RULESET_STRING = "<"+L.get("NO_RULES")+">";
	
	/**
	 * Static, so code outside this class can use the new-file action. Each run of makeActionsFile
	 * assigns a new instance.
	 */
	public static Action newFileAction;
	/**
	 * Public, so other classes can read and change their checked and enabled state.
	 */
	public Action toggleRowsAction, saveAction;
	
	/**
	 * These are created by the makeActions helpers. setIsFileOpened and setFileTypeSelected switch
	 * most of them on and off as files open, close or change type.
	 */
	private Action openAction,
	    openRecentAction,
			openRulesAction,
			openPreviewAction,
			editPreferencesAction, 
			openTexteditAction,
			closeAction, 
			saveAsAction, 
			favoriteCheckAction, 
			exitAction, 
			undoAction, 
			redoAction, 
			duplicateAction, 
			renameAction, 
			copyAction, 
			pasteAction, 
			deleteAction,
			removeContentsAction,
			
			addAttributeAction, 
			addElementAction, 
			addComplexElementAction,
			addNamespaceAction,
			
			editRulesAction, 
			
			restorePerspectiveAction, 
			resetPerspectiveAction, 
			manageTemplatesAction,
			openUndoHistoryAction,
			openProjectsAction,
			resetInterfaceAction,
			editOptionsAction, 
			openHelpAction,
			openExample1Action,
			openThirdPartyAction,
			openSystemInfoAction,
			openWelcomeAction,
			openAboutAction, 
			
			dumpStateAction,
			fixStateAction;
	
	/**
	 * Holds one radio action per entry of encodings, at the same index. updateEncodingSelected
	 * relies on that index pairing to tick the active encoding.
	 */
	private final ArrayList<Action> encodingActions = new ArrayList<Action>();
	/**
	 * Rebuilt by updateRulesActions. Index 0 is always the no-ruleset entry, followed by one
	 * action per ruleset name.
	 */
	private final ArrayList<Action> rulesActions = new ArrayList<Action>();
	/**
	 * Each pair holds a menu label and a charset name. The label joins the charset with a
	 * localized region. The charset name is what setEncoding receives and what
	 * updateEncodingSelected compares with the document's encoding.
	 */
	private final ArrayList<Pair<String, String>> encodings = new ArrayList<Pair<String, String>>();
	/**
	 * Submenu managers created while the menus are filled. The encoding and ruleset managers
	 * refill themselves in their menuAboutToShow listeners.
	 */
	private MenuManager encodingMenuManager, rulesMenuManager, layoutMenuManager;
	private IWorkbenchWindow workbenchWindow;
   
	/**
	 * Top-level menus. extrasMenu stays null when customization hides the Extras menu, and
	 * updateKeyBindings checks for that.
	 */
	private MenuManager fileMenu = null, 
			editMenu = null,
			viewMenu = null, 
			extrasMenu = null, 
			helpMenu = null, 
			templatesMenu = null;
	
	//inner class for storing menu and users action triggered by dropdown box
	private class TemplatesMenu {
		
		/**
		 * SWT drop-down menu currently built for one insert mode. It is disposed and replaced each
		 * time the drop-down arrow is opened.
		 */
		private Menu menu;
		/**
		 * Template action last chosen from the drop-down, which a plain click on the button runs
		 * again. It stays null until a choice is made.
		 */
		private IAction action; 
		/**
		 * Drop-down toolbar action for this mode. Its icon changes to the image of the last chosen
		 * template.
		 */
		private Action toolbarIcon;
		
		public Menu getMenu() { return menu; }
		
		public IAction getAction() { return action; }
		
		public Action getToolbarIcon() { return toolbarIcon; }
		
		
	}
	
	/**
	 * initAddTemplateDropDown adds one entry per insert mode. setIsFileOpened enables or disables
	 * the toolbar icon of the In entry.
	 */
	private HashMap<App.TEMPLATES_ADD_MODE, TemplatesMenu> templatesMenuMap = 
		new HashMap<App.TEMPLATES_ADD_MODE, ApplicationActionBarAdvisor.TemplatesMenu>();
	
	
	/**
	 * Registers this instance in inst, so the static reference points at the newest advisor.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
		inst = this;
	}

	/**
	 * Fills the encodings list in menu order, creates one radio action per encoding, then calls
	 * the factory methods for each menu. Each call appends to encodings and encodingActions, so
	 * their index pairing holds only for one call per advisor.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		
		workbenchWindow = window;
		encodings.add(new Pair<String,String>("UTF-8 ("+L.get("ENC_UNICODE")+")", "UTF-8"));
		encodings.add(new Pair<String,String>("UTF-16 ("+L.get("ENC_UNICODE16")+")", "UTF-16"));
		encodings.add(new Pair<String,String>("ISO-8859-1 ("+L.get("ENC_WEST_EU")+")", "ISO-8859-1"));
		encodings.add(new Pair<String,String>("ISO-8859-2 ("+L.get("ENC_EAST_EU")+")", "ISO-8859-2"));
		encodings.add(new Pair<String,String>("ISO-8859-3 ("+L.get("ENC_SOUTH_EU")+")", "ISO-8859-3"));
		encodings.add(new Pair<String,String>("ISO-8859-4 ("+L.get("ENC_BALTIC1")+")", "ISO-8859-4"));
		encodings.add(new Pair<String,String>("ISO-8859-5 ("+L.get("ENC_KYRIL")+")", "ISO-8859-5"));
		encodings.add(new Pair<String,String>("ISO-8859-6 ("+L.get("ENC_ARAB")+")", "ISO-8859-6"));
		encodings.add(new Pair<String,String>("ISO-8859-7 ("+L.get("ENC_GREEK")+")", "ISO-8859-7"));
		encodings.add(new Pair<String,String>("ISO-8859-8 ("+L.get("ENC_HEB")+")", "ISO-8859-8"));
		encodings.add(new Pair<String,String>("ISO-8859-9 ("+L.get("ENC_TURKEY")+")", "ISO-8859-9"));
		encodings.add(new Pair<String,String>("ISO-8859-11 ("+L.get("ENC_THAI")+")", "ISO-8859-11"));
		encodings.add(new Pair<String,String>("ISO-8859-13 ("+L.get("ENC_BALTIC2")+")", "ISO-8859-13"));
		encodings.add(new Pair<String,String>("ISO-8859-15 ("+L.get("ENC_WEST_EU2")+")", "ISO-8859-15"));
		encodings.add(new Pair<String,String>("Windows-1250 ("+L.get("ENC_W_EAST_EU")+")", "Windows-1250"));
		encodings.add(new Pair<String,String>("Windows-1251 ("+L.get("ENC_W_KYRIL")+")", "Windows-1251"));
		encodings.add(new Pair<String,String>("Windows-1252 ("+L.get("ENC_W_LATIN")+")", "Windows-1252"));
		encodings.add(new Pair<String,String>("Windows-1253 ("+L.get("ENC_W_GREEK")+")", "Windows-1253"));
		encodings.add(new Pair<String,String>("Windows-1254 ("+L.get("ENC_W_TURKEY")+")", "Windows-1254"));
		encodings.add(new Pair<String,String>("Windows-1255 ("+L.get("ENC_W_HEB")+")", "Windows-1255"));
		encodings.add(new Pair<String,String>("Windows-1256 ("+L.get("ENC_W_ARABIC")+")", "Windows-1256"));
		encodings.add(new Pair<String,String>("Windows-1257 ("+L.get("ENC_W_BALTIC")+")", "Windows-1257"));
		encodings.add(new Pair<String,String>("Windows-1258 ("+L.get("ENC_W_VIET")+")", "Windows-1258"));
		encodings.add(new Pair<String,String>("KOI8-R ("+L.get("ENC_UKR")+")", "KOI8-R"));
		encodings.add(new Pair<String,String>("GB18030 ("+L.get("ENC_CHINA_SIMPLE")+")", "GB18030"));
		encodings.add(new Pair<String,String>("Big5 ("+L.get("ENC_CHINA_TRADITIONAL")+")", "Big5"));
		encodings.add(new Pair<String,String>("TIS-620 ("+L.get("ENC_THAI")+")", "TIS-620"));
		encodings.add(new Pair<String,String>("ISO-2022-JP ("+L.get("ENC_JAPAN")+")", "ISO-2022-JP"));
		encodings.add(new Pair<String,String>("ISO-2022-KR ("+L.get("ENC_KOREAN")+")", "ISO-2022-KR"));
		
		// The loop variable is final, so each anonymous action captures its own pair. Clicking the
		// ISO-8859-2 entry, for example, passes "ISO-8859-2" to the selected view's operator. run
		// reads App.viewSelected without a null check, so it depends on setIsFileOpened having
		// disabled these actions while no file is open.
		for(final Pair<String,String> encoding: encodings) {
			Action action = new Action(encoding.getFirst(), Action.AS_RADIO_BUTTON) {
				public void run() {
					// A radio item runs also when it is deselected by the choice of another.
					if (!isChecked()) return;
					String encodingString = encoding.getSecond();
					App.viewSelected.o.setEncoding(encodingString);
				}
			};
			encodingActions.add(action);
		}
		
		//Toolbar actions
		openPreviewAction = new Action(L.get("OPEN_PREVIEW")) {			
			public void run() {
				App.showPreviewView(window); 
			}
		};		
		// This action is only put on the toolbar when the toolbar option showPreview is true, and
		// that option defaults to false.
		openPreviewAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("application_form.png"));
		
		// All of these must finish before fillMenuBar and fillCoolBar read the action fields they
		// assign.
		makeActionsToolbar(window);
		makeActionsFile(window);
		makeActionsEdit(window);
		makeActionsView(window);
		makeActionsExtras(window);
		makeActionsHelp(window);
		
		initActions();
	}
	
	/**
	 * Creates the actions that fillCoolBar places on the toolbar. Ctrl+O and Ctrl+S are attached
	 * later, in fillMenuBar.
	 */
	private void makeActionsToolbar(final IWorkbenchWindow window) {
		openAction = new Action(L.get("MENU_OPEN")) {			
			public void run() { AppActions.openFile(); }
		};		
		openAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("open.gif"));
		
		openRecentAction = new Action(L.get("OPENED_RECENTLY")) {			
			public void run() { AppActions.openRecent(window); }
		};		
		openRecentAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("recent.png"));
		
		saveAction = new Action(L.get("SAVE")) {			
			public void run() { AppActions.saveFile(); }
		};
		saveAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("save.png"));
		
		openRulesAction = new Action(L.get("EDIT_RULES")) {			
			public void run() { AppActions.editRules(window); }
		};
		openRulesAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("table_edit.png"));
		
		editPreferencesAction = new Action(L.get("MENU_OPTIONS")) {			
			public void run() {	AppActions.openOptions(window); }
		};		
		editPreferencesAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("wrench.png"));
		
		// Check box bound to the appState option showRowsWithChildren. run stores the new state
		// and then asks App to update the edit panes.
		toggleRowsAction = new Action(L.get("SHOW_ELEMENTS_WITH_CHILDREN"), Action.AS_CHECK_BOX) {			
			public void run() {
				boolean selected = toggleRowsAction.isChecked(); //checkbox seems already toggled
				AppOptions.setOption(AppOptions.getMainElement("appState"), "showRowsWithChildren", selected);
				App.updateEditPanes();
	}
		};		
		toggleRowsAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("eye.png"));
		
		
		// Restores the active editor area first, then opens the text view of the selected file if
		// one is selected.
		openTexteditAction = new Action(L.get("OPEN_XML_CODE"), Action.AS_UNSPECIFIED) {			
			public void run() {
				GuiActions.setActiveEditorRestored(window);
				
				if(App.viewSelected != null) App.viewSelected.openTextedit();				
				
			}			
		};		
		openTexteditAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("document.png"));
				
	}

	/**
	 * Creates the File menu actions. Those that act on a file check App.viewSelected first.
	 */
	private void makeActionsFile(final IWorkbenchWindow window) {
		newFileAction = new Action(L.get("MENU_NEW"), Action.AS_UNSPECIFIED) {			
			public void run() { 
				AppActions.startNewFile(window);				
				
			}			
		};		
		newFileAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_neu.gif"));
		newFileAction.setAccelerator(SWT.CTRL | 'n');
		
		closeAction = new Action(L.get("CLOSE"), Action.AS_UNSPECIFIED) {			
			public void run() {
				if(App.viewSelected != null) {					
					// Closes the file by hiding its view on the active page of the workbench's
					// active window. That window is looked up at click time, not taken from the
					// window passed to this method.
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(App.viewSelected.o.fileView);
				}
			}
		};
		closeAction.setAccelerator(SWT.CTRL | 'w');
		
		saveAsAction = new Action(L.get("MENU_SAVE_AS"), Action.AS_UNSPECIFIED) {			
			public void run() {
				// The argument true selects the save-as behaviour of saveToFile.
				if(App.viewSelected != null) App.viewSelected.o.saveToFile(true);
			}			
		};
		
		// Check box that adds the selected file to the favoriteFiles option or removes it, then
		// refreshes the lists of the recent view.
		favoriteCheckAction = new Action(L.get("MENU_FAVORITE"), Action.AS_CHECK_BOX) {			
			public void run() {				
                FileView fileView = App.viewSelected;								
								
				if(fileView == null) return;
				
				File file = fileView.o.file;
				// The check box has already toggled when run is called, so isChecked returns the
				// new state.
				boolean checked = favoriteCheckAction.isChecked();
			
				if(checked == true) {
					// The file is stored together with its current ruleset name, so the option
					// keeps the pairing of file and ruleset.
					String ruleset = fileView.getRulesetSelectedName();
					AppOptions.setFileRulesetPair("favoriteFiles", file, ruleset);
				} else {
					AppOptions.removeEntry("favoriteFiles", file);
				}
				
				IViewPart recent; 
				// The instanceof test skips the refresh when the lookup yields null or a part of
				// another type.
				recent = RcpQueryUtils.getView(window, "xmltool.rcp.views.recentView");
				
				if(recent instanceof RecentView) {
					((RecentView)recent).updateRecent();
					((RecentView)recent).updateFavorites();
				}				
				
			}			
		};
		
		exitAction = new Action(L.get("MENU_EXIT"), Action.AS_UNSPECIFIED) {			
			public void run() {
				// Closes like the window's close button, so preWindowShellClose writes the options.
				window.getShell().close();
			}			
		};
	}
	
	/**
	 * Each edit action calls the matching do-method of the selected file view and ignores the call
	 * when no view is selected.
	 */
	private void makeActionsEdit(final IWorkbenchWindow window) {
		undoAction = new Action(L.get("UNDO"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doUndo(); }			
		};		
		undoAction.setAccelerator(SWT.CTRL | 'z');	
		undoAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("undo_edit.gif"));
		
		redoAction = new Action(L.get("REDO"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doRedo(); }			
		};		
		redoAction.setAccelerator(SWT.CTRL | 'y');
		redoAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("redo_edit.gif"));		
		
		duplicateAction = new Action(L.get("DUPLICATE"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doDuplicate(); }			
		};		
		duplicateAction.setAccelerator(SWT.CTRL | 'd');
		
		renameAction = new Action(L.dots("RENAME"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doRename(); }			
		};		
		
		// Rename combines CTRL with the F2 key constant instead of a character.
		renameAction.setAccelerator(SWT.CTRL | SWT.F2);
		
		copyAction = new Action(L.get("COPY"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doCopy(); }			
		};
		copyAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_copy.png"));		
		
		pasteAction = new Action(L.get("PASTE"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doPaste(); }			
		};		
		pasteAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_paste.gif"));
				
		deleteAction = new Action(L.get("DELETE"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doDelete(); }			
		};		
		deleteAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_trash.gif"));
		
		addAttributeAction = new Action(L.dots("ADD_ATTRIBUTE"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doAddAttribute(); }			
		};
		addAttributeAction.setAccelerator(SWT.CTRL | 'r');
		
		addElementAction = new Action(L.dots("ADD_ELEMENT2"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doAddElement(); }			
		};		
		addElementAction.setAccelerator(SWT.CTRL | 'e');
		
		addComplexElementAction = new Action(L.dots("ADD_ELEMENT"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doAddComplexElement(); }			
		};		
		addComplexElementAction.setAccelerator(SWT.CTRL | 'k');
		
		addNamespaceAction = new Action(L.dots("ADD_NAMESPACE"), Action.AS_UNSPECIFIED) {			
			public void run() { if(App.viewSelected != null) App.viewSelected.doAddNamespace(); }			
		};		
		
		// Opens a cleanup dialog. Only when the user confirms with OK are its options applied to
		// each selected tree node.
		removeContentsAction = new Action(L.get("CLEAR_CONTENTS")+"...", Action.AS_UNSPECIFIED) {
			public void run() {
				if(App.viewSelected != null) {
					CleanUpDialog dialog = new CleanUpDialog(window.getShell(), L.get("REMOVE_OR_DELETE_CONTENT"));
					dialog.open();
					// Cancelling or closing the dialog leaves the document unchanged.
					if(dialog.getReturnCode() != Window.OK) return;
					
					// The selection is read after the dialog has closed, so it reflects the tree
					// at the moment of confirmation.
					ArrayList<TreeNode> nodesSelected = App.viewSelected.o.fileView.getFileTree().getNodesSelected();
					
					for(TreeNode curr: nodesSelected) {
						// Every selected node is cleaned with the same flags. They say whether
						// children are included, whether to delete, and which kinds of content to
						// clean: attributes, children, text, comments, CDATA and processing
						// instructions.
						App.viewSelected.o.cleanContentSelective(
								curr.getElement(), 
								dialog.getWithChildren(), 
								
								dialog.getDelete(),
								
								dialog.getCleanAttributes(),
								dialog.getCleanChildren(),
								dialog.getCleanText(),
								dialog.getCleanComment(),
								dialog.getCleanCDATA(),
								dialog.getCleanPI());
					}
					
					
					
					
				}
			}			
		};		
		removeContentsAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("paintbrush.gif"));
		removeContentsAction.setAccelerator(SWT.CTRL | 'b');		
	}
	
	/**
	 * The View menu has a single action of its own. The ruleset submenu is added in fillViewMenu.
	 */
	private void makeActionsView(final IWorkbenchWindow window) {
		editRulesAction = new Action(L.get("EDIT_RULES")+"...", Action.AS_UNSPECIFIED) {			
			public void run() { AppActions.editRules(window); }
		};	
		editRulesAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("table_edit.png"));
	}
	
	private void makeActionsExtras(final IWorkbenchWindow window) {
		
		manageTemplatesAction = new Action(L.get("MANAGE_TEMPLATES")+"...", Action.AS_UNSPECIFIED) {			
			public void run() { 
				try {
					window.getActivePage().showView("xmltool.rcp.views.templatesView"); //also shows it
				} catch (PartInitException e) {
					// If the view cannot be created, the error is shown in a message box and does
					// not propagate.
					App.errorWithMessageBox(e);
				}				
				
			}			
		};		
		manageTemplatesAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("images.png"));
		
		openUndoHistoryAction = new Action(L.dots("UNDO_HISTORY"), Action.AS_UNSPECIFIED) {
			public void run() { 
				GuiActions.showView(window, "xmltool.rcp.views.undoView");
			}
		};
		
		openProjectsAction = new Action(L.dots("PROJECTS"), Action.AS_UNSPECIFIED) {
			public void run() { 
				GuiActions.showView(window, "xmltool.rcp.views.projectsView");
			}
		};
		
		// Resets the window layout. It asks for confirmation, requires all files to be saved,
		// reverts, closes and resets the perspectives, then shows the main perspective again and
		// restores listeners and the recent view.
		resetInterfaceAction = new Action(L.dots("RESET_PERSPECTIVE"), Action.AS_UNSPECIFIED) {			
			public void run() {
				
				boolean confirmed = RcpDialogUtils.showConfirmDialog(
						window, 
						L.get("RESET_PERSPECTIVE"), 
						L.get("RESET_PERSPECTIVE_CONFIRM"));
				
				if(!confirmed) return;
				
				// If not all files end up saved, the reset stops after telling the user.
				boolean ok = AppActions.ensureAllFilesSaved(window);
				if(!ok) {
					MessageDialog.openInformation(
							window.getShell(), 
							L.get("RESET_PERSPECTIVE"), 
							L.get("RESET_PERSPECTIVE_FILES_UNSAVED"));
					return;
				}
				
				RcpUpdateUtil.revertAllPerspectives();				
				RcpUpdateUtil.closeAllPerspectives();		
				RcpUpdateUtil.resetAllPerspectives();
				                
                try {
                    // Reopens the application's main perspective by id in this window.
                    PlatformUI.getWorkbench().showPerspective("xmltool.rcp.main.perspective", window);
                } catch(Exception e) {
                	
                	// A failure whose stack trace matches the setStackVisibility frame is treated
                	// as expected and not logged. Other failures are logged. In both cases the
                	// user is told to restart.
                	StackTraceCompare compare = new StackTraceCompare("Reset Interface: ModelServiceImpl");
                	compare.addEntry("ModelServiceImpl", "org.eclipse.e4.ui.internal.workbench", "setStackVisibility");
                	boolean expectedException = compare.matches(e.getStackTrace());
                	
                	if(!expectedException) LogHandler.error("Perspective reset failed", e);
                	MessageDialog.openInformation(
                			window.getShell(), 
                			L.get("RESET_PERSPECTIVE"), 
                			L.get("RESET_PERSPECTIVE_RESTART"));
                }   
                
                // After the reset, plugin icons are hidden again in the cool bar kept by the
                // window advisor, and page listeners are attached to the new active page.
                RcpResetUtils.hidePluginIcons(ApplicationWorkbenchWindowAdvisor.coolBarManagerInst);
                
                GuiOperator.initPageListeners(window.getActivePage());
                
                
                // Finally runs the same action as the recent-files toolbar button.
                openRecentAction.run();
			}			
		};			
		
		editOptionsAction = new Action(L.get("MENU_OPTIONS"), Action.AS_UNSPECIFIED) {			
			public void run() {	AppActions.openOptions(window); }
		};
		editOptionsAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("wrench2.gif"));
	
	}
	
	/**
	 * Creates the Help menu actions and two diagnostic actions, which are placed in the Extras
	 * menu.
	 */
	private void makeActionsHelp(final IWorkbenchWindow window) {
		openHelpAction = new Action(L.get("MENU_OPEN_HELP"), Action.AS_UNSPECIFIED) {			
			// The help address is taken from the localized strings.
			public void run() { RcpMiscUtils.openUrl(L.get("URL_ASSISTANT")); }			
		};
		openHelpAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("help.png"));
		
		openExample1Action = new Action(L.get("EXAMPLE_1"), Action.AS_UNSPECIFIED) {
			public void run() {
				// Opens a bundled example file with a ruleset. Both the file path and the ruleset
				// name come from the localized strings.
				AppActions.openFile(window, 
						App.getApplicationFile(L.get("EXAMPLE_1_PATH")), 
						L.get("EXAMPLE_1_RULESET"));
			}			
		};
		
		openThirdPartyAction = new Action(L.dots("MENU_THIRD"), Action.AS_UNSPECIFIED) {
			public void run() {
				ThirdPartyDialog dialog = new ThirdPartyDialog(window.getShell());
				dialog.open();
			}			
		};		
		
		openSystemInfoAction = new Action(L.dots("MENU_SYSTEM_INFO"), Action.AS_UNSPECIFIED) {			
			public void run() {				
				SystemInfoDialog dialog = new SystemInfoDialog(window.getShell());
				dialog.open();
			}			
		};

		openWelcomeAction = new Action(L.dots("DIALOG_WELCOME"), Action.AS_UNSPECIFIED) {			
			public void run() {
				WelcomeDialog dialog = new WelcomeDialog(window.getShell());
				dialog.open();
			}			
		};		

		openAboutAction = new Action(L.get("MENU_ABOUT"), Action.AS_UNSPECIFIED) {
			public void run() {
				AboutDialog dialog = new AboutDialog(window.getShell());
				dialog.open();
			}			
		};
		
		// Diagnostic actions with fixed English labels, bound to F9 and F11.
		dumpStateAction = new Action("State", Action.AS_UNSPECIFIED) {			
			public void run() { 				
				RcpDebugUtils.dumpState();
			}			
		};
		dumpStateAction.setAccelerator(SWT.F9);
		
		fixStateAction = new Action("Fix", Action.AS_UNSPECIFIED) {			
			public void run() {
				RcpUpdateUtil.restorePart();
			}			
		};		
		fixStateAction.setAccelerator(SWT.F11);
		
	}
	
	private void initActions() {
	}
	
	/**
	 * Builds a ruleset entry whose run uses its own label as the ruleset name, mapping the
	 * no-ruleset label to null. A ruleset entry passes its name to selectRuleset, while entry 0
	 * passes null. run reads App.viewSelected without a check, and relies on the menu listener
	 * showing only a disabled entry when no editable file is selected.
	 */
	private Action createRuleAction(String rulesetName) {
		    
        return new Action(rulesetName, SWT.CHECK) {
            @Override
            public void run() {
                // This local shadows the parameter and is read from the label at click time.
                String rulesetName = this.getText();
                if(rulesetName.equals(NO_RULESET_STRING)) rulesetName = null;
                App.viewSelected.o.fileTree.selectRuleset(rulesetName);                            
            }
        };
    }
	
	/**
	 * Rebuilds rulesActions from the ruleset names under the root of AppOptions.rulesDocument. It
	 * then wraps them in a new rulesMenuManager, whose listener refills the shown menu on each
	 * opening.
	 */
	private void updateRulesActions() {        
		
        rulesActions.clear();
        
        ArrayList<String> names = MappingUtils.getRulesetNames(
                AppOptions.rulesDocument.getRootElement());
        
        
        // Entry 0 must be the no-ruleset item, because updateRuleSelected checks index 0 when the
        // view has no ruleset.
        rulesActions.add(createRuleAction(NO_RULESET_STRING));
        
        for(String name: names) {            
            rulesActions.add(createRuleAction(name));
        }
          
        
        // Each call creates a new manager. fillViewMenu adds the one created while fillEditMenu
        // runs, so fillEditMenu has to come first.
        rulesMenuManager = new MenuManager(L.get("SELECT_RULESET"));
        for(Action action: rulesActions) {
        	rulesMenuManager.add(action);
        }
        
        
        rulesMenuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuManager) {
				
        		// Clears the shown menu and rebuilds rulesActions, so rulesets added since the
        		// last opening appear. The call also replaces the rulesMenuManager field and its
        		// listener, but the menu being filled is still the manager passed in here.
        		menuManager.removeAll();
        		
        		updateRulesActions();
        		// Unless Save is enabled, a view is selected and its file is an editable user
        		// file, the menu shows one disabled not-available entry instead of the rulesets.
        		if(!saveAction.isEnabled() || App.viewSelected == null || !App.viewSelected.o.isEditableUserFile()) {
    				Action noFileAction = new Action(L.get("NOT_AVAILABLE")) {
    					public void run() {
    						return; //nothing to do
    					}
    				};
    				noFileAction.setEnabled(false);
    				menuManager.add(noFileAction);
    				return;
    			}
    			
        		for(Action action: rulesActions) {
        			menuManager.add(action);
        		}
        		// Ticks the current ruleset among the freshly created actions just added.
        		updateRuleSelected();
        		
        	}
		});
        
	}
	/**
	 * Unchecks every ruleset entry, then checks each entry whose label equals the selected view's
	 * ruleset name. If the view has no ruleset, entry 0 is checked instead. With no selected view,
	 * all entries stay unchecked.
	 */
	private void updateRuleSelected() {
		for(Action curr: rulesActions) {			
			curr.setChecked(false);
		}
		if(App.viewSelected == null) return;
		
		String selected = App.viewSelected.o.fileView.getRulesetSelectedName();
		
		if(selected != null) {
			for(Action curr: rulesActions) {
				if(curr.getText().equals(selected)) curr.setChecked(true);
			}
		}
		else rulesActions.get(0).setChecked(true);
	}
	
	/**
	 * Switches the file-dependent actions on or off in one place. Saving also needs
	 * App.fullExpired to be false: with a file open and fullExpired true, Save and Save As are off
	 * while the edit actions stay on. Undo and redo are only forced off here. Turning them on is
	 * left to setUndoEnabled and setRedoEnabled.
	 */
	public void setIsFileOpened(boolean isOpened) {
		this.closeAction.setEnabled(isOpened);
		boolean saveEnabled = isOpened && !App.fullExpired;
		boolean canMakeFavorite = isOpened;
		
		favoriteCheckAction.setEnabled(canMakeFavorite);
		saveAction.setEnabled(saveEnabled);
		saveAsAction.setEnabled(saveEnabled);
		
		for(Action curr: encodingActions) { curr.setEnabled(isOpened); };
		for(Action curr: rulesActions) { curr.setEnabled(isOpened); };
				
		
		this.duplicateAction.setEnabled(isOpened);
		this.renameAction.setEnabled(isOpened);
		this.copyAction.setEnabled(isOpened);
		this.pasteAction.setEnabled(isOpened);
		this.deleteAction.setEnabled(isOpened);
		
		this.addAttributeAction.setEnabled(isOpened);
		this.addElementAction.setEnabled(isOpened);
		this.addComplexElementAction.setEnabled(isOpened);
		this.addNamespaceAction.setEnabled(isOpened);
		
		this.removeContentsAction.setEnabled(isOpened);
		
		this.openTexteditAction.setEnabled(isOpened);	
		
		if(!isOpened) {
			this.undoAction.setEnabled(false);			
			this.redoAction.setEnabled(false);
		}
		
		// A non-null field templatesMenu shows that the menu bar has been filled. The local
		// variable of the same name then looks up the In drop-down, which exists only after
		// fillCoolBar has run.
		if(templatesMenu != null) {
			TemplatesMenu templatesMenu = templatesMenuMap.get(App.TEMPLATES_ADD_MODE.In);
			
			if(templatesMenu != null) {
				templatesMenu.getToolbarIcon().setEnabled(isOpened);
			}
		}
		
		// The selected view is cleared before applySelections runs, so the favourite check box
		// ends up unchecked.
		if(!isOpened) App.setViewSelected(null);
		
		this.applySelections();
	}
	
	/**
	 * Checks the favourite box when the selected view's file is stored in favoriteFiles. With no
	 * view or no file, the box is unchecked.
	 */
	private void applySelections() {
		boolean isFavorite = false;
		
		FileView fileView = App.viewSelected;
		
		if(fileView != null) {
			File file = fileView.o.file;
			if(file != null) isFavorite = AppOptions.hasEntry("favoriteFiles", file);
		}
		
		favoriteCheckAction.setChecked(isFavorite);
	}
	
	/**
	 * Adjusts actions to the type of the selected file. For FILE_TYPE_NEW, the encodings and Save
	 * As are enabled (Save As only while fullExpired is false) and the favourite box is disabled.
	 * FILE_TYPE_NORMAL also enables the favourite box. Any other type disables all three.
	 */
	public void setFileTypeSelected(int type) {
		
		boolean canEditFile = type == Operator.FILE_TYPE_NEW || type == Operator.FILE_TYPE_NORMAL;
		boolean canMakeFavorite = type == Operator.FILE_TYPE_NORMAL;
		boolean canSaveAs = canEditFile; 
		
		if(App.fullExpired) canSaveAs = false;
		
		favoriteCheckAction.setEnabled(canMakeFavorite);
		saveAsAction.setEnabled(canSaveAs);
		
		for(Action curr: encodingActions) { curr.setEnabled(canEditFile); };
		
	}
	
	/**
	 * Unchecks every encoding, then checks the entry whose charset name equals the document's
	 * encoding, matched by index in encodings. The comparison is exact and case-sensitive, so
	 * "utf-8" would leave no entry checked.
	 */
	public void updateEncodingSelected() {
		for(Action curr: encodingActions) {			
			curr.setChecked(false);
		}
		
		if(App.viewSelected == null) return;		
		
		String encoding = App.viewSelected.o.xmlManager.getEncoding();
		
		for(int i=0; i<encodings.size(); i++) {
			Pair<String, String> curr = encodings.get(i);
			if(curr.getSecond().equals(encoding)) {
				encodingActions.get(i).setChecked(true);
			}
		}
	}
	
	/**
	 * Adds the menus to the bar in the order File, Edit, Templates, View, Extras, Help. Templates
	 * and Extras can be hidden by options. The encoding submenu is built first because
	 * fillFileMenu adds it.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {		

		encodingMenuManager = new MenuManager(L.get("ENCODING"));
    	for(Action action: encodingActions) {
    		encodingMenuManager.add(action);
    	}
    	
		// On each opening the listener re-adds the same actions and refreshes their checks, so the
		// tick follows the currently selected file.
		encodingMenuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager menuManager) {
				menuManager.removeAll();
				for(Action action: encodingActions) {
					menuManager.add(action);
				}
				updateEncodingSelected();
			}			
		});
		
		// Ctrl+S and Ctrl+O are attached here, so these bindings exist only once the menu bar has
		// been filled.
		saveAction.setAccelerator(SWT.CTRL | 's');
		openAction.setAccelerator(SWT.CTRL | 'o');
		
		fileMenu = new MenuManager(L.get("FILE_HOTKEY"));
		fillFileMenu(menuBar);
		
		editMenu = new MenuManager(L.get("EDIT_HOTKEY"));
		fillEditMenu(menuBar);		
		
		String templatesMenuText = L.get("TEMPLATES");
		// A customized label under menus/templates/templatesMenuText replaces the localized title
		// when present.
		String customizedText = AppOptions.getCustomizedOption(new String[]{"menus", "templates", "templatesMenuText"});
		if(customizedText!=null) templatesMenuText = customizedText;
		
		templatesMenu = new MenuManager(templatesMenuText);
		fillTemplatesMenu(menuBar);		
		
		fillViewMenu(menuBar);
		fillExtrasMenu(menuBar);
		
		helpMenu = new MenuManager(L.get("HELP_HOTKEY"));
		fillHelpMenu(menuBar);
		
	}
	/**
	 * Most items can be hidden by a boolean under menus/file that defaults to true. The favourite
	 * box and Exit are added in every case.
	 */
	private void fillFileMenu(IMenuManager menuBar) {
		final String[] path = new String[] {"menus", "file"};
		
		menuBar.add(fileMenu);
		if(AppOptions.getCustomizedOptionBoolean(path, "showNew", true)) fileMenu.add(newFileAction);			
		if(AppOptions.getCustomizedOptionBoolean(path, "showOpen", true)) fileMenu.add(openAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator1", true)) fileMenu.add(new Separator());	
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showClose", true)) fileMenu.add(closeAction);		
		if(AppOptions.getCustomizedOptionBoolean(path, "showSave", true)) fileMenu.add(saveAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showSaveAs", true)) fileMenu.add(saveAsAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator2", true)) fileMenu.add(new Separator());
		if(AppOptions.getCustomizedOptionBoolean(path, "showEncoding", true)) fileMenu.add(this.encodingMenuManager);
		fileMenu.add(favoriteCheckAction);
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator3", true)) fileMenu.add(new Separator());
		fileMenu.add(exitAction);
	}
	
	/**
	 * Calls updateRulesActions first, so rulesMenuManager exists for fillViewMenu. Rename and the
	 * entries from the third separator on follow options under menus/edit. The other items are
	 * added in every case.
	 */
	private void fillEditMenu(IMenuManager menuBar) {
		final String[] path = new String[] {"menus", "edit"};
		
		menuBar.add(editMenu);
		
		updateRulesActions();			
		
		editMenu.add(undoAction);
		editMenu.add(redoAction);
		editMenu.add(new Separator());
		editMenu.add(duplicateAction);
		editMenu.add(new Separator());
		if(AppOptions.getCustomizedOptionBoolean(path, "showRename", true)) editMenu.add(renameAction);
		editMenu.add(copyAction);
		editMenu.add(pasteAction);
		editMenu.add(deleteAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator3", true)) editMenu.add(new Separator());
		if(AppOptions.getCustomizedOptionBoolean(path, "showAddAttribute", true)) editMenu.add(addAttributeAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showAddElement", true)) editMenu.add(addElementAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showAddNode", true)) editMenu.add(addComplexElementAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showAddNamespace", true)) editMenu.add(addNamespaceAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator4", true)) editMenu.add(new Separator());
		if(AppOptions.getCustomizedOptionBoolean(path, "showRemoveContents", true)) editMenu.add(removeContentsAction);
		
	}
	
	/**
	 * The Templates menu joins the bar only when menus/templates/showMenuTemplates is true, which
	 * defaults to false. Its listener is installed either way.
	 */
	private void fillTemplatesMenu(IMenuManager menuBar) {
		final String[] path = new String[] {"menus", "templates"};
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showMenuTemplates", false)) menuBar.add(this.templatesMenu);
		
		Action noFileAction = new Action("<" + L.get("TEMPLATE_MENU_NO_FILE_OPENED") + ">") {
			@Override
			public void run() {
				return;
			}			
		};
		noFileAction.setEnabled(false);
		
		templatesMenu.addMenuListener(new IMenuListener() {
			
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// Each opening starts from an empty menu. It then shows either the disabled
				// no-file entry or the handlers for In, Above and Below, created in that order.
				templatesMenu.removeAll();				
				
				if(App.viewSelected == null) {														
					templatesMenu.add(noFileAction);
				} else {															
					// one handler per insert mode fills the menu
					@SuppressWarnings("unused")
					TemplateMenuHandler i1 = new TemplateMenuHandler(App.viewSelected.o, templatesMenu, App.TEMPLATES_ADD_MODE.In);
					@SuppressWarnings("unused")
					TemplateMenuHandler i2 = new TemplateMenuHandler(App.viewSelected.o, templatesMenu, App.TEMPLATES_ADD_MODE.Above);
					@SuppressWarnings("unused")
					TemplateMenuHandler i3 = new TemplateMenuHandler(App.viewSelected.o, templatesMenu, App.TEMPLATES_ADD_MODE.Below);
				}
			}
		});
		
		
		// Placeholder, so the menu is not empty before the listener first runs.
		templatesMenu.add(noFileAction);				
	}

	/**
	 * Adds the rulesMenuManager that updateRulesActions created during fillEditMenu.
	 */
	private void fillViewMenu(IMenuManager menuBar) {
		viewMenu = new MenuManager(L.get("VIEW_HOTKEY"));
		menuBar.add(viewMenu);
		
		viewMenu.add(rulesMenuManager); 
		viewMenu.add(new Separator());        
		viewMenu.add(editRulesAction);
	}
	/**
	 * The whole Extras menu is skipped when menus/extras/show is false. extrasMenu then stays
	 * null, which updateKeyBindings checks.
	 */
	private void fillExtrasMenu(IMenuManager menuBar) {
		if(!AppOptions.getCustomizedOptionBoolean(new String[] {"menus", "extras", "show"}, true)) return;
		
		extrasMenu = new MenuManager(L.get("EXTRAS_HOTKEY"));
		menuBar.add(extrasMenu);
        
		extrasMenu.add(manageTemplatesAction);
		extrasMenu.add(openUndoHistoryAction);
		extrasMenu.add(openProjectsAction);
		
		extrasMenu.add(new Separator());
		
		extrasMenu.add(editOptionsAction);
		extrasMenu.add(resetInterfaceAction);
		// in a menu, so that their accelerators F9 and F11 fire
		extrasMenu.add(dumpStateAction);
		extrasMenu.add(fixStateAction);
	}    
	
	/**
	 * Only the first separator and the example entry can be hidden, through options under
	 * menus/help.
	 */
	private void fillHelpMenu(IMenuManager menuBar) {
		final String[] path = new String[] {"menus", "help"};
		
		menuBar.add(helpMenu);
				
		helpMenu.add(openHelpAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator1", true)) helpMenu.add(new Separator());
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showOpenExample", true)) helpMenu.add(this.openExample1Action);
		
		helpMenu.add(new Separator());
		
		helpMenu.add(this.openWelcomeAction);
		helpMenu.add(this.openSystemInfoAction);
		
		helpMenu.add(new Separator());
		
		helpMenu.add(this.openThirdPartyAction);
		helpMenu.add(this.openAboutAction);
	}
	
	/**
	 * Builds one flat toolbar whose items are gated by options under toolbar. Recent, Save and the
	 * final separator are added in every case, followed by the three template drop-downs and the
	 * file view's items.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
		final String[] path = new String[] {"toolbar"};  
		
		IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(toolbar));
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showOpen", true)) toolbar.add(openAction);
		toolbar.add(openRecentAction);
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator1", true)) toolbar.add(new Separator());
		toolbar.add(saveAction);						
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator2", true)) toolbar.add(new Separator());
		if(AppOptions.getCustomizedOptionBoolean(path, "showEditRules", true)) toolbar.add(openRulesAction);			
		if(AppOptions.getCustomizedOptionBoolean(path, "showPreview", false)) toolbar.add(this.openPreviewAction);
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showEditOptions", true)) toolbar.add(editPreferencesAction);
		if(AppOptions.getCustomizedOptionBoolean(path, "showSubelementsVisible", true)) toolbar.add(toggleRowsAction);
		
		if(AppOptions.getCustomizedOptionBoolean(path, "showSeparator3", true)) toolbar.add(new Separator());
		if(AppOptions.getCustomizedOptionBoolean(path, "showOpenXml", true)) toolbar.add(openTexteditAction);
		toolbar.add(new Separator());
				
		this.initExtraActions(toolbar);		
	}    
    
    /**
     * Creates the drop-down button for one insert mode. It registers the mode's TemplatesMenu
     * entry first, because the button, its menu creator and the selection listeners all look that
     * entry up by mode. A plain click repeats the template last chosen, and opening the arrow
     * rebuilds the list.
     */
    private void initAddTemplateDropDown(IToolBarManager toolbar, final App.TEMPLATES_ADD_MODE menuType) {
    	
    	ApplicationActionBarAdvisor.this.templatesMenuMap.put(menuType, new TemplatesMenu());
    	
    	//init menu "add/insert/above/below template"		
		Action toolbarIconAction = new Action("", Action.AS_DROP_DOWN_MENU) {

			@Override
			public void run() {
				// A plain click compares the remembered template's id, its path with file name,
				// against the templates available for the selected file. It runs the template only
				// if it is still available, and shows a warning otherwise.
				if(App.viewSelected == null) return;
				
				TemplateMenuHandler menuHandler = new TemplateMenuHandler(App.viewSelected.o, null, menuType);				
				
				IAction action = ApplicationActionBarAdvisor.this.templatesMenuMap.get(menuType).getAction(); 
				
				// Nothing runs until a template has been picked from this drop-down at least once.
				if(action == null) return;
				String pathWithFilename = action.getId();
				
				
				if(menuHandler.getTemplatesAvailable().contains(pathWithFilename)) {
					action.run();
				} else {
					RcpStuff.showWarning("TEMPLATE_NOT_AVAILABLE_TITLE", "TEMPLATE_NOT_AVAILABLE");
				}
			}
		};
		
		ApplicationActionBarAdvisor.this.templatesMenuMap.get(menuType).toolbarIcon = toolbarIconAction;
		
		
		toolbarIconAction.setToolTipText(L.get("ADD_TEMPLATE_TT"));
		
		// Each mode starts with its own icon. Picking a template replaces the icon with that
		// template's image.
		String iconFilename = null;
		if(menuType == App.TEMPLATES_ADD_MODE.In) iconFilename = "text_padding_middle.png";
		if(menuType == App.TEMPLATES_ADD_MODE.Below) iconFilename = "text_padding_bottom.png";
		if(menuType == App.TEMPLATES_ADD_MODE.Above) iconFilename = "text_padding_top.png";
		
		toolbarIconAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication(iconFilename));
		
		toolbarIconAction.setMenuCreator(new IMenuCreator() {
			// A drop-down is supplied only for a Control parent such as the toolbar. As a submenu
			// of a Menu, the action provides none.
			@Override public Menu getMenu(Menu parent) { return null; }
			@Override public Menu getMenu(Control parent) {
				
				if(App.viewSelected == null) return null;
				
				Menu currentMenu = ApplicationActionBarAdvisor.this.templatesMenuMap.get(menuType).getMenu();
				
				// The previous menu is disposed before a new one is built, so this mode keeps at
				// most one live SWT menu.
				if(currentMenu != null) currentMenu.dispose();
				Menu menu = new Menu(parent);				
				
				ApplicationActionBarAdvisor.this.templatesMenuMap.get(menuType).menu = menu;
				
				MenuManager templateSubmenuManager = new MenuManager();
				
				@SuppressWarnings("unused")
				TemplateMenuHandler instX = new TemplateMenuHandler(App.viewSelected.o, templateSubmenuManager, menuType);
				
				
				// If the handler contributed nothing, there is no drop-down. Otherwise its first
				// item is expected to be a submenu manager of action items and, for templates
				// with a menu path, nested menus, whose items are listed flat in their place.
				if(templateSubmenuManager.getItems().length == 0) return null;
				
				MenuManager itemsMenu = (MenuManager)templateSubmenuManager.getItems()[0];
				List<IContributionItem> items = new ArrayList<IContributionItem>(Arrays.asList(itemsMenu.getItems()));
				
				// items grows while the loop runs: a nested manager's items are inserted right
				// after it, and the loop reaches them next, so nesting of any depth is flattened.
				// For example, [A, Sub(B, C), D] becomes [A, Sub, B, C, D], which yields the menu
				// items A, B, C, D.
				for(int i = 0; i < items.size(); i++) {
					IContributionItem item = items.get(i);
					if(item instanceof MenuManager) {
						items.addAll(i + 1, Arrays.asList(((MenuManager)item).getItems()));
						continue;
					}
					
					// Every item that is not a nested manager is cast to an action item.
					ActionContributionItem actionItem = (ActionContributionItem)item;
					final IAction action = actionItem.getAction();
					
					// A disabled action still gets a visible item, but without data or a listener,
					// so selecting it does nothing.
					MenuItem menuItem = new MenuItem(ApplicationActionBarAdvisor.this.templatesMenuMap.get(menuType).getMenu(), SWT.PUSH);
					menuItem.setText(action.getText());
					
					if(action.isEnabled()) {
						
						// The action is stored on the item and read back when the item is
						// selected.
						menuItem.setData(action);
						
						if(action.getImageDescriptor() != null) {
							menuItem.setImage(action.getImageDescriptor().createImage());
							// The menu and its items are disposed on the next opening.
							RcpMiscUtils.disposeWith(menuItem, menuItem.getImage());
						}
						menuItem.addSelectionListener(new SelectionListener() {
							
							@Override
							public void widgetSelected(SelectionEvent e) {
								
								IAction action = (IAction)menuItem.getData();
								// Choosing a template sets the button's icon to that template's
								// image, remembers the template for the next plain click, and runs
								// it.
								toolbarIconAction.setImageDescriptor(action.getImageDescriptor());
								ApplicationActionBarAdvisor.this.templatesMenuMap.get(menuType).action = action;
								action.run();
							}
							
							@Override public void widgetDefaultSelected(SelectionEvent e) {} //irrelevant
						});
							
					}
				} //end for				
				
				return menu;
			}
			@Override
			public void dispose() {
				// When the menu creator is disposed, it disposes the last menu it built for this
				// mode.
				Menu currentMenu = ApplicationActionBarAdvisor.this.templatesMenuMap.get(menuType).getMenu();
				
				if(currentMenu != null) currentMenu.dispose();				
			}
		});
		
		toolbar.add(toolbarIconAction);
    }
	
    /**
     * Adds the drop-downs in the order In, Above, Below, then the file view's own toolbar items.
     */
    private void initExtraActions(IToolBarManager toolbar) {
    	initAddTemplateDropDown(toolbar, App.TEMPLATES_ADD_MODE.In);
    	initAddTemplateDropDown(toolbar, App.TEMPLATES_ADD_MODE.Above);
    	initAddTemplateDropDown(toolbar, App.TEMPLATES_ADD_MODE.Below);
    	FileViewToolbarHelper.addToolbarItems(toolbar);        	
    }
    
    /**
     * Makes the File, Edit, Extras (when present) and Help menus run their about-to-show handling
     * without being opened, so their contents are updated. The Templates and View menus are not
     * refreshed here. Any failure of the reflective lookup or call is shown in a message box.
     */
    public void updateKeyBindings() {			
		
		// calls the non-public MenuManager.handleAboutToShow via reflection to refresh the menus
		try {
			Method method = MenuManager.class.getDeclaredMethod("handleAboutToShow");
			method.setAccessible(true);
			
			method.invoke(fileMenu);
			method.invoke(editMenu);				
			if(extrasMenu != null) method.invoke(extrasMenu);
			method.invoke(helpMenu);				
		} catch(Exception e) {
			App.errorWithMessageBox(e);
		}				
	}
	
    /**
     * Undo and redo are enabled only through these two setters. setIsFileOpened only switches them
     * off.
     */
    public void setUndoEnabled(boolean enabled) {
    	this.undoAction.setEnabled(enabled);
    }
    
    public void setRedoEnabled(boolean enabled) {
    	this.redoAction.setEnabled(enabled);
    }
}
