/*
 * Shows one XML element in the right-hand edit panel as a scrolled two-column grid of namespace,
 * attribute and content rows, and lets the user edit them. Helper row classes build each row and
 * receive this pane, which keeps the row pairs, the maps from controls to nodes, and the sets of
 * selected rows. setElement is the central path: it saves the scroll position, clears all rows and
 * maps, evaluates the matching display rules, builds the rows, then restores the scroll position
 * and any pending selection. Key, wheel, focus and context-menu handlers find the node behind the
 * touched control through the maps and pass it to the operator, and most edits end with
 * refreshAll, which rebuilds the whole panel for the current element.
 */
package xmltool.rcp;

import com.obtavio.misc.Pair;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.misc.XmlUtilsCommon.AttributeContentComparator;
import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;
import com.obtavio.xml.raw.TypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.ProcessingInstruction;

import xmltool.Operator;
import xmltool.dialogs.DialogHelper;
import xmltool.dialogs.EditNamespaceDialog;
import xmltool.dialogs.TwoValuesInputDialog;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.AppOptions;
import xmltool.misc.RcpStuff;
import xmltool.misc.RuleUtils;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.edit.EditAttributeRow;
import xmltool.rcp.edit.EditContentRow;
import xmltool.rcp.edit.EditNamespaceRow;
import xmltool.rcp.misc.MultilineConfig;
import xmltool.rules.AllowedOperations;
import xmltool.rules.Condition;
import xmltool.rules.DisplayRule;
import xmltool.rules.FontDef;
import xmltool.rules.editActions.EditAction;
import xmltool.rules.editActions.EditControlRow;
import xmltool.rules.extended.GlobalRuleSettings;
import xmltool.util.rcp.RcpMiscUtils;

/**
 *
 * EditPane ist die rechte Seite im App, wo die Elemente angezeigt/bearbeitet werden k\u00F6nnen
 *
 */
@SuppressWarnings("restriction")
public class EditPane {

	/**
	 * These static colors are created again in every constructor call with that pane's display, so
	 * all panes share the colors made by the most recently built one.
	 */
	public static Color BLUE;
	public static Color COLOR_HAS_SUBELEMENTS;
	
	/**
	 * Besides marking selected rows, COLOR_SELECTED is compared against a control's current
	 * background in the non-forced setBackground, to tell whether the row is still highlighted.
	 */
	private static Color COLOR_SELECTED;
	private static Color COLOR_NOT_SELECTED;
	
	/**
	 * Text of the placeholder row added under a section title when that section has no entries.
	 */
	private static String TEXT_NO_ENTRIES = "";
	

	/**
	 * Holds exactly one container per shown element; resetForElement disposes its children before
	 * each rebuild.
	 */
	Composite rootComposite;
	ScrolledComposite scrolledComposite;
	
	/**
	 * Central application object; the constructor registers this pane in it, and nearly every edit
	 * is delegated to it.
	 */
	Operator operator;
	
	/**
	 * Display rules matching the current element, recomputed in prepareForElement and passed to
	 * the row helpers and to validation.
	 */
	ArrayList<DisplayRule> matchingRules = new ArrayList<DisplayRule>();
	/**
	 * Maps each row control to the node it edits. The maps are filled only through the public
	 * addControl...Mapping methods and are emptied on every rebuild, so they never refer to
	 * disposed controls of an earlier element.
	 */
	HashMap<Control, Content> controlContentMapping = new HashMap<Control, Content>();
	HashMap<Control, Attribute> controlAttributeMapping = new HashMap<Control, Attribute>();
	HashMap<Control, Namespace> controlNamespaceMapping = new HashMap<Control, Namespace>();

	/**
	 * Each row is a pair of its first (name or label) control and its second (value) control, in
	 * display order, so a list index is a visual row position. For content rows the second control
	 * can be null, which several lookups check for.
	 */
	ArrayList<Pair<Control, Control>> contentRows = new ArrayList<Pair<Control, Control>>();
	ArrayList<Pair<Control, Control>> attributeRows = new ArrayList<Pair<Control, Control>>();
	ArrayList<Pair<Control, Control>> namespaceRows = new ArrayList<Pair<Control, Control>>();
	
	/**
	 * Element on display; it stays null until the first setElement, and until then refreshAll does
	 * nothing.
	 */
	Element currentElement;
	
	/**
	 * zuletzt angeklicktes bzw. ausgew\u00E4hltes Control; Bezug f\u00FCr die Aktionen der Kontextmen\u00FCs
	 */
	Control controlClicked;
	
	/**
	 * wenn gesetzt, wird nach dem Neuaufbau das Control dieser Zeile als controlClicked gesetzt (nach Verschieben per Mausrad)
	 */
	int indexWasClicked = -1;
	
	/**
	 * Mark zum Ans Ende Scrollen
	 */
	Control helpTextControl = null;
	
	/**
	 * One context-menu manager per kind of control. Each is created once in the constructor, while
	 * its entries are rebuilt every time the menu opens.
	 */
	MenuManager menuManagerContentValue;
	MenuManager menuManagerContentName;
	MenuManager menuManagerContentLabel;
	
	/**
	 * These actions are created anew on every prepareForElement through createContextMenu, so they
	 * always act on the current fields.
	 */
	Action deleteAction;                
	Action duplicateContentAction;
	Action duplicateAfterContentAction;
	Action addContentAction;
	Action addAttributeAction;
	
	MenuManager menuManagerNamespaceTitle;
	MenuManager menuManagerAttributeTitle;
	MenuManager menuManagerContentTitle;
	
	Action renameAttributeAction;
	Action renameElementsAction;
	Action copyAction;
	Action pasteAction;
	Action pasteAfterAction;
	
	Action addNamespaceTitleAction;
	Action addAttributeTitleAction;
	Action addContentTitleAction;
	Action addAttributeTitleQuickAction;
	Action addContentTitleQuickAction;
	Action addTextTitleAction;
	Action addCommentTitleAction;
	Action addCDataTitleAction;
	Action addPITitleAction;
	
	Action isMultilineAction;
	Action wrapAction;
	
	Action multilineSmall;
	Action multilineMedium;
	Action multilineBig;
	
	MenuManager menuManagerAttrValue;
	MenuManager menuManagerAttrLabel;
	
	MenuManager menuManagerNamespace;
	/**
	 * Managers that already have their menu listener, so that repeated createContextMenu calls do
	 * not stack listeners.
	 */
	private HashSet<MenuManager> menusListened = new HashSet<MenuManager>();
	
	Action duplicateAttribute;
	Action attributeToElement;
	
	Action elementToAttribute;
	Action editNamespaceAction;
	
	/**
	 * Shared by all value and name fields; the row helpers can fetch them through the getters
	 * below.
	 */
	MouseListener fieldMouseListener;
	FocusListener fieldFocusListener;
	
	Action nodeTypeCommentAction;
	Action nodeTypePiAction;
	Action nodeTypeTextAction;
	Action nodeTypeElementAction;
	Action nodeTypeCdataAction;
	/**
	 * Set to false while selectNodeType changes the radio check marks, and set back to true
	 * afterwards.
	 */
	boolean handleNodeTypeSelection = true;
	/**
	 * Lets selectNodeType find the radio action for the clicked node's type.
	 */
	Map<NODE_TYPE, Action> nodeTypeActionMap = new HashMap<NODE_TYPE, Action>();
	
	/**
	 * Only stored and returned by the getter and setter here.
	 */
	Combo recentComboModified = null;
	
	/**
	 * Hold the controls of the selected rows. Row helpers can reach them through the public
	 * getters, and updateRowSelection rewrites them so that a row is recorded by its first
	 * control.
	 */
	HashSet<Control> contentRowsSelected = new HashSet<Control>();
	HashSet<Control> attributeRowsSelected = new HashSet<Control>();
	HashSet<Control> namespaceRowsSelected = new HashSet<Control>();
	
	/**
	 * Values returned by getSelectMode, which decides the set of context-menu entries.
	 */
	public static int SELECT_MODE_MIXED = 0;
	public static int SELECT_MODE_ATTRIBUTES = 1;
	public static int SELECT_MODE_CONTENTS = 2;
	public static int SELECT_MODE_NAMESPACE = 3;
	public static int SELECT_MODE_NOTHING = 4;
	
	/**
	 * Passed to showMenu to tell which control kind opened the menu; the namespace menu passes -1
	 * instead.
	 */
	private static int CONTROL_TYPE_NAME = 0;
	private static int CONTROL_TYPE_LABEL = 1;
	private static int CONTROL_TYPE_VALUE = 2;
	
	/**
	 * Node that should receive focus after the next rebuild. reselectRescroll uses it and then
	 * clears it, so it applies to one refresh only.
	 */
	Attribute attributeToSelectAfterRefresh = null;
	Content contentToSelectAfterRefresh = null;
	
	/**
	 * Rule-derived settings given to each row helper. prepareForElement clears multilineFields in
	 * place but replaces the other lists, so helpers built afterwards see the values for the
	 * current element.
	 */
	List<MultilineConfig> multilineFields = new ArrayList<MultilineConfig>();
	List<String> disabledFields = new ArrayList<String>();
	List<String> colorPickerFields = new ArrayList<String>();
	List<FontDef> fontDefs = new ArrayList<FontDef>();
	
	Display display;

	/**
	 * Needs an operator whose fileView is already set, because its site is used to register the
	 * context menus before any row exists.
	 */
	public EditPane(Operator operator, Composite parent) {
		this.display = parent.getDisplay();
		this.operator = operator;
		operator.editPane = this;
		
		
		// Each manager gets an "additions" group marker, the standard slot in which contributions
		// registered through the site are placed.
		menuManagerContentValue = new MenuManager();
		menuManagerContentValue.add(new GroupMarker("additions"));
		
		menuManagerContentName = new MenuManager();
		menuManagerContentName.add(new GroupMarker("additions"));
		
		menuManagerContentLabel = new MenuManager();
		menuManagerContentLabel.add(new GroupMarker("additions"));
		
		menuManagerAttrValue = new MenuManager();
		menuManagerAttrValue.add(new GroupMarker("additions"));
		
		menuManagerAttrLabel = new MenuManager();
		menuManagerAttrLabel.add(new GroupMarker("additions"));
		
		menuManagerNamespace = new MenuManager();
		menuManagerNamespace.add(new GroupMarker("additions"));
		
		menuManagerNamespaceTitle = new MenuManager();
		menuManagerNamespaceTitle.add(new GroupMarker("additions"));
		
		menuManagerAttributeTitle = new MenuManager();
		menuManagerAttributeTitle.add(new GroupMarker("additions"));
		
		menuManagerContentTitle = new MenuManager();
		menuManagerContentTitle.add(new GroupMarker("additions"));
		

		// Registered with a selection provider that offers no selection, so contributed entries
		// can attach to these menus without a real selection.
		operator.fileView.getSite().registerContextMenu(menuManagerContentValue, getDummySelectionProvider());
		operator.fileView.getSite().registerContextMenu(menuManagerContentName, getDummySelectionProvider());
		operator.fileView.getSite().registerContextMenu(menuManagerContentLabel, getDummySelectionProvider());
		
		operator.fileView.getSite().registerContextMenu(menuManagerAttrValue, getDummySelectionProvider());
		operator.fileView.getSite().registerContextMenu(menuManagerAttrLabel, getDummySelectionProvider());
		operator.fileView.getSite().registerContextMenu(menuManagerNamespace, getDummySelectionProvider());
		
		operator.fileView.getSite().registerContextMenu(menuManagerNamespaceTitle, getDummySelectionProvider());
		operator.fileView.getSite().registerContextMenu(menuManagerAttributeTitle, getDummySelectionProvider());
		operator.fileView.getSite().registerContextMenu(menuManagerContentTitle, getDummySelectionProvider());

		
		
		// Colors are bound to this display: row highlight, tinted rows with children, selected
		// rows, and plain white.
		BLUE = new Color(parent.getDisplay(), 49, 106, 197);
		COLOR_HAS_SUBELEMENTS = new Color(parent.getDisplay(), 228, 234, 242);
		COLOR_SELECTED = new Color(parent.getDisplay(), 250, 250, 190);
		COLOR_NOT_SELECTED = new Color(parent.getDisplay(), 255, 255, 255);
		
		scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		
		// One scroll-bar step moves 25 pixels and one page moves 180 pixels.
		scrolledComposite.getVerticalBar().setIncrement(25);
		scrolledComposite.getVerticalBar().setPageIncrement(180);
		// When the scrolled area is activated it takes the keyboard focus itself.
		scrolledComposite.addListener(SWT.Activate, new Listener () {
			public void handleEvent (Event e) {
				scrolledComposite.setFocus();
			}
		});
		
		// The root composite is the scrolled content; each element's rows live in a child
		// container that setElement creates anew.
		rootComposite = new Composite(scrolledComposite, SWT.NONE);
		rootComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 5;
		layout.marginTop = 5;
		rootComposite.setLayout(layout);
		
		// The minimum size set here is only the start value; updateMinSize replaces it after each
		// rebuild so the scroll bars match the rows.
		scrolledComposite.setContent(rootComposite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setMinSize(rootComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Runs last because the wheel listener is attached to rootComposite, which must exist by
		// then.
		init();
	}
	
	
	/**
	 * A namespace row takes priority: if the last clicked control maps to a namespace, the mode is
	 * namespace whatever the selection sets hold. Otherwise only the attribute and content sets
	 * count, for example two attributes and no content give attribute mode, and one of each gives
	 * mixed mode. The namespace selection set is not consulted.
	 */
	private int getSelectMode() {
		//Namespaces
		Namespace namespace = controlNamespaceMapping.get(controlClicked);
		if (namespace != null) {
			return SELECT_MODE_NAMESPACE;
		}
		
		//anhand Selektion herausfinden
		if (attributeRowsSelected.size() > 0 && contentRowsSelected.size() == 0) {
			return SELECT_MODE_ATTRIBUTES;
		} else if (attributeRowsSelected.size() == 0 && contentRowsSelected.size() > 0) {
			return SELECT_MODE_CONTENTS;
		} else if (attributeRowsSelected.size() > 0 && contentRowsSelected.size() > 0) {
			return SELECT_MODE_MIXED;
		} else {
			return SELECT_MODE_NOTHING;
		}
	}
	
	/**
	 * Rewrites each selection set so a row is recorded by its first control: if a row's second
	 * control is in a set, it is swapped for the first. updateSelection and the selection lookups
	 * test membership by the first control, so a value field selected by click still counts as its
	 * row.
	 */
	public void updateRowSelection() {
		for (Pair<Control, Control> curr : namespaceRows) {
			if (namespaceRowsSelected.contains(curr.getSecond())) {
				namespaceRowsSelected.remove(curr.getSecond());
				namespaceRowsSelected.add(curr.getFirst());
			}
		}
		
		for (Pair<Control, Control> curr : attributeRows) {
			if (attributeRowsSelected.contains(curr.getSecond())) {
				attributeRowsSelected.remove(curr.getSecond());
				attributeRowsSelected.add(curr.getFirst());
			}
		}
		

		for (Pair<Control, Control> curr : contentRows) {
			if (contentRowsSelected.contains(curr.getSecond())) {
				contentRowsSelected.remove(curr.getSecond());
				contentRowsSelected.add(curr.getFirst());
			}
		}
	}

	
	//check, ob first oder aber second -> key / value
	private boolean isNameControl(Control control) {
		for (Pair<Control, Control> row : attributeRows) {
			if (row.getFirst().equals(control)) {
				return true;
			}
			if (row.getSecond().equals(control)) {
				return false;
			}
		}
		for (Pair<Control, Control> row : contentRows) {
			if (row.getFirst().equals(control)) {
				return true;
			}
			if (row.getSecond() != null) {
				if (row.getSecond().equals(control)) {
					return false;
				}
			}
		}
		System.err.println("Control nicht gefunden: " + control);
		return true;
	}
	
	
	/**
	 * Linear search that returns the position of the first row whose pair reports, through
	 * hasObject, that it holds the object; returns -1 when no row does.
	 */
	public static int getIndexOfObject(ArrayList<Pair<Control, Control>> pairs, Object object) {
		for (int i = 0; i < pairs.size(); i++) {
			Pair<Control, Control> p = pairs.get(i);
			if (p.hasObject(object)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Scans the content map for a name control showing this content; returns null when the content
	 * currently has no row, for example after it was deleted.
	 */
	private Control getNameControlForContent(Content content) {
		for (Entry<Control, Content> curr : controlContentMapping.entrySet()) {
			if (content.equals(curr.getValue())) {
				if (isNameControl(curr.getKey())) {
					return curr.getKey();
				}
			}
		}
		return null;
	}	
	
	/**
	 * Same search as for content, over the attribute map; null when the attribute has no row.
	 */
	private Control getNameControlForAttribute(Attribute attribute) {
		for (Entry<Control, Attribute> curr : controlAttributeMapping.entrySet()) {
			if (attribute.equals(curr.getValue())) {
				if (isNameControl(curr.getKey())) {
					return curr.getKey();
				}
			}
		}
		return null;
	}	

	
	/**
	 * Creates the shared field listeners and the Ctrl+wheel handler; it runs once from the
	 * constructor and not again on rebuilds.
	 */
	private void init() {
		fieldMouseListener = new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// The pressed control becomes the reference for every context-menu action, since
				// menus open on a right click, which also fires mouseDown.
				controlClicked = (Control) e.getSource();
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		};
		
		fieldFocusListener = new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				// Validation may return an element to jump to, for example after an invalid value,
				// and the file tree then selects it.
				Attribute attribute = controlAttributeMapping.get(e.getSource());
				Content content = controlContentMapping.get(e.getSource());
				Element elementToSelect = operator.validation.validationOnFocusLost(operator.editPane, e, attribute, content, matchingRules);
				if (elementToSelect != null) {
					operator.fileTree.selectNode(elementToSelect, false);
				}
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				try {
					// Both maps are consulted because the field may belong to an attribute row or
					// a content row; at most one of the lookups is expected to succeed.
					Attribute attribute = controlAttributeMapping.get(e.getSource());
					Content content = controlContentMapping.get(e.getSource());
					Control control = (Control) e.getSource();
					operator.validation.validationOnFocusGained(attribute, content, matchingRules, control, display);
					
					if (attribute != null) {
						// Keeps the text editor in step with the field, telling it whether the
						// name or the value part has focus.
						operator.fileView.selectAttributeInTextedit(attribute, isNameControl(control));
					} else {
						if (content != null) {
							operator.fileView.selectContentInTextedit(content, isNameControl(control));
						} else {
							Namespace namespace = controlNamespaceMapping.get(e.getSource());
							// Namespace fields have no text-edit counterpart, so only a control
							// found in none of the three maps is logged.
							if (namespace == null) {
								System.out.println("Kein Element/Attribut f\u00fcr Control: " + e);
							}
						}
					}
				} catch (Exception ex) {
					// Any failure while syncing is shown as a generic error instead of breaking
					// focus handling.
					RcpStuff.showGenericError(operator, ex);
				}
			}
		};

		
		// Ctrl plus wheel moves the clicked content row by one place; a negative count means the
		// wheel turned down. Example: clicking row 2 and turning down gives index 3, and the
		// content is moved after the content of row 3. Moves past either end of the list, and
		// clicks outside content rows, are ignored.
		getRootComposite().addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseScrolled(MouseEvent e) {
				int mask = e.stateMask;
				if ((mask & SWT.CTRL) != 0) {
					boolean down = e.count < 0;
					int index = getIndexOfObject(contentRows, controlClicked);
					if (index == -1) {
						return;
					}
					if (down) {
						index++;
					} else {
						index--;
					}
					if (index >= contentRows.size()) {
						return;
					}
					if (index < 0) {
						return;
					}
					
					Content otherContent = controlContentMapping.get(contentRows.get(index).getFirst());
					Content content = controlContentMapping.get(controlClicked);
					if (content == null || otherContent == null) {
						return;
					}
					
					operator.moveContentBeforeOrAfter(content, otherContent, down);
					
					// The tree scroll position is restored before the panel is rebuilt.
					operator.fileView.getFileTree().rescroll();
					// Remembers the new position, so after the rebuild setElement makes that row's
					// value control the clicked control and a further turn keeps moving the same
					// content.
					indexWasClicked = index;
					refreshAll();
				}
			}
			
		});
	}


	/**
	 * Finds the focused field, checking attribute fields before content fields, and selects the
	 * matching node in the text editor; it does nothing when no mapped field has focus.
	 */
	public void applySelectionToTextedit() {
		for (Control control : controlAttributeMapping.keySet()) {
			if (control.isFocusControl()) {
				Attribute attribute = controlAttributeMapping.get(control);
				if (attribute != null) {
					operator.fileView.selectAttributeInTextedit(attribute, isNameControl(control));
					return;
				}
			}
		}
		
		for (Control control : controlContentMapping.keySet()) {
			if (control.isFocusControl()) {
				Content content = controlContentMapping.get(control);
				if (content != null) {
					operator.fileView.selectContentInTextedit(content, isNameControl(control));
					return;
				}
			}
		}
	}
	

	/**
	 * Adds two cells so the title fills exactly one grid row: a bold blue label and an empty label
	 * in the second column. Called with empty text and no menu it only adds a spacing row, and the
	 * context menu is attached only when a manager is given.
	 */
	private void addTitle(Composite composite, String text, MenuManager menuManager) {
		Font boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		
		Label l = new Label(composite, SWT.WRAP);
		l.setText(text);
		l.setFont(boldFont);
		l.setForeground(BLUE);
		setBackground(composite, l);
		l.setToolTipText(L.get("RIGHT_CLICK_TT"));
		
		if (menuManager != null) {
			Menu menu = menuManager.createContextMenu(l);
			l.setMenu(menu);
		}
		
		l = new Label(composite, SWT.WRAP);
		l.setText("");
		setBackground(composite, l);
	}
	
	
	
	/**
	 * isAttribute chooses whether navigation and Ctrl shortcuts use the attribute rows or the
	 * content rows.
	 */
	public void addShortcutListener(final Control control, final boolean isAttribute) {
		control.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				boolean ctrl = (e.stateMask & SWT.CTRL) != 0;
				Control controlWithFocus = getControlWithFocus();
				
				//control + Pfeil unten
				if (ctrl) {
					boolean consume = false;
					// In an attribute field the new attribute is queued for selection after the
					// refresh. In a content field a new element goes before the next row, or is
					// appended when the focused row is the last. If the focused control is in no
					// content row, index -1 becomes 0 and the element goes before the first row.
					if (e.keyCode == SWT.ARROW_DOWN) {
						if (isAttribute) {
							attributeToSelectAfterRefresh = operator.addNewAttribute(currentElement);
						} else {
							int index = getIndexOfObject(contentRows, controlWithFocus);
							index++;
							if (index < contentRows.size()) {
								Control nextControl = contentRows.get(index).getFirst();
								Content nextContent = controlContentMapping.get(nextControl);
								contentToSelectAfterRefresh = operator.insertNewElementBefore(nextContent);
							} else {
								contentToSelectAfterRefresh = operator.addElement(currentElement, L.get("NEW"), "", true);
							}
						}
						consume = true;
					}
					
					//control + delete
					if (e.keyCode == SWT.DEL) {
						if (isAttribute) {
							operator.deleteAttribute(controlAttributeMapping.get(control));
						} else {
							operator.deleteContent(controlContentMapping.get(control));
						}
						consume = true;
					}
					
					// Only handled shortcuts rebuild the panel; clearing doit keeps the key from
					// also reaching the widget.
					if (consume) {
						refreshAll();
						e.doit = false;
					}
				} else {
					//Pfeil unten
					if (e.keyCode == SWT.ARROW_DOWN) {
						
						//wenn z.B. eine mehrzeilige textarea hat
						boolean moveCursor = true;
						if (control instanceof Text) {
							Text text = (Text) control;
							int line = text.getCaretLineNumber();
							if (line + 1 != text.getLineCount()) {
								moveCursor = false;
							}
						}
						
						if (moveCursor) {
							// At the last row the neighbour is null and selectControl ignores it,
							// but the key is still consumed.
							Control control = getControlNeighbour(controlWithFocus, isAttribute, false);
							selectControl(control);
							e.doit = false;
						}
					}
					
					//Pfeil oben
					if (e.keyCode == SWT.ARROW_UP) {
						
						//wenn z.B. eine mehrzeilige textarea hat
						boolean moveCursor = true;
						if (control instanceof Text) {
							Text text = (Text) control;
							int line = text.getCaretLineNumber();
							// Moving up to the previous row is allowed only from the first line,
							// index 0.
							if (line != 0) {
								moveCursor = false;
							}
						}
						
						if (moveCursor) {
							Control control = getControlNeighbour(controlWithFocus, isAttribute, true);
							selectControl(control);
							e.doit = false;
						}
					}	
				}
			}
		});
	}
	
	
	
	/**
	 * Keeps the column: from a name control it returns the neighbour row's first control, from a
	 * value control the second. Example: the value field of content row 0 with above=false gives
	 * the second control of row 1. It returns null beyond either end, and also when the neighbour
	 * content row has no second control.
	 */
	private Control getControlNeighbour(Control control, boolean attribute, boolean above) {
		boolean nameControl = isNameControl(control);
		int index = -1;
		if (attribute) {
			index = getIndexOfObject(attributeRows, control);
		} else {
			index = getIndexOfObject(contentRows, control);
		}
		if (above) {
			index--;
		} else {
			index++;
		}
		if (index < 0) {
			return null;
		}
		
		Pair<Control, Control> row = null;
		if (attribute) {
			if (index < attributeRows.size()) {
				row = attributeRows.get(index);
			}
		} else {
			if (index < contentRows.size()) {
				row = contentRows.get(index);
			}
		}
		
		if (row == null) {
			return null;
		}
		
		if (nameControl) {
			return row.getFirst();
		} else {
			return row.getSecond();
		}
	}

	/**
	 * A new helper is made per row, and this pane is passed in so the helper can register the
	 * row's controls back through the public add methods.
	 */
	private void addAttributeRow(Composite composite, final Attribute attribute, boolean showOrgNameAsTooltip) {
		EditAttributeRow attrRow = new EditAttributeRow(operator, this, matchingRules, multilineFields, disabledFields, colorPickerFields, fontDefs);
		attrRow.addAttributeRow(composite, attribute, showOrgNameAsTooltip);

	}

	private void addContentRow(Composite composite, final Content content, boolean hasName, boolean showOrgNameAsTooltip, boolean useDynamicMultiline) {
		
		EditContentRow contentRow = new EditContentRow(operator, this, matchingRules, multilineFields, disabledFields, colorPickerFields, fontDefs);
		contentRow.addContentRow(composite, content, hasName, showOrgNameAsTooltip, useDynamicMultiline);
	}
	
	
	private void addNamespaceRow(Composite composite, Element element, final Namespace namespace) {
		
		EditNamespaceRow namespaceRow = new EditNamespaceRow(operator, this, matchingRules, multilineFields, disabledFields, colorPickerFields);
		namespaceRow.addNamespaceRow(composite, element, namespace);
	}
	
	
	/**
	 * Called on every rebuild, because the stored controls are disposed with the old rows.
	 */
	public void resetSelection() {
		attributeRowsSelected.clear();
		contentRowsSelected.clear();
		namespaceRowsSelected.clear();
	}
	
	
	/**
	 * Returns the first control of the row that holds the control in either slot, searching
	 * namespace, attribute and then content rows; null when none holds it.
	 */
	public Control getFirst(Control control) {
		for (Pair<Control, Control> row : namespaceRows) {
			if (control.equals(row.getSecond()) || control.equals(row.getFirst())) {
				return row.getFirst();
			}			
		}
		
		for (Pair<Control, Control> row : attributeRows) {
			if (control.equals(row.getSecond()) || control.equals(row.getFirst())) {
				return row.getFirst();
			}
		}
		for (Pair<Control, Control> row : contentRows) {
			if (control.equals(row.getSecond()) || control.equals(row.getFirst())) {
				return row.getFirst();
			}
		}	
		
		return null;
	}
	
	/**
	 * Unlike getFirst, the control must be a row's first control; for a value control it returns
	 * null.
	 */
	public Control getSecond(Control first) {
		for (Pair<Control, Control> row : namespaceRows) {
			if (first.equals(row.getFirst())) {
				return row.getSecond();
			}			
		}
		
		for (Pair<Control, Control> row : attributeRows) {
			if (first.equals(row.getFirst())) {
				return row.getSecond();
			}			
		}
		for (Pair<Control, Control> row : contentRows) {
			if (first.equals(row.getFirst())) {
				return row.getSecond();
			}			

		}	
		return null;
	}
	
	/**
	 * F\u00E4rbt alle Zeilen je nach Auswahl ein
	 */
	public void updateSelection() {
		updateRowSelection();
		int selectedCount = attributeRowsSelected.size() + contentRowsSelected.size();
		for (Pair<Control, Control> curr : attributeRows) {
			boolean selected = attributeRowsSelected.contains(curr.getFirst());
			if (selected && selectedCount > 1) {
				setBackground(curr.getFirst(), COLOR_SELECTED, true);
				setBackground(curr.getSecond(), COLOR_SELECTED, true);
			} else {
				setBackground(curr.getFirst(), COLOR_NOT_SELECTED, false);
				setBackground(curr.getSecond(), COLOR_NOT_SELECTED, false);
			}
		}
		
		for (Pair<Control, Control> curr : contentRows) {
			boolean selected = contentRowsSelected.contains(curr.getFirst());
			if (selected && selectedCount > 1) {
				setBackground(curr.getFirst(), COLOR_SELECTED, true);
				setBackground(curr.getSecond(), COLOR_SELECTED, true);
			} else {
				Content content = controlContentMapping.get(curr.getFirst());
				if (XmlUtils.hasSubelements(content)) {
					//leicht hervorgehoben
					setBackground(curr.getFirst(), COLOR_HAS_SUBELEMENTS, true);
					setBackground(curr.getSecond(), COLOR_HAS_SUBELEMENTS, true);
				} else {
					setBackground(curr.getFirst(), COLOR_NOT_SELECTED, false);
					setBackground(curr.getSecond(), COLOR_NOT_SELECTED, false);
				}
			}
		}
	}

	/**
	 * Spans both grid columns so the text takes a whole row.
	 */
	private void addSimpleText(Composite composite, String text) {
		Label label = null;
		label = new Label(composite, SWT.WRAP);
		label.setText(text);
		setBackground(composite, label);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
	}

	
	/**
	 * Must run before a rebuild: it disposes the old rows and empties the lists, maps and
	 * selection sets, so no lookup finds controls of the previous element. Validation state is
	 * reset as well.
	 */
	private void resetForElement() {
		for (Control control : rootComposite.getChildren()) {
			control.dispose();
		}
		
		attributeRows.clear();
		contentRows.clear();
		namespaceRows.clear();
		controlContentMapping.clear();
		controlAttributeMapping.clear();
		controlNamespaceMapping.clear();
		
		helpTextControl = null;
		
		operator.validation.resetChecks();
		resetSelection();
	}
	
	
	/**
	 * Pr\u00FCft, welche Regeln matchen f\u00FCrs <code>element</code> und wertet sie aus 
	 */
	private void prepareForElement(Element element) {
		// Every rule setting below is read from this list, so it has to be computed first.
		matchingRules = Utils.getMatchingDisplayRules(operator.fileView.displayRules, element);
		
		multilineFields.clear();
		
		//mehrzeilige Zeilen sammeln
		List<String> multilineFieldsTexts = RuleUtils.getCollectedLines(matchingRules, new String[] {"onMatch", "display", "forceMultiline"});
		for (String line : multilineFieldsTexts) {
			multilineFields.add(new MultilineConfig(line));
		}
		
		disabledFields = RuleUtils.getCollectedLines(matchingRules, new String[] {"onMatch", "display", "readonly"});
		
		colorPickerFields = RuleUtils.getCollectedLines(matchingRules, new String[] {"onMatch", "showWithColorPicker", "names"});
		
		fontDefs = RuleUtils.readFontDefs(matchingRules, "onMatch", "display", "fonts", "fontDef");
		
		// The actions are recreated here for each element, while each menu listener is added only
		// once.
		createContextMenu();
	}
	
	/**
	 * The section appears only when the showNamespaceTitle option is on or the element declares
	 * namespaces. The placeholder row can appear only when the title is shown and there are no
	 * declarations, and a spacing row closes the section whenever anything was shown.
	 */
	private void addNamespaces(Composite container, Element element) {
		boolean showNamespaceTitle = RuleUtils.getCondensedOption(matchingRules, "showNamespaceTitle", false);
		boolean namespacesShown = false;
		if (showNamespaceTitle) {
			addTitle(container, L.get("NAMESPACES"), menuManagerNamespaceTitle);
			namespacesShown = true;
		}
		
		List<Namespace> additionalNs = XmlUtilsCommon.getNamespaceDeclarations(element);
		for (Namespace ns : additionalNs) {
			addNamespaceRow(container, element, ns);
			namespacesShown = true;
		}
		
		if (namespacesShown) {
			if (additionalNs.size() == 0) {
				addSimpleText(container, TEXT_NO_ENTRIES);
			}
		}
		
		if (namespacesShown) {
			addTitle(container, "", null);
		}
	}
	
	
	/**
	 * With sorting lines from the rules, attributes and content are merged, sorted by the
	 * comparator built from those lines after Utils.makeUniqueRemoveFirst, and shown mixed without
	 * section titles. Without them, an attribute section and then a content section are built,
	 * each picking its kind from the same merged list.
	 */
	private void addAttributesAndContent(Composite container, Element element) {
		List<String> lines = RuleUtils.getCollectedLinesAllowMultiple(matchingRules, new String[] {"onMatch", "display", "sorting"});
		List<Attribute> attributes = getAttributesShown(element);
		List<Content> content = getContentShown(element);
		
		List<Object> attributesAndContent = new ArrayList<Object>();
		attributesAndContent.addAll(attributes);
		attributesAndContent.addAll(content);
		
		if (lines.size() > 0) {
			lines = Utils.makeUniqueRemoveFirst(lines);
			Collections.sort(attributesAndContent, new AttributeContentComparator(lines));
			addAttributesAndContent(container, attributesAndContent);
		} else {
			addAttributes(container, attributesAndContent, attributes.size() > 0);
			
			addContent(container, attributesAndContent, content.size() > 0);
		}
	}
	

	/**
	 * Name tooltips need both the global setting and the rule option. The gap row after the
	 * section is added only when the global option is set and there is at least one attribute.
	 */
	private void addAttributes(Composite container, List<Object> attributesAndContent, boolean hasAttributes) {
		boolean showAttributeTitle = RuleUtils.getCondensedOption(matchingRules, "showAttributeTitle", true);
		
		boolean showOrgNameAsTooltip = GlobalRuleSettings.getShowNameTooltips(operator) && RuleUtils.getCondensedOption(matchingRules, "showNameTooltips", true);
		
		boolean showAttributeContentGap = GlobalRuleSettings.getShowAttributeContentGap(operator);
		
		if (showAttributeTitle) {
			addTitle(container, L.get("ATTRIBUTES"), menuManagerAttributeTitle);
		}
		for (Object object : attributesAndContent) {	
			if (XmlUtils.isAttribute(object)) {
				Attribute a = (Attribute) object;
				addAttributeRow(container, a, showOrgNameAsTooltip);
			}
		}
				
		if (showAttributeTitle) {
			if (!hasAttributes) {
				addSimpleText(container, TEXT_NO_ENTRIES);
			}
		}
		
		if (showAttributeContentGap) {
			if (hasAttributes) {
				addTitle(container, "", null);
			}
		}
	}
	
	
	/**
	 * Content rows show a name part only for nodes that have a name; the placeholder row appears
	 * only under a shown title with no content.
	 */
	private void addContent(Composite container, List<Object> attributesAndContent, boolean hasContent) {
		boolean showElementTitle = RuleUtils.getCondensedOption(matchingRules, "showElementTitle", true);
		
		boolean showOrgNameAsTooltip = GlobalRuleSettings.getShowNameTooltips(operator) && RuleUtils.getCondensedOption(matchingRules, "showNameTooltips", true); 
		boolean useDynamicMultiline = GlobalRuleSettings.getUseDynamicMultiline(operator);
		
		if (showElementTitle) {
			addTitle(container, L.get("CONTENT"), menuManagerContentTitle);
		}
		for (Object object : attributesAndContent) {	
			if (XmlUtils.isContent(object)) {
				Content content = (Content) object;
				addContentRow(container, content, XmlUtils.hasName(content), showOrgNameAsTooltip, useDynamicMultiline);
			}
		}
	
		if (showElementTitle) {
			if (!hasContent) {
				addSimpleText(container, TEXT_NO_ENTRIES);
			}
		}
	}
	
	
	/**
	 * Used only for the sorted layout: rows keep the comparator's order, and no titles,
	 * placeholders or gap rows are added.
	 */
	private void addAttributesAndContent(Composite container, List<Object> attributesAndContent) {
		boolean showOrgNameAsTooltip = GlobalRuleSettings.getShowNameTooltips(operator) && RuleUtils.getCondensedOption(matchingRules, "showNameTooltips", true); 
		boolean useDynamicMultiline = GlobalRuleSettings.getUseDynamicMultiline(operator);

		
		for (Object object : attributesAndContent) {	
			if (XmlUtils.isAttribute(object)) {
				Attribute a = (Attribute) object;
				addAttributeRow(container, a, showOrgNameAsTooltip);
			} else if (XmlUtils.isContent(object)) {
				Content content = (Content) object;
				addContentRow(container, content, XmlUtils.hasName(content), showOrgNameAsTooltip, useDynamicMultiline);
			}
		}
	}
	
	
	/**
	 * With showAttributes switched off by the rules, an empty list is returned and no attribute
	 * rows are built.
	 */
	private List<Attribute> getAttributesShown(Element element) {
		if (RuleUtils.getCondensedOption(matchingRules, "showAttributes", true) == false) {
			return new ArrayList<Attribute>();
		}
		return element.getAttributes();
	}
	
	/**
	 * The showRowsWithChildren app option is passed to XmlUtils.displayAsRow for each child, which
	 * decides whether that child gets its own row.
	 */
	private List<Content> getContentShown(Element element) {
		List<Content> contentShown = new ArrayList<Content>();
		boolean showAllRows = AppOptions.getBooleanValue(AppOptions.getMainElement("appState"), "showRowsWithChildren", false);
	
		if (RuleUtils.getCondensedOption(matchingRules, "showElements", true) == false) {
			return new ArrayList<Content>();
		}
		
		List<Content> children = element.getContent();
		for (Content content : children) {
			if (XmlUtils.displayAsRow(content, showAllRows)) {
				contentShown.add(content);
			}
		}
		
		return contentShown;
	}
	
	
	private void updateMinSize() {
		Control lastControl = null;
		// Takes the value control of the last row, checking attribute and content rows in that
		// order, so a later non-empty list replaces the earlier pick; the namespace rows at the top
		// count only when there is no other row. The help text is used instead when it sits lower.
		if (attributeRows.size() > 0) {
			lastControl = attributeRows.get(attributeRows.size() - 1).getSecond();
		}
		if (contentRows.size() > 0) {
			lastControl = contentRows.get(contentRows.size() - 1).getSecond();
		}
		if (namespaceRows.size() > 0 && lastControl == null) {
			lastControl = namespaceRows.get(namespaceRows.size() - 1).getSecond();
		}
		
		Point minSize = new Point(0, 0);
		if (lastControl != null) {
			if (helpTextControl != null) {
				if (helpTextControl.getBounds().y > lastControl.getBounds().y) {
					lastControl = helpTextControl;
				}
			}
			if (!lastControl.isDisposed()) {
				Rectangle bounds = lastControl.getBounds();
				// Adds a 50-pixel margin below the last control. Example: a bottom control at
				// y=400 with height 20 gives a minimum height of 470. With no rows the minimum
				// size stays 0 by 0, and a disposed control is skipped.
				minSize.x = bounds.x + bounds.width;
				minSize.y = bounds.y + bounds.height + 50;
			}
		}

		scrolledComposite.setMinSize(minSize);
	}
	
	
	/**
	 * Restores the scroll position stored for this element, 0 by default. Pending content focus is
	 * applied before pending attribute focus, so if both are set the attribute keeps the focus.
	 */
	private void reselectRescroll(Element element) {
		int oldScrollPos = AppOptions.getDisplayOptionInt(operator.file, element, "scrollPos", 0);
		scrolledComposite.setOrigin(0, oldScrollPos);
		
		if (contentToSelectAfterRefresh != null) {
			Control found = getNameControlForContent(contentToSelectAfterRefresh);
			if (found != null) { selectControl(found); }
			contentToSelectAfterRefresh = null;
		}
		
		if (attributeToSelectAfterRefresh != null) {
			Control found = getNameControlForAttribute(attributeToSelectAfterRefresh);
			if (found != null) { selectControl(found); }
			attributeToSelectAfterRefresh = null;
		}
	}

	
	/**
	 * Only a non-zero scroll position is stored, so scrolling back to the top leaves an older
	 * stored value for that element in place.
	 */
	public void setElement(Element element) {	
		//Scroll-Position des bisherigen Elements merken
		if (scrolledComposite.getOrigin().y != 0) {
			AppOptions.setDisplayOption(operator.file, currentElement, "scrollPos", "" + scrolledComposite.getOrigin().y);
		}
		
		currentElement = element;
		
		// Resetting comes before preparing, and both come before any row is built, because the row
		// helpers read the rule-derived lists and register into the freshly emptied maps.
		resetForElement();
		prepareForElement(element);
		
		Composite container = new Composite(rootComposite, SWT.NONE);
		
		container.setBackground (rootComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE));	
		// Child controls inherit the white background unless they set their own.
		container.setBackgroundMode (SWT.INHERIT_DEFAULT);

		addTitle(container);
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		// Two columns: name or label on the left, value on the right, which is why titles and text
		// rows span 2.
		layout.numColumns = 2;
		container.setLayout(layout);
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		container.setLayoutData(gridData);
		
		addNamespaces(container, element);

		addAttributesAndContent(container, element);
		
		addActionRows(container);
		
		if (indexWasClicked != -1) {
			// Uses the value control of the row the content was moved to, so the moved content
			// stays the clicked one.
			controlClicked = contentRows.get(indexWasClicked).getSecond();
			indexWasClicked = -1;
		}
		
		// Layout must come first, because updateMinSize reads the final bounds of the controls.
		rootComposite.layout();
		updateMinSize();
		
		reselectRescroll(element);
	}
	
	
	/**
	 * Builds action rows from the rules' editActions/row children. Rows that carry a "for"
	 * attribute are skipped here, and every remaining row is built before any is added to the
	 * container.
	 */
	private void addActionRows(Composite container) {
		List<Element> rowsElems = RuleUtils.collectChildren(matchingRules, "onMatch", "editActions", "row");
		List<EditControlRow> rows = new ArrayList<EditControlRow>();
		for (Element rowElem : rowsElems) {
			
			//nur paar Felder
			String forName = XmlUtils.getAttributeValue(rowElem, "for");
			if (forName != null) {
				continue;
			}
			
			rows.add(new EditControlRow(rowElem, operator));
		}
		
		for (EditControlRow row : rows) {
			row.addTo(container);
		}		
	}

	/**
	 * Each action receives the selection event when one is given and runs against the current
	 * element in list order; the panel is rebuilt once after all of them.
	 */
	public void performActions(List<EditAction> editActions, SelectionEvent e) {
		for (EditAction action : editActions) {
			if (e != null) {
				action.setSelectionEvent(e);
			}
			action.execute(operator, currentElement);
		}
		refreshAll();
	}
	
	public boolean conditionMatches(Condition condition) {
		return condition.matches(currentElement);
	}

	
	/**
	 * A null control is ignored, which allows neighbour lookups at the list ends.
	 */
	public void selectControl(Control control) {
		if (control == null) {
			return;
		}
		control.setFocus();
		controlClicked = control;
	}

	
	/**
	 * Searches attribute fields before content fields, skips namespace fields, and returns null
	 * when no mapped field has focus.
	 */
	private Control getControlWithFocus() {
		for (Control control : controlAttributeMapping.keySet()) {
			if (control.isFocusControl()) {
				return control;
			}
		}
		for (Control control : controlContentMapping.keySet()) {
			if (control.isFocusControl()) {
				return control;
			}
		}
		return null;
	}

	public void refreshAll() {
		if (currentElement != null) {
			setElement(currentElement);
		}		
	}

	/**
	 * Adds an optional title in 20pt Arial and an optional description limited to 500 pixels wide,
	 * both from the rules; text that is blank after trimming counts as absent. The font is tied to
	 * the label through RcpMiscUtils.disposeWith, and a spacing row follows when at least one of
	 * the two was added.
	 */
	private void addTitle(Composite composite) {
		boolean addedAny = false;
		
		//Titel
		String title = RuleUtils.getCondensedChild(matchingRules, "title");
		if (title != null && title.trim().length() > 0) {
			
			Font font = new Font(App.fontDevice, new FontData("Arial", 20, SWT.NORMAL));
	
			Label label = new Label(composite, SWT.WRAP);
			label.setText(title);
			label.setFont(font);
			RcpMiscUtils.disposeWith(label, font);
			setBackground(composite, label);
			label.setForeground(BLUE);
			GridData gridData = new GridData();
			gridData.horizontalSpan = 2;
			label.setLayoutData(gridData);
			addedAny = true;
		}
		
		//Titel-Beschreibung
		String titleDesc = RuleUtils.getCondensedChild(matchingRules, "titleDesc");
		if (titleDesc != null && titleDesc.trim().length() > 0) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(titleDesc);
			label.setFont(App.defaultFont);
			setBackground(composite, label);
			GridData gridData = new GridData();
			gridData.horizontalSpan = 2;
			gridData.widthHint = 500;
			label.setLayoutData(gridData);
			addedAny = true;
		}
		
		//Abstand, falls mind. eins der beiden gef\u00FCllt hat
		if (addedAny) {
			Label label = new Label(composite, SWT.WRAP);
			GridData gridData = new GridData();
			gridData.horizontalSpan = 2;
			label.setLayoutData(gridData);
		}
	}
	
	
	
	/**
	 * Each call creates a fresh Menu for the control from the shared manager, so all value
	 * controls show the entries that manager builds when it opens.
	 */
	public void registerContextMenuContentValue(Control control) {
		Menu menu = menuManagerContentValue.createContextMenu(control);
		control.setMenu(menu);
	}
	
	public void registerContextMenuContentName(Control control) {
		Menu menu = menuManagerContentName.createContextMenu(control);
		control.setMenu(menu);
	}
	
	public void registerContextMenuContentLabel(Control control) {
		Menu menu = menuManagerContentLabel.createContextMenu(control);
		control.setMenu(menu);
	}
	public void registerContextMenuAttrValue(Control control) {
		Menu menu = menuManagerAttrValue.createContextMenu(control);
		control.setMenu(menu);
	}
	
	public void registerContextMenuAttrLabel(Control control) {
		Menu menu = menuManagerAttrLabel.createContextMenu(control);
		control.setMenu(menu);
	}
	
	public void registerContextMenuNamespace(Control control) {
		Menu menu = menuManagerNamespace.createContextMenu(control);
		control.setMenu(menu);
	}
	
	
	/**
	 * Disabled controls keep their background; enabled ones are set to the system white.
	 */
	private static void setBackground(Composite parent, Control control) {
		if (control.isEnabled()) {
			control.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
	}
	
	/**
	 * Without force, the color is applied only to a control that still shows COLOR_SELECTED, so
	 * un-highlighting leaves other backgrounds untouched.
	 */
	private static void setBackground(Control control, Color color, boolean force) {
		if (control.isEnabled()) {
			if (force || COLOR_SELECTED.equals(control.getBackground())) {
				control.setBackground(color);
			}
		}
	}

	
	public Composite getRootComposite() {
		return rootComposite;
	}

	
	/**
	 * Rebuilds every context-menu action; the menu listeners added on the first call read these
	 * fields when a menu opens.
	 */
	private void createContextMenu() {
		renameElementsAction = new Action(L.dots("RENAME")) {
			@Override
			public void run() {
				// Only elements and processing instructions are renamed, and the first one's full
				// name is the default text in the prompt.
				ArrayList<Content> contents = getContentsSelected();
				ArrayList<Content> contentToRename = new ArrayList<>();
				
				for (Content curr : contents) {
					if (curr instanceof Element || curr instanceof ProcessingInstruction) {
						contentToRename.add(curr);
					}
				}
				
				if (contentToRename.size() == 0) {
					return;
				}
				
				String defaultValue = XmlUtils.getNameWithNamespace(contentToRename.get(0));
				AppActions.renameContent(operator.fileView, contentToRename, defaultValue);
				refreshAll();
			}
		};
		
		copyAction = new Action(L.get("COPY")) {
			@Override
			public void run() {
				ArrayList<Content> content = getContentsSelected();
				ArrayList<Attribute> attributes = getAttributesSelected();
				
				try {
					// The copied text depends on the selection mode and the document encoding; any
					// failure is reported in an error dialog.
					Utils.setClipboardContents(PlatformUI.getWorkbench().getDisplay(), XmlUtils.getAllAsText(content, attributes, getSelectMode(), operator.xmlManager.encoding));
				} catch (Exception e) {
					MessageDialog.openError(operator.fileView.getSite().getShell(), L.get("COPY_FAILED_TITLE"), L.get("COPY_FAILED2", e.getMessage()));
				}
			}
		};
		copyAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_copy.png"));
		
		pasteAction = new Action(L.get("PASTE")) {
			@Override
			public void run() {
				// The clicked content is both the paste target and its only destination, so it is
				// cast to Element.
				Content content = controlContentMapping.get(controlClicked);
				ArrayList<Element> destinations = new ArrayList<Element>();
				destinations.add((Element) content);
				Utils.pasteFromClipboard(operator, (Element) content, destinations, operator.xmlManager.getEncoding(), false, operator.pasteInterceptor );
				refreshAll();
			}
		};
		pasteAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_paste.gif"));
		
		pasteAfterAction = new Action(L.get("PASTE_BELOW")) {
			@Override
			public void run() {
				// Pastes after the clicked row. Example: with 4 rows and row 3 clicked, the index
				// becomes 4, so the clipboard content is appended to the parent element; otherwise
				// it is inserted before the next row's content. A clicked control in no content
				// row gives index 0, which inserts before the first row, and an empty or
				// unparsable clipboard changes nothing.
				int index = getContentRowIndex(controlClicked);
				
				index++;
				boolean add = false;
				if (index >= contentRows.size()) {
					add = true;
				}
				
				String clipboard = Utils.getClipboardContents(PlatformUI.getWorkbench().getDisplay());
				if (clipboard != null) {
					Document doc = XmlUtils.tryToParseTextForPaste(operator.fileView.getSite().getShell(), clipboard, operator.xmlManager.getEncoding(), null, null, true);
					if (doc != null) {
						if (add) {
							Content contentClicked = controlContentMapping.get(controlClicked);
							XmlUtils.addDocumentContentsToElement(operator, doc, contentClicked.getParentElement());							
						} else {
							Content before = controlContentMapping.get(contentRows.get(index).getFirst());
							XmlUtils.insertDocumentContentsToElement(operator, doc, before);
						}
						refreshAll();
					}
				}
			}
		};
		pasteAfterAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_paste.gif"));	
		
		deleteAction = new Action(L.get("DELETE")) {
			@Override
			public void run() {
				// Deletes everything selected: content, then attributes, then namespaces.
				ArrayList<Content> content = getContentsSelected();
				for (int i = 0; i < content.size(); i++) {
					operator.deleteContent(content.get(i));
				}
				
				ArrayList<Attribute> attributes = getAttributesSelected();
				for (int i = 0; i < attributes.size(); i++) {
					operator.deleteAttribute(attributes.get(i));
				}
				
				ArrayList<Namespace> namespaces = getNamespacesSelected();
				for (Namespace ns : namespaces) {
					// The namespace the element itself uses, when it has a non-blank prefix, is
					// refused with a message instead of being removed; the test uses reference
					// equality.
					if (currentElement.getNamespace() == ns && ns.getPrefix() != null && ns.getPrefix().trim().length() > 0) {
						MessageDialog.openInformation(operator.fileView.getSite().getShell(),  
								L.get("ERROR"), L.get("NS_IN_USE"));
					} else {
						operator.removeNamespace(currentElement, ns);
					}
				}
				
				// Ends by reselecting in the file tree rather than calling refreshAll.
				operator.fileView.getFileTree().reselect();
			}
		};
		deleteAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("_trash.gif"));
		
		// Duplicates the clicked content; the label and the called method suggest the copy is
		// added at the end.
		duplicateContentAction = new Action(L.get("DUPLICATE_END2")) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.duplicateContent(content);
				refreshAll();
			}
		};
		
		duplicateAfterContentAction = new Action(L.get("DUPLICATE_AFTER2")) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.duplicateInsertContent(content);
				refreshAll();
			}
		};
		
		addContentAction = new Action(L.get("ADD_ELEMENT2")) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				// Adds a new child to the clicked content, which is cast to Element.
				operator.addNewElement((Element) content);
				refreshAll();
			}
		};
		addContentAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("new_element.png"));
		
		addAttributeAction = new Action(L.get("ADD_ATTRIBUTE")) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.addNewAttribute((Element) content);
				refreshAll();
			}
		};
		
	
		
		renameAttributeAction = new Action(L.dots("RENAME")) {
			@Override
			public void run() {
				ArrayList<Attribute> attributes = getAttributesSelected();
				// Works only when exactly one attribute is selected.
				if (attributes.size() != 1) {
					return;
				}
				Attribute attribute = attributes.get(0);
				String defaultValue = XmlUtils.getNameWithNamespace(attribute);
				AppActions.renameAttribute(operator.fileView, attribute, defaultValue);
				refreshAll();
			}
		};
		
		
		// The quick variants add a default node at once, while the "..." variants ask first
		// through a dialog.
		addAttributeTitleQuickAction = new Action(L.get("ADD_ATTRIBUTE")) {
			@Override
			public void run() {
				operator.addNewAttribute(currentElement);
				refreshAll();
			}
		};
		
		addAttributeTitleAction = new Action(L.get("ADD_ATTRIBUTE") + "...") {
			@Override
			public void run() {
				TwoValuesInputDialog dialog = DialogHelper.showAddAttributeDialog(operator.fileView.getSite().getShell());
				// A null dialog means the user cancelled, so nothing changes.
				if (dialog == null) { return; }				
				// Passed as a one-element list, so the overwrite check runs only against the
				// current element.
				DialogHelper.confirmOverwriteAttributes(operator, Arrays.asList(currentElement), dialog.getValue1(), dialog.getValue2());
				refreshAll();
			}
		};
		
		addNamespaceTitleAction = new Action(L.get("ADD_NAMESPACE") + "...") {
			@Override
			public void run() {
				TwoValuesInputDialog dialog = DialogHelper.showAddNamespaceDialog(operator.fileView.getSite().getShell());
				if (dialog == null) { return; }
				operator.addNamespace(currentElement, dialog.getValue1(), dialog.getValue2());
				refreshAll();
			}
		};		
		
		addContentTitleQuickAction = new Action(L.get("ADD_ELEMENT2")) {
			@Override
			public void run() {
				operator.addNewElement(currentElement);
				refreshAll();
			}
		};
		addContentTitleQuickAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("new_element.png"));
		
		addContentTitleAction = new Action(L.get("ADD_ELEMENT2") + "...") {
			@Override
			public void run() {
				TwoValuesInputDialog dialog = DialogHelper.showAddContentDialog(operator.fileView.getSite().getShell());
				if (dialog == null) { return; }
				operator.addElement(currentElement, dialog.getValue1(), dialog.getValue2(), true);
				refreshAll();
			}
		};
		addContentTitleAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("new_element.png"));
		
		addCommentTitleAction = new Action(L.get("ADD_COMMENT")) {
			@Override
			public void run() {
				// Each of these actions appends a new node of its type with placeholder text; the
				// processing instruction uses it for both target and data.
				Content comment = XmlUtils.createEmptyNodeNoNamespace(NODE_TYPE.COMMENT, null, L.get("NEW"));
				operator.addContent(currentElement, comment);
				refreshAll();
			}
		};
		
		addTextTitleAction = new Action(L.get("ADD_TEXT")) {
			@Override
			public void run() {
				Content text = XmlUtils.createEmptyNodeNoNamespace(NODE_TYPE.TEXT, null, L.get("NEW"));
				operator.addContent(currentElement, text);
				refreshAll();
			}
		};
	
		addCDataTitleAction = new Action(L.get("ADD_CDATA")) {
			@Override
			public void run() {
				Content cdata = XmlUtils.createEmptyNodeNoNamespace(NODE_TYPE.CDATA, null, L.get("NEW"));
				operator.addContent(currentElement, cdata);
				refreshAll();
			}
		};

		addPITitleAction = new Action(L.get("ADD_PI")) {
			@Override
			public void run() {
				Content pi = XmlUtils.createEmptyNodeNoNamespace(NODE_TYPE.PI, L.get("NEW"), L.get("NEW"));
				operator.addContent(currentElement, pi);
				refreshAll();
			}
		};
		
		
		elementToAttribute = new Action(L.get("TO_ATTRIBUTE")) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				
				// Only an element with more than text content asks for confirmation, because that
				// content does not survive as an attribute value.
				if (XmlUtilsCommon.isElement(content)) {
					if (!XmlUtilsCommon.hasTextOnly((Element) content)) {
						boolean ok = MessageDialog.openConfirm(operator.fileView.getSite().getShell(), L.get("HAS_CONTENT_TITLE"), L.get("HAS_CONTENT"));
						if (!ok) {
							return;
						}					
					}
				}

				try {
					String name = XmlUtils.getNameWithNamespace(content);
				
					// A leading '#' in the node name is dropped before it is used as the attribute
					// name.
					if (name.startsWith("#")) {
						name = name.substring(1);
					}
	
					//Wert kann mehrzeilig sein (z.B. CDATA, Kommentar, PI-Wert): Zeilenumbr\u00FCche durch Leerzeichen ersetzen
					String value = XmlUtils.getValueOrFirstChild(content);
					// Windows line endings are replaced first so each counts as one space.
					// Example: "a\r\nb" becomes "a b" rather than "a  b".
					value = Utils.replaceAllNoRegex(value, "\r\n", " ");
					value = Utils.replaceAllNoRegex(value, "\r", " ");
					value = Utils.replaceAllNoRegex(value, "\n", " ");
					// The attribute is set on the parent before the content is deleted, so the
					// value is read while the node still exists.
					operator.setAttribute(content.getParentElement(), name, value, true);
	
					operator.deleteContent(content);
					
					refreshAll();
				} catch (Exception e) {
					App.errorWithMessageBox(e);
				}
			}
		};		
		
		
		addMenuListenerOnce(menuManagerContentTitle, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// The entries are cleared and added again each time the menu opens, and the
				// enabled states are worked out last.
				manager.removeAll();
				
				manager.add(addContentTitleQuickAction);
				manager.add(addContentTitleAction);
				manager.add(new Separator());
				manager.add(addCommentTitleAction);
				manager.add(addTextTitleAction);
				manager.add(addCDataTitleAction);
				manager.add(addPITitleAction);
				
				updateActionsAllowed();
			}
		});	
		

		editNamespaceAction = new Action(L.get("EDIT_NAMESPACE") + "...") {
			@Override
			public void run() {
				Namespace ns = controlNamespaceMapping.get(controlClicked);
				// The default namespace cannot be edited and is refused with a message.
				if (XmlUtilsCommon.isDefaultNamespace(ns)) {
					MessageDialog.openInformation(operator.fileView.getSite().getShell(),  
							L.get("ERROR"), L.get("EDIT_DEFAULT_NS_NOT_POSSIBLE"));
					return;
				}
				EditNamespaceDialog dialog = new EditNamespaceDialog(operator.fileView.getSite().getShell(), 
						ns, L.get("EDIT_NAMESPACE"), L.get("PREFIX"), L.get("URI"));			
				int ret = dialog.open();
				if (ret == Window.OK) {
					// Only the OK button applies the change; the dialog's option decides whether
					// child elements are updated too.
					operator.updateNamespaceDec(currentElement, ns, dialog.getValue1(), dialog.getValue2(), dialog.getApplyToChildren());
					refreshAll();
				}
			}
		};
		
		// Radio-style actions; running one changes the clicked content to that node type without
		// rebuilding the panel here.
		nodeTypeCommentAction = new Action(L.get("COMMENT"), SWT.RADIO) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.setNodeType(content, NODE_TYPE.COMMENT);
			}
		};

		nodeTypeTextAction = new Action(L.get("TEXT"), SWT.RADIO) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.setNodeType(content, NODE_TYPE.TEXT);
			}
		};
		
		
		nodeTypeCdataAction = new Action(L.get("CDATA"), SWT.RADIO) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.setNodeType(content, NODE_TYPE.CDATA);
			}
		};
		
		nodeTypePiAction = new Action(L.get("PROCESSING_INSTRUCTION"), SWT.RADIO) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.setNodeType(content, NODE_TYPE.PI);
			}
		};

		nodeTypeElementAction = new Action(L.get("ELEMENT"), SWT.RADIO) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				operator.setNodeType(content, NODE_TYPE.ELEMENT);
			}
		};
		
		nodeTypeActionMap.put(NODE_TYPE.COMMENT, nodeTypeCommentAction);
		nodeTypeActionMap.put(NODE_TYPE.TEXT, nodeTypeTextAction);
		nodeTypeActionMap.put(NODE_TYPE.CDATA, nodeTypeCdataAction);
		nodeTypeActionMap.put(NODE_TYPE.PI, nodeTypePiAction);
		nodeTypeActionMap.put(NODE_TYPE.ELEMENT, nodeTypeElementAction);
		
		
		
		addMenuListenerOnce(menuManagerContentName, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				showMenu(CONTROL_TYPE_NAME, manager);
			}
		});
		
		
		
		isMultilineAction = new Action(L.get("IS_MULTILINE"), IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				// The check state has already flipped when run is called, so the new value is
				// stored for the clicked content as "true" or "false".
				String value = "" + isMultilineAction.isChecked();
				AppOptions.setDisplayOption(operator.file, content, "isMultiline", value);
				refreshAll();
			}
		};
		
		wrapAction = new Action(L.get("WRAP_LINES"), IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				String value = "" + wrapAction.isChecked();
				AppOptions.setDisplayOption(operator.file, content, "wrap", value);
				refreshAll();
			}
		};
		
		// Size presets; the heights are stored as strings in the content's display options.
		multilineSmall = getMultilineAction(L.get("SMALL"), "60");
		multilineMedium = getMultilineAction(L.get("MEDIUM"), "100");
		multilineBig = getMultilineAction(L.get("LARGE"), "160");
		
		addMenuListenerOnce(menuManagerContentValue, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				showMenu(CONTROL_TYPE_VALUE, manager);
			}
		});
		
		addMenuListenerOnce(menuManagerContentLabel, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				showMenu(CONTROL_TYPE_LABEL, manager);
			}
		});		
		
		duplicateAttribute = new Action(L.get("DUPLICATE_ATTRIBUTE")) {
			@Override
			public void run() {
				Attribute attribute = controlAttributeMapping.get(controlClicked);
				operator.duplicateAttribute(attribute);
				refreshAll();
			}
		};
		
		attributeToElement = new Action(L.get("TO_ELEMENT")) {
			@Override
			public void run() {
				Attribute attribute = controlAttributeMapping.get(controlClicked);
				operator.addElement(attribute.getParent(), XmlUtils.getNameWithNamespace(attribute), attribute.getValue(), true);
				operator.deleteAttribute(attribute);
				refreshAll();
			}
		};
		
		addMenuListenerOnce(menuManagerAttributeTitle, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.removeAll();
				manager.add(addAttributeTitleQuickAction);
				manager.add(addAttributeTitleAction);
				updateActionsAllowed();
			}
		});	
		
		addMenuListenerOnce(menuManagerAttrValue, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				showMenu(CONTROL_TYPE_VALUE, manager);
			}
		});
		
		addMenuListenerOnce(menuManagerAttrLabel, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				showMenu(CONTROL_TYPE_LABEL, manager);
			}
		});	
		
		addMenuListenerOnce(menuManagerNamespace, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// Passing -1 means none of the control-type branches match, so only the mode-based
				// entries are added.
				showMenu(-1, manager);
			}
		});	
		
		addMenuListenerOnce(menuManagerNamespaceTitle, new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.removeAll();
				manager.add(addNamespaceTitleAction);
				updateActionsAllowed();
			}
		});	
	}
	
	
	/**
	 * The listeners read the actions from the fields, so the one added on the first call serves
	 * every later element.
	 */
	private void addMenuListenerOnce(MenuManager manager, IMenuListener listener) {
		// HashSet.add returns false for a manager already seen, so its listener is registered only
		// once.
		if (menusListened.add(manager)) {
			manager.addMenuListener(listener);
		}
	}

	/**
	 * The select mode picks the entry set, and in content mode the control kind refines it. Name
	 * and value controls get the duplicate, copy, paste, add, node-type and convert entries; a
	 * value control then also gets multiline, wrap and size; a label gets its own shorter list.
	 * Nearly every entry can be hidden by a customized option that defaults to shown, and with
	 * nothing selected the menu stays empty.
	 */
	private void showMenu(int controlType, IMenuManager manager) {
		manager.removeAll();
		int selectMode = getSelectMode();
		
		if (selectMode == SELECT_MODE_MIXED) {
			manager.add(copyAction);
			manager.add(deleteAction);
		} else if (selectMode == SELECT_MODE_ATTRIBUTES) {
			if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "attribute", "showDuplicateAttribute"}, true)) {
				manager.add(duplicateAttribute);
			}
						
			if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "attribute", "showAttributeSeparator1"}, true)) {
				manager.add(new Separator());
				
			}
			
			if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "attribute", "showRenameAttribute"}, true)) {
				manager.add(renameAttributeAction);
			}
			
			if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "attribute", "showCopyAttribute"}, true)) {
				manager.add(copyAction);
			}
			
			if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "attribute", "showDeleteAttribute"}, true)) {
				manager.add(deleteAction);
			}
			
			if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "attribute", "showAttributeSeparator2"}, true)) {
				manager.add(new Separator());
				
			}

			if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "attribute", "showChangeToElement"}, true)) {
				manager.add(attributeToElement);
			}
			
		} else if (selectMode == SELECT_MODE_CONTENTS) {
			Content content = controlContentMapping.get(controlClicked);
			if (controlType == CONTROL_TYPE_NAME || controlType == CONTROL_TYPE_VALUE) {
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showAddDuplicate"}, true)) {
					manager.add(duplicateContentAction);
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showInsertDuplicate"}, true)) {
					manager.add(duplicateAfterContentAction);
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showContentSeparator1"}, true)) {
					manager.add(new Separator());
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showCopyContent"}, true)) {
					manager.add(copyAction);
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showPasteContent"}, true)) {
					manager.add(pasteAction);
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showPasteBeneathContent"}, true)) {
					manager.add(pasteAfterAction);
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showDeleteContent"}, true)) {
					manager.add(deleteAction);
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showContentSeparator2"}, true)) {
					manager.add(new Separator());
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showAddAttribute"}, true)) {
					manager.add(addAttributeAction);
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showAddElement"}, true)) {
					manager.add(addContentAction);
				}
				addNodeTypeSelection(manager);
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showContentSeparator3"}, true)) {
					manager.add(new Separator());
				}
				if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showChangeToAttribute"}, true)) {
					manager.add(elementToAttribute);
				}

				// Paste into a node makes sense only for an element, so it is disabled for other
				// content types.
				if (content instanceof Element) {
					pasteAction.setEnabled(true);
				} else {
					pasteAction.setEnabled(false);
				}
			}

			if (controlType != CONTROL_TYPE_NAME) {
				if (controlType == CONTROL_TYPE_LABEL) {
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showInsertDuplicate"}, true)) {
						manager.add(duplicateAfterContentAction);
					}
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showContentSeparator1"}, true)) {
						manager.add(new Separator());
					}
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showRenameContent"}, true)) {
						manager.add(renameElementsAction);
					}
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showCopyContent"}, true)) {
						manager.add(copyAction);
					}					
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showDeleteContent"}, true)) {
						manager.add(deleteAction);
					}
				} else if (controlType == CONTROL_TYPE_VALUE) {
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showContentSeparator4"}, true)) {
						manager.add(new Separator());
					}
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showIsMultiline"}, true)) {
						manager.add(isMultilineAction);
					}
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showWrapLines"}, true)) {
						manager.add(wrapAction);
					}
					if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showMultilineSize"}, true)) {
						// A new size submenu is built on every opening around the same three
						// preset actions.
						MenuManager submenuManager = new MenuManager(L.get("SIZE"));
						submenuManager.add(multilineSmall);
						submenuManager.add(multilineMedium);
						submenuManager.add(multilineBig);
						manager.add(submenuManager);
					}
				}
			}			
		} else if (selectMode == SELECT_MODE_NAMESPACE) {
			manager.add(editNamespaceAction);
			manager.add(new Separator());
			manager.add(deleteAction);
		}
		
		// Enabled states are recomputed after the entries are chosen, and are the ones the user
		// sees.
		updateActionsAllowed();
	}
	
	
	/**
	 * Anhand Auswahl!
	 */
	private ArrayList<Content> getContentsSelected() {
		ArrayList<Content> ret = new ArrayList<Content>();
		for (Control curr : contentRowsSelected) {
			ret.add(controlContentMapping.get(curr));
		}
		return ret;
	}
	
	private ArrayList<Attribute> getAttributesSelected() {
		ArrayList<Attribute> ret = new ArrayList<Attribute>();
		for (Control curr : attributeRowsSelected) {
			ret.add(controlAttributeMapping.get(curr));
		}
		return ret;
	}
	
	private ArrayList<Namespace> getNamespacesSelected() {
		ArrayList<Namespace> ret = new ArrayList<Namespace>();
		for (Control curr : namespaceRowsSelected) {
			ret.add(controlNamespaceMapping.get(curr));
		}
		return ret;
	}
	
	
	/**
	 * Uses two rule sets. Rules for the current element govern changes to its children, such as
	 * duplicate, delete and paste below; rules shared by all selected elements govern changes
	 * inside them, such as adding attributes or children and changing the node type.
	 */
	private void updateActionsAllowed() {
		ArrayList<Element> parentContainer = new ArrayList<Element>();
		parentContainer.add(currentElement);
		List<DisplayRule> parentRules = DisplayRule.getAllDisplayRules(operator.fileView.displayRules, parentContainer);
		AllowedOperations parentAllowed = DisplayRule.getSharedAllowedOperations(parentRules);
				
		ArrayList<Content> contentSelected = getContentsSelected();
		ArrayList<Element> elementsOnly = XmlUtils.getElementsOnly(contentSelected);
		
		List<DisplayRule> rules = DisplayRule.getAllDisplayRules(operator.fileView.displayRules, elementsOnly);
		AllowedOperations allowed = DisplayRule.getSharedAllowedOperations(rules);
		
		//Element
		addAttributeAction.setEnabled(allowed.addOrRemoveAttribute);
		duplicateAttribute.setEnabled(parentAllowed.addOrRemoveAttribute);
		addContentAction.setEnabled(allowed.addOrRemoveElement);		
		pasteAction.setEnabled(allowed.addOrRemoveElement || allowed.addOrRemoveAttribute);
		duplicateContentAction.setEnabled(parentAllowed.addOrRemoveElement);		
		duplicateAfterContentAction.setEnabled(parentAllowed.addOrRemoveElement);
		pasteAfterAction.setEnabled(parentAllowed.addOrRemoveElement);
		
		int selectMode = getSelectMode();
		// The delete state is set only for attribute, content and mixed modes; in the other modes
		// it keeps its earlier value.
		if (selectMode == SELECT_MODE_ATTRIBUTES) {
			deleteAction.setEnabled(parentAllowed.addOrRemoveAttribute);
		} else if (selectMode == SELECT_MODE_CONTENTS) {
			deleteAction.setEnabled(parentAllowed.addOrRemoveElement);
		} else if (selectMode == SELECT_MODE_MIXED) {
			deleteAction.setEnabled(parentAllowed.addOrRemoveAttribute && parentAllowed.addOrRemoveElement);
		}
		
		nodeTypeCommentAction.setEnabled(allowed.changeNodeType);
		nodeTypeTextAction.setEnabled(allowed.changeNodeType);
		nodeTypeCdataAction.setEnabled(allowed.changeNodeType);
		nodeTypePiAction.setEnabled(allowed.changeNodeType);
		nodeTypeElementAction.setEnabled(allowed.changeNodeType);

		boolean hasNonElements = XmlUtils.hasNonElements(contentSelected);
		// A selection holding any non-element disables paste and the add and duplicate entries,
		// whatever the rules allow.
		if (hasNonElements) {
			pasteAction.setEnabled(!hasNonElements);
			pasteAfterAction.setEnabled(!hasNonElements);
			addAttributeAction.setEnabled(!hasNonElements);
			duplicateAttribute.setEnabled(!hasNonElements);
			addContentAction.setEnabled(!hasNonElements);
		}
		// Rename is offered when any selected content has a name.
		renameElementsAction.setEnabled(false);
		for (Content content : contentSelected) {
			if (XmlUtilsCommon.hasName(content)) {
				renameElementsAction.setEnabled(true);
			}
		}
	}
	
	
	/**
	 * Builds a new node-type submenu on each opening unless the option hides it, then marks the
	 * clicked node's current type.
	 */
	private void addNodeTypeSelection(IMenuManager manager) {
		if (AppOptions.getCustomizedOptionBoolean(new String[] {"context", "content", "showNodeTypeMenu"}, true) == false) {
			return;
		}
		Content content = controlContentMapping.get(controlClicked);

		MenuManager submenuManager = null;
		submenuManager = new MenuManager(L.get("NODE_TYPE"));

		submenuManager.add(nodeTypeCommentAction);
		submenuManager.add(nodeTypeTextAction);
		submenuManager.add(nodeTypeCdataAction);
		submenuManager.add(nodeTypePiAction);
		submenuManager.add(nodeTypeElementAction);
		
		manager.add(submenuManager);
		
		selectNodeType(content);
	}
	
	
	/**
	 * Clears every check mark and then checks the action for the node's type; if the type cannot
	 * be found, none stays checked.
	 */
	private void selectNodeType(Content content) {
		handleNodeTypeSelection = false;
		
		nodeTypeCommentAction.setChecked(false);
		nodeTypeTextAction.setChecked(false);
		nodeTypeCdataAction.setChecked(false);
		nodeTypePiAction.setChecked(false);
		nodeTypeElementAction.setChecked(false);
		
		NODE_TYPE nodeType = TypeUtils.getNodeType(content);
		if (nodeType != null) {
			Action action = nodeTypeActionMap.get(nodeType);
			action.setChecked(true);
		}	
		
		handleNodeTypeSelection = true;
	}

	
	/**
	 * Setzt <code>height</code> und macht <code>isMultiline</code>
	 */
	private Action getMultilineAction(String text, final String height) {
		return new Action(text, IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				Content content = controlContentMapping.get(controlClicked);
				AppOptions.setDisplayOption(operator.file, content, "valueHeight", height);
				AppOptions.setDisplayOption(operator.file, content, "isMultiline", "true");
				refreshAll();
			}
		};
	}

	//leere Methoden
	private ISelectionProvider getDummySelectionProvider() {
		// A new provider is made for each registration; it never reports a selection and ignores
		// listeners.
		return new ISelectionProvider() {
			@Override
			public void setSelection(ISelection selection) {				
			}
			
			@Override
			public void removeSelectionChangedListener(ISelectionChangedListener listener) {
				
			}
			
			@Override
			public ISelection getSelection() {
				return null;
			}
			
			@Override
			public void addSelectionChangedListener(ISelectionChangedListener listener) {
				
			}
		};
	}
	
	
	public ScrolledComposite getScrolledComposite() {
		return scrolledComposite;
	}
	
	
	/**
	 * Matches either control of a row and returns -1 when no content row holds the control.
	 */
	private int getContentRowIndex(Control control) {
		int i = 0;
		for (Pair<Control, Control> row : contentRows) {
			if (row.getFirst().equals(control)) {
				return i;
			}
			if (row.getSecond() != null) {
				if (row.getSecond().equals(control)) {
					return i;
				}
			}
			i++;
		}
		return -1;
	}
	
	
	/**
	 * Sets only the width hint, leaving the other GridData settings at their defaults.
	 */
	protected GridData getTextFieldGridData(int width) {
		GridData gridData = new GridData();
		gridData.widthHint = width;
		return gridData;
	}
	
	
	/**
	 * A control mapped again replaces its earlier node, since it is a HashMap put.
	 */
	public void addControlAttributeMapping(Control control, Attribute attribute) {
		controlAttributeMapping.put(control, attribute);
	}
	
	
	public void addControlContentMapping(Control control, Content content) {
		controlContentMapping.put(control, content);
	}
	
	
	public void addControlNamespaceMapping(Control control, Namespace namespace) {
		controlNamespaceMapping.put(control, namespace);
	}
	
	
	public MouseListener getFieldMouseListener() {
		return fieldMouseListener;
	}
	
	
	public FocusListener getFieldFocusListener() {
		return fieldFocusListener;
	}


	public Combo getRecentComboModified() {
		return recentComboModified;
	}


	public void setRecentComboModified(Combo recentComboModified) {
		this.recentComboModified = recentComboModified;
	}


	public void setHelpTextControl(Control helpTextControl) {
		this.helpTextControl = helpTextControl;
	}


	/**
	 * Returns the set itself, so changes made by callers change the pane's selection directly.
	 */
	public HashSet<Control> getAttributeRowsSelected() {
		return attributeRowsSelected;
	}


	/**
	 * Rows are appended in the order they are built, and that order is what key and wheel
	 * navigation rely on.
	 */
	public void addAttributeRow(Pair<Control, Control> newRow) {
		attributeRows.add(newRow);
	}

	public void addContentRow(Pair<Control, Control> newRow) {
		contentRows.add(newRow);
	}
	
	public void addNamespaceRow(Pair<Control, Control> newRow) {
		namespaceRows.add(newRow);
	}
	
	public HashSet<Control> getContentRowsSelected() {
		return contentRowsSelected;
	}


	/**
	 * This action is replaced on every element switch, so a reference kept from before the switch
	 * no longer appears in the menus.
	 */
	public Action getIsMultilineAction() {
		return isMultilineAction;
	}


	public Action getWrapAction() {
		return wrapAction;
	}


	public HashSet<Control> getNamespaceRowsSelected() {
		return namespaceRowsSelected;
	}




}
