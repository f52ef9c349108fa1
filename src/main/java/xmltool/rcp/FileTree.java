/*
 * Shows a JDOM document as a JFace tree and lets the user edit it through a context menu, keyboard
 * and mouse wheel. Only elements that have sub-elements become tree nodes, and each rebuild
 * creates new TreeNode objects. Expansion and selection are therefore remembered as PathSteps and
 * put back by reexpand and reselect. Selecting a node updates the text editor and the edit pane. A
 * ruleset combo picks the display rules that set labels, icons and which menu actions appear, and
 * every edit is passed to an Operator. Call fillTree(Document) after construction, because
 * refreshTree reuses the document stored there.
 */
package xmltool.rcp;

import com.obtavio.consumer.Global;
import com.obtavio.misc.Pair;
import com.obtavio.misc.PathSteps;
import com.obtavio.xml.misc.XmlUtilsCommon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

import xml.LogHandler;

import xmltool.Operator;
import xmltool.TreeNode;
import xmltool.dialogs.DialogHelper;
import xmltool.dialogs.InfotextDialog;
import xmltool.dialogs.ThreeValuesInputDialog;
import xmltool.dialogs.TwoValuesInputDialog;
import xmltool.dialogs.validate.NameValidation;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.misc.MappingUtils;
import xmltool.misc.RuleUtils;
import xmltool.misc.TemplateMenuHandler;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.views.FileView;
import xmltool.rules.AllowedOperations;
import xmltool.rules.DisplayRule;
import xmltool.rules.ShownOperations;
import xmltool.util.rcp.RcpDialogUtils;
import xmltool.util.rcp.RcpMiscUtils;
import xmltool.util.rcp.RcpQueryUtils;
import xmltool.util.rcp.RcpTreeUtils;

public class FileTree {
	
	/**
	 * Shared by all instances and created by the first constructor. getImage returns it when no
	 * display rule gives an icon. It is not in ViewLabelProvider's icon cache, so that provider's
	 * dispose leaves it alone.
	 */
	private static Image IMAGE_FOLDER = null;
	/**
	 * Placeholder for "no ruleset", kept as the first combo entry. handleRulesetSelectedChanged
	 * turns it back into null.
	 */
	private static String NO_RULESET_STRING = "<" + L.get("NO_RULES") + ">";
	
	private TreeViewer viewer;
	boolean showTextedit;
	MenuManager menuMgr;
	Composite parent;
	Operator o;
	FileView fileView;
	Composite wrapper;
	Combo rulesetsCombo;
	TreeNode rootNode;
	/**
	 * Invisible viewer input whose only child is rootNode, so the document root shows as a visible
	 * top-level item.
	 */
	TreeNode rootDummy;
	/**
	 * Path of the last selected element, set by setSelected. reselect uses it because TreeNode
	 * objects do not survive a rebuild.
	 */
	PathSteps pathSelected = null;
	/**
	 * Stored by fillTree(Document). refreshTree rebuilds from it.
	 */
	Document document;
	/**
	 * Ruleset name last applied by handleRulesetSelectedChanged, or null for none. createTemplate
	 * passes it on to the template it opens.
	 */
	String currRuleset = null;
	
	Action addAttributeAction;
	Action addElementAction;
	Action addComplexElementAction;
	Action duplicateElementAction;
	Action duplicateElementInsertAction;
	Action deleteElementAction;
	Action renameAction;
	Action pasteAction;
	Action copyAction;
	Action createTemplate;
	Action moveUpAction;
	Action moveDownAction;
	Action addNamespaceAction;
	Action jumpToRuleAction;
	
	/**
	 * Expanded nodes remembered as paths so they outlast rebuilds. treeExpanded appends without
	 * checking for an existing entry, so one path can appear more than once.
	 */
	ArrayList<PathSteps> nodesExpanded = new ArrayList<PathSteps>();
	/**
	 * Vertical scrollbar position saved by storeScrollPos and restored by rescroll, which
	 * selectNode and the delete action call.
	 */
	int scrollPosVertical = 0;
	/**
	 * Cleared only while selectRootNode runs, so the selection listener skips the text editor for
	 * that one selection.
	 */
	boolean doSelectInTextedit = true;
	/**
	 * Mirrors the combo entries in the same order, so a combo index is also an index into this
	 * list. It is kept up to date even when no combo exists, which lets selectRuleset work without
	 * one.
	 */
	List<String> rulesetComboItems = new ArrayList<String>();
	int rulesetIndexSelected = -1;
	
	/**
	 * When true, handleElement skips every child element that has the attribute system="true",
	 * together with its whole subtree. Read once in the constructor, default true.
	 */
	boolean hideSystemFields = false;
	
	/**
	 * Registers itself as o.fileTree and reads hideSystemFields before init builds the widgets. No
	 * content is loaded here; the tree stays empty until fillTree(Document) is called.
	 */
	public FileTree(FileView viewPart, Operator o, Composite parent, boolean showTextedit) {
		this.parent = parent;
		this.o = o;
		this.fileView = viewPart;
		this.showTextedit = showTextedit;
		o.fileTree = this;
		if (IMAGE_FOLDER == null) {
			IMAGE_FOLDER = RcpMiscUtils.getImageDescriptorApplication("folder.png").createImage();
		}
		this.hideSystemFields = AppOptions.getCustomizedOptionBoolean(new String[] {"misc", "hideSystemFields"}, true);
		init(parent);
	}

	/**
	 * Builds the widgets inside a one-column wrapper: a multi-select tree viewer filling the
	 * space, then the optional ruleset combo below it. It then adds the listeners, fills the
	 * ruleset list and creates the actions and the context menu. The key and wheel handlers call
	 * actions that only exist after createActions has run.
	 */
	public void init(Composite parent) {
		wrapper = new Composite(parent, SWT.BORDER);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		wrapper.setLayout(gridLayout);

		viewer = new TreeViewer(wrapper, SWT.MULTI);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());

		// Only the first selected node counts. Its path is recorded, then it is shown in the text
		// editor (unless suppressed) and in the edit pane. An empty selection does nothing.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				TreeNode nowSelected = applySelectionCommon();
				if (nowSelected != null) {
					if (doSelectInTextedit)
						applySelectionToTextedit(nowSelected);
					applySelectionToEditPane(nowSelected);
				}
			}
		});// selectionChanged

		viewer.addTreeListener(new ITreeViewerListener() {
			// The parent refresh is posted with asyncExec, so it runs after the viewer has
			// finished handling the collapse. Only this node's own path is dropped from
			// nodesExpanded. Its descendants' paths stay, so expanding it again can reopen them.
			public void treeCollapsed(TreeExpansionEvent event) {
				final TreeNode treeNode = (TreeNode) event.getElement();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						viewer.refresh(treeNode.getParent());
					}
				});
				PathSteps steps = XmlUtils.getPathSteps(treeNode.getElement(), null);
				removeFromNodesExpanded(steps);
			}

			// Reopens previously expanded descendants when a node is expanded again. A remembered
			// path is queued only if it resolves to a node below the expanded one and isDeeper is
			// false against every list entry. The expanded node's own path is appended after the
			// scan, so the scan never compares against it. The expansions and the parent refresh
			// are posted asynchronously, so they run after the viewer has built the newly shown
			// children.
			public void treeExpanded(TreeExpansionEvent event) {
				final TreeNode treeNode = (TreeNode) event.getElement();
				final ArrayList<TreeNode> nodesToExpand = new ArrayList<TreeNode>();
				for (PathSteps steps : nodesExpanded) {
					TreeNode found = RcpTreeUtils.getNode(viewer.getTree(), rootNode, steps);
					if (found == null) {
						continue;
					}
					boolean deeperNodeExpanded = false;
					for (PathSteps curr : nodesExpanded) {
						if (steps.isDeeper(curr)) {
							deeperNodeExpanded = true;
							break;
						}
					}
					if (!deeperNodeExpanded) {
						boolean isAncestor = RcpTreeUtils.isAncestor(treeNode, found);
						if (isAncestor) {
							nodesToExpand.add(found);
						}
					}
				}
				nodesExpanded.add(XmlUtils.getPathSteps(treeNode.getElement(), null));
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						for (TreeNode curr : nodesToExpand) {
							expandNode(curr);
						}
						viewer.refresh(treeNode.getParent());
					}
				});
			}
		});
		
		viewer.getControl().addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Modifier bits of the key event, tested below for Ctrl and for Alt+Shift.
				int mask = e.stateMask;
				
				// Delete
				if (e.keyCode == SWT.DEL) {
					// The sibling to select is found before deleting, since the deleted node can
					// no longer be navigated. The next sibling is preferred and the previous one
					// is the fallback. This happens only for a single selection.
					ArrayList<TreeNode> nodesSelected = getNodesSelected();
					TreeNode sibling = null;
					if (nodesSelected.size() == 1) {
						sibling = RcpTreeUtils.getNextSibling(nodesSelected.get(0));
						if (sibling == null) {
							sibling = RcpTreeUtils.getPreviousSibling(nodesSelected.get(0));
						}
					}
					deleteElementAction.run();
					if (sibling != null) {
						selectNode(sibling.getElement(), false);
					}
				}
				
				// Copy and paste
				if ((mask & SWT.CTRL) != 0) {
					// With Ctrl held, one key code runs copyAction and another runs pasteAction.
					// Setting e.doit = false keeps the tree from handling the same keystroke as
					// well.
					if (e.keyCode == 99) {
						copyAction.run();
						e.doit = false;
					}
					if (e.keyCode == 118) {
						pasteAction.run();
						e.doit = false;
					}
				}
				
				// Move element up/down
				if ((mask & SWT.ALT) != 0 && (mask & SWT.SHIFT) != 0) {
					// The first selected node is remembered before the move, so it can be selected
					// again once the move has rebuilt the tree. Any key pressed with Alt+Shift is
					// consumed, not only the arrows.
					TreeNode nodeMoved = null;
					ArrayList<TreeNode> nodesSelected = getNodesSelected();
					if (!nodesSelected.isEmpty()) {
						nodeMoved = nodesSelected.get(0);
					}
					if (e.keyCode == SWT.ARROW_UP) {
						moveUpAction.run();
					}
					if (e.keyCode == SWT.ARROW_DOWN) {
						moveDownAction.run();
					}
					if (nodeMoved != null) {
						selectNode(nodeMoved.getElement(), false);
					}
					e.doit = false;
				}
				
				
			}
			
		});

		// Auto-expanding two levels shows rootNode, the only item under the invisible rootDummy,
		// already opened whenever new input is set.
		viewer.setAutoExpandLevel(2);

		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		viewer.getControl().setLayoutData(gridData);
		
		viewer.getControl().addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseScrolled(MouseEvent e) {
				// Ctrl plus the mouse wheel moves one selected node among its siblings. A negative
				// e.count (wheel down) moves it after its next sibling; a positive one moves it
				// before its previous sibling. Several selected nodes give an error dialog. No
				// selection, or no sibling in that direction, does nothing.
				int mask = e.stateMask;
				// CTRL key pressed
				if ((mask & SWT.CTRL) != 0) {
					ArrayList<TreeNode> nodesSelected = getNodesSelected();
					if (nodesSelected.size() > 1) {
						MessageDialog.openError(fileView.getSite().getShell(), L.get("CANNOT_MOVE"), L.get("ONE_ELEMENT_FOR_MOVE"));
						return;
					}
					if (nodesSelected.isEmpty()) {
						return;
					}
					TreeNode node = nodesSelected.get(0);
					boolean down = e.count < 0;
					TreeNode sibling = null;
					if (down) {
						sibling = RcpTreeUtils.getNextSibling(node);
					}
					else {
						sibling = RcpTreeUtils.getPreviousSibling(node);
					}
					if (sibling == null) {
						return;
					}
					fileView.o.moveContentBeforeOrAfter(node.getElement(), sibling.getElement(), down);
					selectNode(node.getElement(), false);
				}
				
			}
			
		});

		// The combo is optional (option misc.selectRulesetVisible, default true). When it is
		// hidden, rulesetsCombo stays null and every use checks for that.
		boolean rulesetComboVisible = AppOptions.getCustomizedOptionBoolean(new String[] {"misc", "selectRulesetVisible"}, true);
		if (rulesetComboVisible) {
			rulesetsCombo = RcpMiscUtils.createCombo(wrapper, SWT.DOWN | SWT.READ_ONLY);
			rulesetsCombo.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					handleRulesetSelectedChanged();
				}
			});
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			rulesetsCombo.setLayoutData(gridData);
		}
		
		updateRulesetList();

		createActions();
		createContextMenu();
	}

	/**
	 * Records the path of the first selected node and returns that node, or null when the
	 * selection is empty, so callers can skip the follow-up work.
	 */
	private TreeNode applySelectionCommon() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		TreeNode nowSelected = (TreeNode) selection.getFirstElement();
		if (nowSelected == null) {
			return null;
		}
		setSelected(nowSelected);
		return nowSelected;
	}
	
	private void applySelectionToTextedit(TreeNode nowSelected) {
		if (showTextedit)
			o.fileView.selectElementInTextedit(nowSelected.getElement());
	}
	
	private void applySelectionToEditPane(TreeNode nowSelected) {
		fileView.o.editPane.setElement(nowSelected.getElement());
	}

	/**
	 * Loops because nodesExpanded can hold the same path several times and List.remove drops only
	 * one equal entry per call.
	 */
	private void removeFromNodesExpanded(PathSteps steps) {
		while (nodesExpanded.contains(steps)) {
			nodesExpanded.remove(steps);
		}
	}

	/**
	 * Opens exactly one level. Returns true for a childless node, which tells reexpand to forget
	 * its path because there is nothing to open.
	 */
	private boolean expandNode(TreeNode treeNode) {
		TreeNode[] children = treeNode.getChildren();
		if (children.length == 0) {
			return true;
		}
		viewer.expandToLevel(treeNode, 1);
		return false;
	}

	/**
	 * Returns a new list in viewer selection order. Callers may change it without touching the
	 * viewer selection; applyRuleToContextMenu removes the root from it.
	 */
	public ArrayList<TreeNode> getNodesSelected() {
		ArrayList<TreeNode> nodesSelected = new ArrayList<TreeNode>();
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		Iterator<TreeNode> it = selection.iterator();
		while (it.hasNext()) {
			nodesSelected.add(it.next());
		}
		return nodesSelected;
	}

	public void setRulesetsComboEnabled(boolean enabled) {
		if (rulesetsCombo != null) {
			rulesetsCombo.setEnabled(enabled);
		}
	}

	public void doCopy() {
		this.copyAction.run();
	}

	public void doDelete() {
		this.deleteElementAction.run();
	}

	public void doPaste() {
		this.pasteAction.run();
	}

	public void doDuplicate() {
		this.duplicateElementInsertAction.run();
	}

	public void doAddAttribute() {
		this.addAttributeAction.run();
	}

	public void doAddElement() {
		this.addElementAction.run();
	}

	public void doAddComplexElement() {
		this.addComplexElementAction.run();
	}

	public void doAddNamespace() {
		this.addNamespaceAction.run();
	}

	public void doRename() {
		this.renameAction.run();
	}

	public void storeScrollPos() {
		scrollPosVertical = viewer.getTree().getVerticalBar().getSelection();
	}
	
	/**
	 * Takes the index from the combo when there is one, otherwise the index set by selectRuleset,
	 * so rulesetIndexSelected must point into rulesetComboItems. Applies the ruleset to the view,
	 * rebuilds the tree and restores the selection. The choice is saved for the file only when the
	 * file is of type FILE_TYPE_NORMAL.
	 */
	public void handleRulesetSelectedChanged() {
		if (rulesetsCombo != null) {
			rulesetIndexSelected = rulesetsCombo.getSelectionIndex();
		}
		String item = rulesetComboItems.get(rulesetIndexSelected);
		if (item.equals(NO_RULESET_STRING))
			item = null;
		fileView.setRuleset(item);
		refreshTree();
		reselect();
		if (o.fileType == Operator.FILE_TYPE_NORMAL) {
			AppOptions.onRulesetChange(o.file, item);
		}
		currRuleset = item;
	}

	/**
	 * @param name To select "no ruleset", use null as parameter
	 * @return true or false, depending on whether the ruleset could be selected
	 */
	public boolean selectRuleset(String name) {
		// Nothing can be selected in a disposed combo. With no combo at all, selection still works
		// through the index alone.
		if (rulesetsCombo != null && rulesetsCombo.isDisposed()) {
			return false;
		}
		if (name == null) {
			// Index 0 holds NO_RULESET_STRING, which updateRulesetList always adds first.
			rulesetIndexSelected = 0;
		}
		else {
			rulesetIndexSelected = rulesetComboItems.indexOf(name);
		}
		// An unknown name leaves rulesetIndexSelected at -1 and applies no ruleset.
		if (rulesetIndexSelected == -1) {
			return false;
		}
		if (rulesetsCombo != null)
			rulesetsCombo.select(rulesetIndexSelected);
		handleRulesetSelectedChanged();
		return true;
	}

	/**
	 * Rebuilds from the stored document, so fillTree(Document) must have run first. Expansion is
	 * restored inside fillTree. Selection is not; callers such as handleRulesetSelectedChanged
	 * call reselect afterwards.
	 */
	public void refreshTree() {
		fillTree(document);
		repaintTree();
	}
	
	public void repaintTree() {
		// An exception from refresh is logged and not passed on to the caller.
		try {
			viewer.refresh();
		}
		catch (Exception e) {
			LogHandler.error("In repaintTree()", e);
		}
	}
	
	/**
	 * Brings the list and the combo in line with the ruleset names in AppOptions.rulesDocument,
	 * always keeping the placeholder first. Example: items [placeholder, A, B] with names [B, C]
	 * become [placeholder, A, B, C] after adding, then [placeholder, B, C] after removing.
	 */
	public void updateRulesetList() {
		ArrayList<String> names = MappingUtils.getRulesetNames(AppOptions.rulesDocument.getRootElement());
		if (rulesetComboItems.size() == 0) {
			rulesetComboItems.add(NO_RULESET_STRING);
			if (rulesetsCombo != null) {
				rulesetsCombo.add(NO_RULESET_STRING);
			}
		}
		for (String name : names) {
			if (!rulesetComboItems.contains(name)) {
				rulesetComboItems.add(name);
				if (rulesetsCombo != null) {
					rulesetsCombo.add(name);
				}
			}
		}
		// Iterates over a copy, because removing from rulesetComboItems while looping over it
		// would throw ConcurrentModificationException.
		List<String> rulesetComboItemsCopy = new ArrayList<String>();
		rulesetComboItemsCopy.addAll(rulesetComboItems);
		for (String entry : rulesetComboItemsCopy) {
			if (!names.contains(entry) && !entry.equals(NO_RULESET_STRING)) {
				rulesetComboItems.remove(entry);
				if (rulesetsCombo != null) {
					rulesetsCombo.remove(entry);
				}
			}
		}
	}

	public void fillTree(Document document) {
		this.document = document;
		fillTree(document.getRootElement());
	}

	/**
	 * Adds the nodes for element's subtree under an existing treeNode, then sets the existing
	 * rootDummy as input again and reexpands. Needs an earlier fillTree so that rootDummy and
	 * rootNode exist. Redraw is off so the rebuild does not flicker.
	 */
	public void fillTreeFromElement(Element element, TreeNode treeNode) {
		viewer.getControl().setRedraw(false);
		handleElement(element, treeNode);
		viewer.setInput(rootDummy);
		reexpand();
		viewer.getControl().setRedraw(true);
	}

	/**
	 * Builds all-new TreeNode objects for the whole document, which loses the viewer's own
	 * expansion state. reexpand then restores it from the remembered paths.
	 */
	private void fillTree(Element root) {
		viewer.getControl().setRedraw(false);
		rootDummy = new TreeNode(null);
		rootNode = new TreeNode(root);
		handleElement(root, rootNode);
		rootDummy.addChild(rootNode);
		viewer.setInput(rootDummy);
		
		reexpand();
		
		
		viewer.getControl().setRedraw(true);
	}
	
	/**
	 * Visits remembered paths in the order they were added. Paths that are not in the new tree are
	 * skipped but kept, so they can take effect once the element exists again. Paths with any
	 * ancestor not remembered as expanded are skipped, because a closed ancestor hides them.
	 * Childless nodes are gathered and their paths removed after the loop, so the list is never
	 * changed while it is iterated.
	 */
	public void reexpand() {
		ArrayList<TreeNode> nodesToBeRemovedFromExpanded = new ArrayList<TreeNode>();
		for (PathSteps steps : this.nodesExpanded) {
			TreeNode treeNode = RcpTreeUtils.getNode(viewer.getTree(), rootNode, steps);
			if (treeNode == null)
				continue;
			boolean allParentsExpanded = RcpTreeUtils.allParentsExpanded(nodesExpanded, treeNode);
			if (!allParentsExpanded) {
				continue;
			}
			boolean removeFromNodesExpanded = expandNode(treeNode);
			if (removeFromNodesExpanded) {
				nodesToBeRemovedFromExpanded.add(treeNode);
			}
		}
		for (TreeNode treeNode : nodesToBeRemovedFromExpanded) {
			nodesExpanded.remove(XmlUtils.getPathSteps(treeNode.getElement(), null));
		}
	}

	/**
	 * Resolves the remembered path against the rebuilt tree through
	 * RcpTreeUtils.getExistingNodeOrParent. Does nothing when no path was recorded or when nothing
	 * resolves.
	 */
	public void reselect() {
		if (pathSelected == null)
			return;
		TreeNode treeNode = RcpTreeUtils.getExistingNodeOrParent(viewer.getTree(), rootNode, pathSelected);
		if (treeNode != null)
			RcpTreeUtils.selectNode(viewer, treeNode);
	}
	
	public void rescroll() {
		viewer.getTree().getVerticalBar().setSelection(scrollPosVertical);
	}

	/**
	 * Depth-first. A child element becomes a node only if it has sub-elements itself. Example: for
	 * <a><b><c/></b><d/></a> under a node for a, only b is added, because c and d have no
	 * sub-elements. A hidden system element is skipped along with its whole subtree.
	 */
	private void handleElement(Element element, TreeNode treeNode) {
		List children = element.getChildren();
		for (Object child : children) {
			if (child instanceof Element) {
				Element childElement = ((Element) child);
				if (hideSystemFields) {
					boolean hide = XmlUtils.hasAttributeWithValue(childElement, "system", "true");
					if (hide)
						continue;
				}
				if (XmlUtils.hasSubelements(childElement)) {
					TreeNode newChild = new TreeNode(childElement);
					treeNode.addChild(newChild);
					handleElement(childElement, newChild);
				}
			}
		}
	}

	/**
	 * Passes the TreeNode structure to the viewer. getElements uses getChildren, so the children
	 * of the rootDummy input become the top-level items. Anything that is not a TreeNode has no
	 * children and no parent.
	 */
	class ViewContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			return getChildren(parent);
		}

		public Object getParent(Object child) {
			if (child instanceof TreeNode) {
				return ((TreeNode) child).getParent();
			}
			return null;
		}

		public Object[] getChildren(Object parent) {
			if (parent instanceof TreeNode) {
				return ((TreeNode) parent).getChildren();
			}
			return new Object[0];
		}

		public boolean hasChildren(Object parent) {
			if (parent instanceof TreeNode)
				return ((TreeNode) parent).hasChildren();
			return false;
		}
	}

	class ViewLabelProvider extends LabelProvider {

		/**
		 * Icons cached by key "icons/" + icon name, so one Image exists per name for the lifetime
		 * of the provider. All of them are released in dispose.
		 */
		private HashMap<String, Image> icons = new HashMap<String, Image>();
		private String softwarePathAbsolute = null;

		/**
		 * The text comes from the last display rule that matches the element. An exception from
		 * that rule shows the localized INVALID text instead. With no matching rule, the node's
		 * full name is shown.
		 */
		public String getText(Object obj) {
			TreeNode node = (TreeNode) obj;
			Element element = node.getElement();
			DisplayRule rule = Utils.getLastDisplayRuleMatching(fileView.displayRules, element);
			if (rule != null) {
				String text = null;
				try {
					text = rule.getText(element);
				}
				catch (Exception e) {
					return L.get("INVALID");
				}
				return text;
			}
			return node.getFullName();
		}

		/**
		 * Rule icons are loaded from the application directory's icons folder the first time each
		 * name is used. The directory path is looked up once and kept. The folder image is used
		 * when no rule matches or the rule has no icon.
		 */
		public Image getImage(Object obj) {
			TreeNode node = (TreeNode) obj;
			Element element = node.getElement();
			DisplayRule rule = Utils.getLastDisplayRuleMatching(fileView.displayRules, element);
			if (rule != null) {
				String iconName = rule.getIcon();
				if (iconName != null) {
					String iconKey = "icons/" + iconName;
					if (!icons.containsKey(iconKey)) {
						if (softwarePathAbsolute == null) {
							softwarePathAbsolute = App.getApplicationDir().getAbsolutePath();
						}
						String iconPathRelative = "/icons/" + iconName;
						String iconPath = softwarePathAbsolute + iconPathRelative;
						icons.put(iconKey, new Image(PlatformUI.getWorkbench().getDisplay(), iconPath));
					}
					return icons.get(iconKey);
				}
			}
			return IMAGE_FOLDER;
		}

		@Override
		public void dispose() {
			// The viewer disposes its label provider together with the tree.
			for (Image icon : icons.values()) icon.dispose();
			super.dispose();
		}

	}

	/**
	 * setRemoveAllWhenShown empties the menu every time it opens. menuAboutToShow then rebuilds it
	 * from the rules of the current selection: enable states and the jump action's label first,
	 * then the items that the shared shown operations allow.
	 */
	private void createContextMenu() {
		// Create menu manager.
		menuMgr = new MenuManager();
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				List<DisplayRule> rules = DisplayRule.getAllDisplayRules(fileView.displayRules, getElementsSelected());
				applyRuleToContextMenu(manager, rules, getNodesSelected());
				fillContextMenuForRule(manager, rules);
			}
		});

		// Create menu.
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);

		// Register menu for extension.
		fileView.getSite().registerContextMenu(menuMgr, viewer);
	}
	
	private List<Element> getElementsSelected() {
		List<Element> elements = new ArrayList<Element>();
		for (TreeNode node : getNodesSelected()) {
			elements.add(node.getElement());
		}
		return elements;
	}
	
	public List<Element> getElements(List<TreeNode> nodes) {
		List<Element> elements = new ArrayList<Element>();
		for (TreeNode node : nodes) {
			elements.add(node.getElement());
		}
		return elements;
	}

	/**
	 * Rights for changes inside the selected elements come from their own rules. Duplicate and
	 * delete change the parent's children, so they are checked against the parents' rules. The
	 * root has no parent, so it is removed before the parents are collected. The i-- keeps the
	 * index right after a removal shifts the later items. Copy, move, namespace and jump actions
	 * are not touched here.
	 */
	private void applyRuleToContextMenu(IMenuManager manager, List<DisplayRule> rules, ArrayList<TreeNode> nodesSelected) {
		AllowedOperations allowed = DisplayRule.getSharedAllowedOperations(rules);
		
		for (int i = 0; i < nodesSelected.size(); i++) {
			if (nodesSelected.get(i) == getRootNode()) {
				nodesSelected.remove(i);
				i--;
			}
		}
		ArrayList<TreeNode> parents = RcpTreeUtils.getParents(nodesSelected);
		List<DisplayRule> parentRules = DisplayRule.getAllDisplayRules(fileView.displayRules, getElements(parents));
		AllowedOperations parentAllowed = DisplayRule.getSharedAllowedOperations(parentRules);
		addAttributeAction.setEnabled(allowed.addOrRemoveAttribute);
		addElementAction.setEnabled(allowed.addOrRemoveElement);
		addComplexElementAction.setEnabled(allowed.addOrRemoveElement);
		duplicateElementAction.setEnabled(parentAllowed.addOrRemoveElement);
		duplicateElementInsertAction.setEnabled(parentAllowed.addOrRemoveElement);
		renameAction.setEnabled(allowed.edit);
		pasteAction.setEnabled(allowed.addOrRemoveElement);
		deleteElementAction.setEnabled(parentAllowed.addOrRemoveElement);
		createTemplate.setEnabled(allowed.createNewTemplate);
		// The same action either opens the matching rule or creates a new one, and its label is
		// set each time the menu opens to say which.
		if (rules.size() > 0) {
			jumpToRuleAction.setText(L.get("JUMP_TO_RULE"));
		}
		else {
			jumpToRuleAction.setText(L.get("CREATE_NEW_RULE"));
		}

	}
	
	/**
	 * Adds items in a fixed order, each only when the flag shared by all selected elements' rules
	 * allows it. Template entries are added by TemplateMenuHandler for insertion into, above or
	 * below the selection.
	 */
	private void fillContextMenuForRule(IMenuManager manager, List<DisplayRule> rules) {
		ShownOperations shown = DisplayRule.getSharedShownOperations(rules);
		if (shown.showAddAttribute) {
			manager.add(addAttributeAction);
		}
		if (shown.showAddElement) {
			manager.add(addElementAction);
		}
		if (shown.showAddNode) {
			manager.add(addComplexElementAction);
		}
		if (shown.showAddDuplicate) {
			manager.add(duplicateElementAction);
		}
		if (shown.showInsertDuplicate) {
			manager.add(duplicateElementInsertAction);
		}
		if (shown.showAddNamespace) {
			manager.add(addNamespaceAction);
		}
		if (shown.showSeparator1) {
			manager.add(new Separator());
		}
		if (shown.showAddTemplateInMenu) {
			addTemplateList(manager, App.TEMPLATES_ADD_MODE.In);
		}
		if (shown.showAddTemplateAboveMenu) {
			addTemplateList(manager, App.TEMPLATES_ADD_MODE.Above);
		}
		if (shown.showAddTemplateBelowMenu) {
			addTemplateList(manager, App.TEMPLATES_ADD_MODE.Below);
		}
		if (shown.showSeparator2) {
			manager.add(new Separator());
		}
		if (shown.showRename) {
			manager.add(renameAction);
		}
		if (shown.showCopy) {
			manager.add(copyAction);
		}
		if (shown.showPaste) {
			manager.add(pasteAction);
		}
		if (shown.showDelete) {
			manager.add(deleteElementAction);
		}
		if (shown.showSeparator3) {
			manager.add(new Separator());
		}
		if (shown.showMoveUp) {
			manager.add(moveUpAction);
		}
		if (shown.showMoveDown) {
			manager.add(moveDownAction);
		}
		if (shown.showSeparator4) {
			manager.add(new Separator());
		}
		if (shown.showCreateOrOpenRule) {
			manager.add(jumpToRuleAction);
		}
		if (shown.showSeparator5) {
			manager.add(new Separator());
		}
		if (shown.showAsNewTemplate) {
			manager.add(createTemplate);
		}
	}

	private void setSelected(TreeNode treeNode) {
		pathSelected = XmlUtils.getPathSteps(treeNode.getElement(), null);
	}

	/**
	 * Turns off text-editor syncing only for this one selection, so the selection listener updates
	 * the edit pane but not the text editor.
	 */
	public void selectRootNode() {
		doSelectInTextedit = false;
		selectNode(this.o.xmlManager.getDocument().getRootElement(), false);
		doSelectInTextedit = true;
	}
	
	/**
	 * Finds the node by path rather than by object, so it works after rebuilds, as long as the
	 * element's path still matches the current tree. It records the selection and restores the
	 * last stored scroll position. If no node matches, a message goes to standard error and the
	 * selection is unchanged. With expand set, one level is opened and the path is remembered so
	 * that later rebuilds keep it open.
	 */
	public void selectNode(Element element, boolean expand) {
		viewer.getTree().setRedraw(false);
		PathSteps steps = XmlUtils.getPathSteps(element, null);
		TreeNode node = RcpTreeUtils.getNode(getTree(), rootNode, steps);
		if (node != null) {
			setSelected(RcpTreeUtils.selectNode(viewer, node));
			rescroll();
		}
		else {
			System.err.println("TreeNode == null: " + element);
		}
		viewer.getTree().setRedraw(true);
		if (expand && node != null) {
			expandNode(node);
			nodesExpanded.add(steps);
		}
	}
	
	private void addTemplateList(IMenuManager parent, App.TEMPLATES_ADD_MODE mode) {
		// The handler is created only for what it adds to the menu; the instance is not kept.
		new TemplateMenuHandler(o, parent, mode);
	}
	
	/**
	 * Reselects after an edit only when exactly one node was selected, because the edit may have
	 * rebuilt the tree.
	 */
	private void selectNodeAfterEdit(ArrayList<TreeNode> nodesSelected) {
		if (nodesSelected.size() == 1) {
			selectNode(nodesSelected.get(0).getElement(), false);
		}
	}

	/**
	 * Every action reads the current selection when it runs, so the same objects serve the context
	 * menu, the key handlers and the public do* methods.
	 */
	public void createActions() {
		addAttributeAction = new Action(L.dots("ADD_ATTRIBUTE")) {
			public void run() {
				TwoValuesInputDialog dialog = DialogHelper.showAddAttributeDialog(fileView.getSite().getShell());
				// A null dialog means the user cancelled. Otherwise the attribute is applied to
				// all selected elements in one call, which handles confirmation of existing
				// attributes.
				if (dialog == null)
					return;
				ArrayList<TreeNode> nodesSelected = getNodesSelected();
				List<Element> elements = new ArrayList<Element>();
				for (TreeNode curr : nodesSelected) {
					elements.add(curr.getElement());
				}
				DialogHelper.confirmOverwriteAttributes(o, elements, dialog.getValue1(), dialog.getValue2());
				
				selectNodeAfterEdit(nodesSelected);
			}
		};

		addElementAction = new Action(L.dots("ADD_ELEMENT2")) {
			public void run() {
				TwoValuesInputDialog dialog = DialogHelper.showAddContentDialog(fileView.getSite().getShell());
				if (dialog == null)
					return;
				ArrayList<TreeNode> nodesSelected = getNodesSelected();
				for (TreeNode curr : nodesSelected) {
					fileView.o.addElement(
							curr.getElement(), dialog.getValue1(), dialog.getValue2(), true);
				}

				selectNodeAfterEdit(nodesSelected);
			}
		};
		addElementAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("new_element.png"));

		addComplexElementAction = new Action(L.dots("ADD_ELEMENT")) {
			public void run() {
				// Both name fields are checked with NameValidation; the value field is not
				// checked. The new element is selected only when a single node was selected.
				ThreeValuesInputDialog dialog = new ThreeValuesInputDialog(fileView.getSite().getShell(),
						L.get("ADD_ELEMENT"), L.get("NODE_NAME"), L.get("SUB_ELEMENT_NAME"), L.get("SUB_ELEMENT_VALUE"), "", "", "");
				dialog.setValidationField1(NameValidation.INSTANCE);
				dialog.setValidationField2(NameValidation.INSTANCE);
				int returnCode = dialog.open();
				if (returnCode != Dialog.OK) {
					return;
				}
				String nameComplex = dialog.getValue1();
				String nameChild = dialog.getValue2();
				String value = dialog.getValue3();
				
				ArrayList<TreeNode> nodesSelected = getNodesSelected();
				for (TreeNode curr : nodesSelected) {
					Element newElement = fileView.o.addComplexElement(curr.getElement(), nameComplex, nameChild, value);
					if (nodesSelected.size() == 1) {
						selectNode(newElement, false);
					}
				}
			}

		};
		addComplexElementAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("new_element2.png"));

		duplicateElementAction = new Action(L.get("DUPLICATE_END2")) {
			public void run() {
				ArrayList<TreeNode> nodesSelected = getNodesSelected();
				for (TreeNode curr : nodesSelected) {
					// The root cannot be duplicated. It is reported in an error dialog and
					// skipped, and the other selected nodes are still duplicated.
					if (curr.equals(rootNode)) {
						MessageDialog.openError(fileView.getSite().getShell(),
								L.get("NOT_POSSIBLE"),
								L.get("CANNOT_DUPLICATE_ROOT"));
						continue;
					}
					Element newElement = fileView.o.duplicateElement(curr.getElement());
					if (nodesSelected.size() == 1) {
						selectNode(newElement, false);
					}
				}
			}
		};

		duplicateElementInsertAction = new Action(L.get("DUPLICATE_AFTER2")) {
			public void run() {
				ArrayList<TreeNode> nodesSelected = getNodesSelected();
				for (TreeNode curr : nodesSelected) {
					if (curr.equals(rootNode)) {
						MessageDialog.openError(fileView.getSite().getShell(),
								L.get("NOT_POSSIBLE"),
								L.get("CANNOT_DUPLICATE_ROOT"));
						continue;
					}
					Content content = fileView.o.duplicateInsertContent(curr
							.getElement());
					if (nodesSelected.size() == 1) {
						// duplicateInsertContent returns Content, which is cast to Element so it
						// can be selected.
						selectNode((Element) content, false);
					}
				}
			}
		};

		addNamespaceAction = new Action(L.dots("ADD_NAMESPACE")) {
			public void run() {
				TwoValuesInputDialog dialog = DialogHelper.showAddNamespaceDialog(fileView.getSite().getShell());
				if (dialog == null)
					return;
				ArrayList<TreeNode> nodesSelected = getNodesSelected();
				for (TreeNode curr : nodesSelected) {
					fileView.o.addNamespace(curr.getElement(), dialog
							.getValue1(), dialog.getValue2());
				}
				
				selectNodeAfterEdit(nodesSelected);
			}
		};

		deleteElementAction = new Action(L.get("DELETE")) {
			public void run() {
				ArrayList<TreeNode> nodesSelected = getNodesSelected();
				TreeNode sibling = null;
				// Same sibling rule as the Delete key handler: the next sibling, otherwise the
				// previous one, and only for a single selection. The root is refused and the other
				// nodes are still deleted.
				if (nodesSelected.size() == 1) {
					sibling = RcpTreeUtils.getNextSibling(nodesSelected.get(0));
					if (sibling == null) {
						sibling = RcpTreeUtils.getPreviousSibling(nodesSelected.get(0));
					}
				}
				for (TreeNode curr : nodesSelected) {
					if (curr.equals(rootNode)) {
						MessageDialog.openError(fileView.getSite().getShell(),
								L.get("NOT_POSSIBLE"),
								L.get("CANNOT_DELETE_ROOT"));
						continue;
					}
					fileView.o.deleteContent(curr.getElement());
				}

				if (sibling != null) {
					selectNode(sibling.getElement(), false);
				}
				rescroll();
			}
		};
		deleteElementAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_trash.gif"));

		moveUpAction = new Action(L.get("MOVE_UP")) {
			public void run() {
				// Moves each selected node before its previous sibling. The whole run stops at the
				// first node that has none, so later nodes are not moved. Example: with the first
				// and third children selected, nothing moves.
				ArrayList<TreeNode> nodesSelected = checkNodeSelected();
				for (TreeNode node : nodesSelected) {
					TreeNode sibling = RcpTreeUtils.getPreviousSibling(node);
					if (sibling == null) {
						return;
					}
					fileView.o.moveContentBeforeOrAfter(node.getElement(), sibling.getElement(), false);
					
				}
			}
		};
		// The accelerator only shows the shortcut in the menu; the key itself is handled in
		// keyPressed.
		moveUpAction.setAccelerator(SWT.ALT | SWT.SHIFT | SWT.ARROW_UP);

		moveDownAction = new Action(L.get("MOVE_DOWN")) {
			public void run() {
				ArrayList<TreeNode> nodesSelected = checkNodeSelected();
				for (TreeNode node : nodesSelected) {
					// Stops at the first selected node that has no next sibling, just as
					// moveUpAction stops at the first node without a previous one.
					TreeNode sibling = RcpTreeUtils.getNextSibling(node);
					if (sibling == null) {
						return;
					}
					fileView.o.moveContentBeforeOrAfter(node.getElement(), sibling.getElement(), true);
				}
			}
		};
		moveDownAction.setAccelerator(SWT.ALT | SWT.SHIFT | SWT.ARROW_DOWN);

		renameAction = new Action(L.dots("RENAME")) {
			public void run() {
				ArrayList<TreeNode> nodesSelected = checkNodeSelected();
				if (nodesSelected.isEmpty()) {
					return;
				}
				
				ArrayList<Content> elements = new ArrayList<Content>();
				for (TreeNode curr : nodesSelected) {
					elements.add(curr.getElement());
				}
				// The dialog's default is the first selected element's name with its namespace
				// prefix.
				String defaultValue = XmlUtils.getNameWithNamespace(nodesSelected.get(0).getElement());
				AppActions.renameContent(fileView, elements, defaultValue);
				
				if (nodesSelected.size() == 1) {
					// The path is computed after the rename, so it holds the new name and reselect
					// can find the renamed element in the rebuilt tree.
					pathSelected = XmlUtils.getPathSteps(nodesSelected.get(0).getElement(), null);
				}
				
				reselect();
			}
		};

		copyAction = new Action(L.get("COPY")) {
			public void run() {
				try {
					// Each selected element is serialized with the document's encoding, and the
					// texts are joined with the platform line separator. Any failure is shown in a
					// dialog with the exception message.
					ArrayList<TreeNode> nodesSelected = getNodesSelected();

					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < nodesSelected.size(); i++) {
						if (i != 0) {
							sb.append(Global.appSpecific.getLineSeparator());
						}
						sb.append(XmlUtils.getAsText(nodesSelected.get(i)
								.getElement(), o.xmlManager.encoding));
					}
					Utils.setClipboardContents(PlatformUI.getWorkbench().getDisplay(), sb.toString());
				} catch (Exception e) {
					MessageDialog.openError(
							fileView.getSite().getShell(), 
							L.get("COPY_FAILED_TITLE"),
							L.get("COPY_FAILED2", e.getMessage()));
				}
			}
		};
		copyAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_copy.png"));

		pasteAction = new Action(L.get("PASTE")) {
			public void run() {
				// The first selected element is passed on its own as well as in the full list of
				// destinations.
				if (getNodesSelected().size() == 0) return;
				Element first = getNodesSelected().get(0).getElement();
				ArrayList<Element> destinations = new ArrayList<Element>();
				for (TreeNode curr : getNodesSelected()) {
					destinations.add(curr.getElement());
				}
				Utils.pasteFromClipboard(o, first, destinations, o.xmlManager.getEncoding(), false, o.pasteInterceptor);
				reselect();
			}
		};
		pasteAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_paste.gif"));

		createTemplate = new Action(L.dots("AS_NEW_TEMPLATE")) {
			public void run() {
				IWorkbenchWindow window = fileView.getSite()
						.getWorkbenchWindow();
				// The selected nodes are copied into a new document before the name is asked for.
				// The templates directory is created if it is missing.
				Document doc = XmlUtils
						.getNodesInNewDocument(getNodesSelected());
				File destDir = App.getTemplatesDir();
				destDir.mkdirs();
				String input = RcpDialogUtils.showInputDialog(window, L.get("CREATE_TEMPLATE"), L.get("INPUT_TEMPLATE_NAME"));
				if (input == null) {
					return;
				}
				// The name is cleaned of characters not allowed in file names, and ".xml" is
				// added. An existing file is replaced only after the user confirms.
				input = Utils.replaceInvalidCharsForFilename(input);
				File destFile = new File(destDir, input + ".xml");
				if (destFile.exists()) {
					boolean ok = MessageDialog.openConfirm(window.getShell(),
							L.get("TEMPLATE_EXISTS_TITLE"), L.get(
									"TEMPLATE_EXISTS", destFile.getAbsolutePath()
									));
					if (!ok) {
						return;
					}
				}
				String encoding = fileView.o.xmlManager.getEncoding();
				try {
					XmlUtils.writeToFile(doc, destFile, encoding);
				} catch (IOException e) {
					App.errorWithMessageBox(e);
					return;
				}
				// Passes the current ruleset to the template that is opened next, so it shows with
				// the same display rules.
				if (FileTree.this.currRuleset != null) {
					App.nextRulesetToOpen = RuleUtils.getRuleset(FileTree.this.currRuleset);
				}
				App.openFile(fileView.window, destFile, Operator.FILE_TYPE_NORMAL);
			}
		};
		createTemplate.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("images.png"));
		
		// No text here; applyRuleToContextMenu sets the label each time the menu opens. Finds the
		// last rule matching the first selected element. Without one, it asks for ruleset and rule
		// names first, and cancelling stops.
		this.jumpToRuleAction = new Action() {
			public void run() {
				IWorkbenchWindow window = fileView.getSite()
						.getWorkbenchWindow();
				String rulesetName = fileView.getRulesetSelectedName();
				Element first = getNodesSelected().get(0).getElement();
				DisplayRule rule = Utils.getLastDisplayRuleMatching(fileView.displayRules, first);
				Pair<String, String> newNames = null;
				if (rule == null) {
					newNames = getRulesetAndRuleName(rulesetName);
					if (newNames == null)
						return;
				}
				
				// The rules file is opened as a file view under its own secondary id. If that view
				// is not open, editRules opens it and the view is looked up again. Otherwise it is
				// brought to the front.
				String secId = App.getSecondaryId(App.getRulesFile(), false);
				IViewPart view = RcpQueryUtils.getView(window, "xmltool.rcp.views.fileView", secId, true);
				if (view == null) {
					AppActions.editRules(window);
					view = RcpQueryUtils.getView(window, "xmltool.rcp.views.fileView", secId, true);
				}
				else {
					try {
						window.getActivePage().showView("xmltool.rcp.views.fileView", secId, IWorkbenchPage.VIEW_ACTIVATE);
					} catch (PartInitException e1) {
						e1.printStackTrace();
						return;
					}
				}
				if (view == null) {
					return;
				}
				FileView rulesView = (FileView) view;
				if (rule != null) {
					// An existing rule is shown by selecting and expanding its onMatch child in
					// the rules view.
					Element onMatchElement = rule.getElement().getChild("onMatch");
					rulesView.o.fileTree.selectNode(onMatchElement, true);
					
					if (newNames != null) {
						MessageDialog.openWarning(window.getShell(), L.get("RULE_EXISTS_TITLE", newNames.getFirst()), L.get("RULE_EXISTS", newNames.getFirst()));
					}
				}
				else {
					// createNewRule returns false when the new ruleset name is already taken.
					// Otherwise the info dialog appears unless the user turned it off, and this
					// tree switches to the new ruleset.
					boolean done = createNewRule(first, rulesView, rulesetName, newNames);
					if (!done) {
						MessageDialog.openWarning(fileView.getSite().getShell(), L.get("RULESET_EXISTS_TITLE"), L.get("RULESET_EXISTS"));
						return;
					}
					if (!AppOptions.hasUserPreference("display.dialogsDisabled", "ruleCreated")) {
						InfotextDialog dialog = new InfotextDialog(window.getShell(), 
								L.get("RULE_CREATED_TITLE", newNames.getSecond(), newNames.getFirst()), 
								L.get("RULE_CREATED", newNames.getSecond(), newNames.getFirst()));
						dialog.open();
						if (dialog.getDisableDialog()) {
							AppOptions.addToUserPreference("display.dialogsDisabled", "ruleCreated");
							AppOptions.writePreferences();
						}
					}
					o.fileTree.selectRuleset(newNames.getFirst());
				}
			}
		};
		jumpToRuleAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("table_go.png"));

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
			}
		});
	}

	/**
	 * With no selection, warns the user and returns an empty list, so the callers' loops do
	 * nothing.
	 */
	private ArrayList<TreeNode> checkNodeSelected() {
		ArrayList<TreeNode> nodesSelected = getNodesSelected();
		if (nodesSelected.isEmpty()) {
			MessageDialog.openWarning(fileView.getSite().getShell(), 
					L.get("NO_NODE_SELECTED_TITLE"),
					L.get("NO_NODE_SELECTED"));
			return new ArrayList<TreeNode>();
		}
		return nodesSelected;
	}

	/**
	 * A ruleset that is already selected is fixed in the dialog. Otherwise a name is proposed from
	 * the file name, with a four-character .xml, .xsd or .xsl ending removed: "orders.xsd" gives
	 * "orders". The rule name is proposed from the first selected element's name with namespace.
	 * Both fields must be filled. Returns (ruleset, rule), or null on cancel.
	 */
	private Pair<String, String> getRulesetAndRuleName(String rulesetName) {
		IWorkbenchWindow window = fileView.getSite().getWorkbenchWindow();
		
		boolean rulesetExists = rulesetName != null;
		if (rulesetName == null && this.o.file != null) {
			rulesetName = o.file.getName();
			if (rulesetName.endsWith(".xml") || rulesetName.endsWith(".xsd") || rulesetName.endsWith(".xsl")) {
				rulesetName = rulesetName.substring(0, rulesetName.length() - 4);
			}
		}
		
		Element elementSelected = getNodesSelected().get(0).getElement();
		String ruleName = "";
		if (elementSelected != null) {
			ruleName = XmlUtils.getNameWithNamespace(elementSelected);
		}
			
		TwoValuesInputDialog dialog = new TwoValuesInputDialog(
				window.getShell(), L.get("CREATE_RULE"), L.get("NEW_RULESET_NAME"), L.get("NEW_RULE_NAME"), 
				rulesetName, ruleName);
		dialog.setForceInput(true, true);
		dialog.setTexts(L.get("NEW_RULE_INTRODUCTION"), L.get("NEW_RULE_INFO1"), L.get("NEW_RULE_INFO2"));
		if (rulesetExists) {
			dialog.disableValue1();
		}
		
		int ret = dialog.open();
		if (ret == Dialog.OK) {
			return new Pair<String, String>(dialog.getValue1(), dialog.getValue2());
		}
		return null;
	}
	
	// returns true if successful
	private boolean createNewRule(Element elementSelected, FileView rulesView, String rulesetName, Pair<String, String> newNames) {
		// With no ruleset given, a new ruleset is built from the ruleset template, unless one with
		// the same name attribute exists, in which case false is returned. The template's first
		// rule is used. With a ruleset given, the rule template is added to it and its last rule
		// is used. The code relies on the added element being the last child and on the rule
		// having condition/value1 and onMatch children.
		String nameOfNodeSelected = XmlUtils.getNameWithNamespace(elementSelected);
		
		Element displayRulesRootNode = rulesView.o.fileTree.getRootNode().getElement();
		Element rulesetElement = null;
		Element ruleElement = null;
		if (rulesetName == null) {
			String templateName = L.get("RULESET_TEMPLATE");
			List<Element> rulesetsExisting = displayRulesRootNode.getChildren("ruleset");
			for (Element curr : rulesetsExisting) {
				String name = curr.getAttributeValue("name");
				if (name != null && name.equals(newNames.getFirst())) {
					return false;
				}
			}
			App.addApplicationTemplate(rulesView.o, displayRulesRootNode, templateName + ".xml");
			List<Element> rulesets = displayRulesRootNode.getChildren("ruleset");
			rulesetElement = rulesets.get(rulesets.size() - 1);
			rulesView.o.setAttribute(rulesetElement, "name", newNames.getFirst(), true);
			ruleElement = rulesetElement.getChild("rule");
		}
		else {
			String templateName = L.get("RULE_TEMPLATE");
			rulesetElement = XmlUtilsCommon.getChildWithAttrValue(displayRulesRootNode, "ruleset", "name", rulesetName);
			App.addApplicationTemplate(rulesView.o, rulesetElement, templateName + ".xml");
			List<Element> rules = rulesetElement.getChildren("rule");
			ruleElement = rules.get(rules.size() - 1);
		}
		
		// The rule gets the chosen rule name as its description and the selected element's name as
		// its condition value. Its onMatch part is then selected and expanded in the rules view.
		rulesView.o.setAttribute(ruleElement, "description", newNames.getSecond(), true);
		Element conditionElement = ruleElement.getChild("condition");
		Element value1Element = conditionElement.getChild("value1");
		rulesView.o.setContentValue(value1Element, nameOfNodeSelected);
		Element onMatchElement = ruleElement.getChild("onMatch");
		rulesView.o.fileTree.selectNode(onMatchElement, true);
		
		return true;
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public Composite getWrapper() {
		return wrapper;
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	/**
	 * Null until the first fillTree. Replaced by a new node on every full rebuild, so callers
	 * should not keep it across refreshes.
	 */
	public TreeNode getRootNode() {
		return rootNode;
	}

}
