/*
 * Connects one XML document, held in xmlManager, to its editing views: the file view's tree, an
 * optional text editor, an optional edit pane and the preview. Each edit method first calls
 * beforeEdit, which stores the tree's scroll position and asks for confirmation when the text
 * editor holds unapplied changes. It then delegates the change to xmlManager, rebuilds the
 * affected tree nodes through refreshGuiFromElement, and finishes with onEdited. onEdited marks
 * the file dirty, queues a text editor refresh on the background UpdateTexteditThread and updates
 * the tree. As an undo listener it applies the same gate before undo or redo and refreshes the
 * views afterwards.
 */
package xmltool;

import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.raw.TypeUtils;
import com.obtavio.xml.undo.ActionPerformed;
import com.obtavio.xml.undo.IUndoListener;
import com.obtavio.xml.undo.UndoManager;
import com.obtavio.xml.undo.attributes.AttributeValueModified;
import com.obtavio.xml.undo.elements.ContentMoved;
import com.obtavio.xml.undo.elements.ContentValueModified;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLDocumentProvider;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;

import xml.LogHandler;

import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.misc.RcpStuff;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;
import xmltool.misc.modify.IPasteInterceptor;
import xmltool.projects.Project;
import xmltool.rcp.EditPane;
import xmltool.rcp.FileTree;
import xmltool.rcp.UpdateTexteditThread;
import xmltool.rcp.views.FileView;
import xmltool.rcp.views.PreviewView;
import xmltool.rules.validation.Validator;
import xmltool.util.rcp.RcpDialogUtils;
import xmltool.util.rcp.RcpQueryUtils;
import xmltool.util.rcp.RcpTreeUtils;

/**
 * Verwaltet ein XmlManager und ist verantwortlich fuer den Update der GUI.
 */
public class Operator implements IUndoListener {

	/**
	 * Kind of document stored in fileType; NORMAL and NEW are the kinds that isEditableUserFile
	 * accepts.
	 */
	public static int FILE_TYPE_NORMAL = 0;

	/**
	 * PREFERENCES and RULES edits trigger extra propagation in onEdited. NEW forces a Save As
	 * dialog in saveToFile and becomes NORMAL after a successful save.
	 */
	public static int FILE_TYPE_PREFERENCES = 10;
	public static int FILE_TYPE_RULES = 11;
	public static int FILE_TYPE_NEW = 12;

	/**
	 * Possible values for reloadStrategy, which starts as ASK.
	 */
	public static int RELOAD_STRATEGY_ASK = 0;
	public static int RELOAD_STRATEGY_RELOAD = 1;
	public static int RELOAD_STRATEGY_DO_NOT_RELOAD = 2;

	/**
	 * Holds the document. Every edit is delegated to it, and it supplies the text and encoding
	 * that refresh writes into the editor.
	 */
	public XmlManager xmlManager;
	public EditPane editPane; // kann null sein

	public FileView fileView; // kann null sein
	public FileTree fileTree; // kann null sein

	/** Kann null sein. */
	public IEditorReference textedit;

	/**
	 * Started by each constructor. updateTextedit and onEdited request editor refreshes through it
	 * instead of refreshing directly, and pending selections are handed to it.
	 */
	private UpdateTexteditThread updateTexteditThread;

	public boolean fileModifiedDialogShown = false;

	/**
	 * Null unless assigned from outside; canRedo dereferences it for move actions.
	 */
	public UndoManager undoManager = null;
	public Validator validation = null;

	public int fileType = FILE_TYPE_NORMAL;
	public File file = null;
	/**
	 * Stays -1 until updateFileLastModified copies the file's timestamp.
	 */
	public long fileLastModified = -1;
	public int reloadStrategy = RELOAD_STRATEGY_ASK;

	public boolean previewIsDirty = true;

	/**
	 * Fixed at construction and may be null, as getProject states.
	 */
	private final Project project;

	public IPasteInterceptor pasteInterceptor = null;

	// ----------------------------

	/** Konstruktor ohne 'xmlManager' und 'file'. */
	public Operator() {

		// The project is read from the static Project.nextProject, so that field must be set
		// before this constructor runs for the operator to belong to a project.
		this.project = Project.nextProject;

		// Here the refresh thread starts before init creates the validator; the file constructor
		// runs the two steps in the opposite order.
		updateTexteditThread = new UpdateTexteditThread(this);
		updateTexteditThread.start();

		init();
	}

	/** Konstruktor zum Oeffnen einer Datei. */
	@SuppressWarnings("javadoc")
	public Operator(File file, Project project) throws Exception {

		this.project = project;
		this.file = file;

		init();

		updateTexteditThread = new UpdateTexteditThread(this);
		updateTexteditThread.start();

		// The created manager is not stored here, so readFile works only on a manager that has
		// been placed in the public xmlManager field by then. Exceptions from reading propagate
		// out of the constructor.
		new XmlManager(this);
		xmlManager.readFile(file);
	}

	private void init() {
		validation = new Validator(this);
	}

	public void updateFileLastModified() {
		fileLastModified = file.lastModified();
	}

	/** Speichert den aktuellen XmlManager in die Datei 'file'. */
	public boolean saveToFile(boolean forceSaveAs) {

		// Nothing is saved and false is returned while App.fullExpired is set.
		if (App.fullExpired) {
			return false;
		}

		{
			// Unapplied text editor changes are resolved first; cancelling that dialog aborts the
			// save.
			boolean ok = checkTexteditDirty();
			if (!ok) return false;
		}

		// The dialog is shown when forced or for an unsaved new document. For example, fileType
		// NEW with forceSaveAs false still sets saveAs, and a cancelled dialog (null) returns
		// false.
		boolean saveAs = false;
		File newFile = file;
		if (forceSaveAs) saveAs = true;
		else if (fileType == FILE_TYPE_NEW) {
			saveAs = true;
		}

		if (saveAs) {
			newFile = RcpStuff.showSaveAsDialog();
			if (newFile == null) return false;
		}

		App.showLicencingDialogIfNecessary(false, 3);

		// The target is put into file before saving, and the old value is restored if saving
		// throws, so a failed Save As leaves the operator on the previous file.
		File orgFile = file;
		file = newFile;

		try {
			xmlManager.saveToFile();

			if (fileType == FILE_TYPE_NEW) fileType = FILE_TYPE_NORMAL;

			updateTexteditTitle();
		}
		catch (Exception e) {

			// Some exceptions carry no message, so toString is used to give the dialog something
			// to show.
			String message = e.getMessage();
			if (message == null) message = e.toString();

			MessageDialog.openError(fileView.getSite().getShell(),
					L.get("SAVE_FAILED_TITLE"),
					L.get("SAVE_FAILED3", file.getAbsolutePath(), message));

			file = orgFile;

			return false;
		}

		// These updates run only after a successful save: tooltips, the selected view's title and
		// recent list, the dirty flag, the preview and the project's dirty flag.
		fileView.updateTooltips();

		if (App.viewSelected != null) {
			App.viewSelected.updateTitle();
			App.viewSelected.updateRecent();
		}

		fileView.setDirty(false);

		{
			if (PreviewView.inst != null) PreviewView.inst.reload();
		}

		// getProject may return null, so the project is only touched when present.
		if ((getProject()) != null) {
			getProject().setDirty(true);
		}

		return true;
	}

	/**
	 * Returns true when there is nothing to apply. Otherwise a Yes/No dialog decides: null
	 * (cancelled) stops the save, Yes returns the result of applying the editor text, and No
	 * continues and saves the manager's document without the editor's changes.
	 */
	private boolean checkTexteditDirty() {

		if (textedit == null) return true; // fail-safe :)

		XMLEditor editor = getEditor();
		if (editor == null) return true; // fail-safe ;)

		if (editor.myIsDirty()) {
			Boolean input = RcpDialogUtils.showConfirmDialogYesNo(fileView.window,
					L.get("XML_CHANGED_TITLE"),
					L.get("XML_CHANGED_ON_SAVE"));
			if (input == null) {
				return false;
			}
			else {
				if (input) {
					return editor.applyChangesNow();
				}
				else return true;
			}
		}

		return true;
	}

	public void updateTexteditTitle() {
		XMLEditor editor = getEditor();
		if (editor != null) editor.updateTitle();
	}

	/**
	 * Only asks the background thread for a refresh; the editor text itself is not changed in this
	 * call.
	 */
	public void updateTextedit() {
		updateTexteditThread.doRefresh();
	}

	/**
	 * On a parse failure an error dialog is shown, false is returned and the tree is not refilled;
	 * on success the tree is rebuilt from the new document.
	 */
	public boolean setTextAsNewDocument(String text) {

		// The text is not taken as a new document once the tree is disposed.
		if (fileView.isTreeDisposed()) return false; // fail-safe :)

		try {
			xmlManager.setTextAsNewDocument(text);
		}
		catch (Exception e) {
			MessageDialog.openError(fileView.getSite().getShell(),
					L.get("XML_INVALID_TITLE"),
					L.get("XML_INVALID", e.getMessage()));
			return false;
		}

		fileView.fillTree();

		return true;
	}

	/** Kann null liefern. */
	public XMLEditor getEditor() {
		// With restore false, an editor reference whose part has not been created yet yields null
		// instead of instantiating the editor.
		return getEditor(false);
	}

	/** Kann null liefern. */
	private XMLEditor getEditor(boolean restore) {

		if (textedit == null) return null;

		IEditorPart editorPart = textedit.getEditor(restore);
		if (editorPart == null) return null;

		if (!(editorPart instanceof XMLEditor)) {
			LogHandler.info("Editor is not XMLEditor: " + editorPart);
			return null;
		}

		org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor xmlEditor;
		xmlEditor = (org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor) editorPart;
		// An editor whose o is still null is logged and treated as absent.
		if (xmlEditor.o == null) {
			LogHandler.info("Incomplete XMLEditor: " + xmlEditor);
			return null;
		}

		return xmlEditor;
	}

	/** Uebertraegt den Text des XmlManagers in den Texteditor und behaelt die Scroll-Position bei. */
	private void refresh() {

		XMLEditor editor = getEditor();

		StyledText widget = null;

		try {

			if (editor != null) {

				widget = editor.getSourceViewer2().getTextWidget();
				// Redraw is switched off during the text replacement and switched back on in the
				// finally block, even if the replacement throws.
				widget.setRedraw(false);

				// Scroll positions are read before the document text is replaced, because the
				// replacement can move them. They are written back afterwards.
				int indexHorz = editor.getSourceViewer2().getTextWidget().getHorizontalBar().getSelection();
				int indexVert = editor.getSourceViewer2().getTextWidget().getVerticalBar().getSelection();

				org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLDocumentProvider provider;
				provider = (org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLDocumentProvider) editor.getDocumentProvider();
				provider.getMydoc().set(xmlManager.getAsText());
				editor.setEncoding(xmlManager.getEncoding());

				editor.getSourceViewer2().getTextWidget().getHorizontalBar().setSelection(indexHorz);
				editor.getSourceViewer2().getTextWidget().getVerticalBar().setSelection(indexVert);

				// Selection-Event an die Scrollbar senden, damit die Listener die Position uebernehmen.
				Event event = new Event();
				event.detail = SWT.PAGE_UP;
				editor.getSourceViewer2().getTextWidget().getVerticalBar().notifyListeners(SWT.Selection, event);
				// The editor now shows exactly the manager's text, so it is marked as not dirty;
				// otherwise beforeEdit would ask about changes that do not exist.
				editor.setMyDirty(false);
			}
		}
		finally {
			if (widget != null) {
				widget.setRedraw(true);
			}
		}
	}

	/**
	 * Used after undo and redo: runs the tree-affecting variant of onEdited and also refreshes the
	 * edit pane.
	 */
	public void updateView() {
		onEdited(true);
		refreshEditPane();
	}

	public void selectContentAfterRefresh(Content content) {
		updateTexteditThread.setSelectContentAfterRefresh(content);
	}

	public void selectAttributeAfterRefresh(Attribute attribute) {
		updateTexteditThread.setSelectAttributeAfterRefresh(attribute);
	}

	/**
	 * Common final step of every edit. canAffectTree true adds a licensing check and lets the tree
	 * update change its structure, while false is used for edits such as values and names.
	 */
	private void onEdited(boolean canAffectTree) {

		if (canAffectTree) {
			App.showLicencingDialogIfNecessary(false, 1);
		}

		if (textedit != null) {
			// textedit being set implies that fileView and its window are available here.
			int state = fileView.window.getActivePage().getPartState(textedit);
			// The text editor is refreshed only when it is not minimized.
			if (state != IWorkbenchPage.STATE_MINIMIZED) {
				updateTexteditThread.setReselect(true);
				updateTexteditThread.doRefresh();
			}
		}

		fileView.setDirty(true);

		fileView.updateTree(canAffectTree);

		if (fileType == Operator.FILE_TYPE_PREFERENCES) {
			AppOptions.updateUserPreferences(false);
		}
		else
			if (fileType == Operator.FILE_TYPE_RULES) {
				// Editing a rules file makes each other open file view that is not a rules file
				// reread its selected ruleset and rule list. The loop variable shadows the
				// fileView field.
				ArrayList<IViewPart> views = RcpQueryUtils.getViews(fileView.window, "xmltool.rcp.views.fileView");
				for (IViewPart view : views) {
					FileView fileView = (FileView) view;
					if (fileView.o.fileType != Operator.FILE_TYPE_RULES) {
						fileView.rereadSelectedRuleset();
						fileView.updateRulesetList();
					}
				}
				return;
			}

	}

	/** Muss immer aufgerufen werden. Dialog anbieten wenn der Editor ungespeicherte Aenderungen enthaelt.
	 * @return true wenn die Aktion fortfuehrt werden kann. */
	private boolean beforeEdit() {

		// The scroll position is stored before the confirmation dialog, so it is recorded even
		// when the edit is cancelled; refreshGuiFromElement later rebuilds the nodes.
		fileView.getFileTree().storeScrollPos();

		if (textedit == null) return true;

		XMLEditor editor = getEditor();
		if (editor == null) return true;

		if (editor.myIsDirty()) {

			// Returns false when the user declines. Continuing applies the edit to the manager's
			// document, and the following editor refresh replaces the unapplied text.
			return RcpDialogUtils.showConfirmDialog(fileView.window,
					L.get("XML_CHANGED_TITLE"),
					L.get("XML_CHANGED"));
		}

		return true;
	}

	// ------------------------------------------------------------------

	/** Aendert die Namespace-Deklaration eines Elements. */
	public void updateNamespaceDec(Element element, Namespace namespace,
			String newPrefix, String newUri, boolean propagate) {

		if (!beforeEdit()) return;

		// Passed with onEdited(false), so the tree structure is not rebuilt for a namespace
		// declaration change.
		xmlManager.updateNamespaceDec(element, namespace, newPrefix, newUri, propagate);
		onEdited(false);
	}

	/** Aendert oder erstellt einen Attribut-Namen mit namespace.
	 * @return true bei Erfolg. */
	public boolean setAttributeNameAndNamespace(Attribute attribute, String nameAndNamespace) {

		// An empty name is rejected before any dialog is shown.
		if (nameAndNamespace.length() == 0) return false;

		if (!beforeEdit()) return false;

		boolean success = false;

		try {
			success = xmlManager.setAttributeNameAndNamespace(attribute, nameAndNamespace);
		}
		catch (Exception e) {
			// On failure a warning is shown and success stays false, but onEdited still runs.
			handleCreateElementException(e, nameAndNamespace);
		}

		onEdited(false);

		return success;
	}

	/** Aktualisiert den Wert eines Attributs. */
	public void setAttributeValue(Attribute attribute, String value) {

		if (!beforeEdit()) return;

		// A null result means the manager recorded no change, and in that case the views are left
		// untouched.
		AttributeValueModified result = xmlManager.setAttributeValue(attribute, value);
		boolean done = (result != null);

		if (done) onEdited(false);
	}

	/** Aktualisiert den Namen und Namespace eines Unter-Elements. */
	public void setContentNameAndNamespace(Content content, String nameAndNamespace) {

		if (!beforeEdit()) return;

		xmlManager.setContentNameAndNamespace(content, nameAndNamespace);
		onEdited(false);
	}

	/** Aktualisiert den Text eines Unter-Elements.
	 * @param content
	 * @param value
	 */
	public void setContentValue(Content content, String value) {
		// Delegates with position -1, whose meaning is left to the manager.
		setContentValue(content, value, -1);
	}

	public void setContentValue(Content content, String value, int position) {

		if (!beforeEdit()) return;

		// Line endings are normalized before storing, so "a\r\nb" is stored as "a\nb".
		value = Utils.replaceAllNoRegex(value, "\r\n", "\n");

		ContentValueModified result = xmlManager.setContentValue(content, value, position);
		boolean done = (result != null);

		if (done) onEdited(false);
	}

	public void duplicateAttribute(Attribute attribute) {

		if (!beforeEdit()) return;

		try {
			xmlManager.duplicateAttribute(attribute);
		}
		catch (Exception e) {
			// Passes no name, so the warning text gets null for the attribute name.
			handleCreateAttributeException(e, null);
		}

		onEdited(false);
	}

	/* ------------------------------------------------------------------------------------------------------- */

	public void cleanContentSelective(Element element, boolean withChildren, boolean delete,
			boolean cleanAttributes, boolean cleanChildren, boolean cleanText, boolean cleanComment,
			boolean cleanCDATA, boolean cleanPI) {

		if (!beforeEdit()) return;

		xmlManager.cleanContentSelective(element, withChildren, delete,
				cleanAttributes, cleanChildren, cleanText, cleanComment, cleanCDATA, cleanPI);

		onEdited(false);

		// Besides the onEdited update, the edit pane is refreshed as well.
		refreshEditPane();
	}

	/** Baut die Baum-Knoten unterhalb des Elements neu auf.
	 * @param element */
	private void refreshGuiFromElement(Element element) {

		// The tree node is found by following the element's path steps from the root node. If no
		// node matches, nothing is rebuilt.
		TreeNode treeNode = RcpTreeUtils.getNode(fileView.getFileTree().getTree(),
				fileView.getFileTree().getRootNode(), XmlUtils.getPathSteps(element, null));
		if (treeNode == null) return;

		// The children are collected into an array first, then each one is removed, then the
		// subtree is refilled from the element's current content.
		TreeNode[] children = treeNode.getChildren();
		for (TreeNode curr : children) {
			treeNode.removeChild(curr);
		}
		fileView.getFileTree().fillTreeFromElement(element, treeNode);
	}

	/** Benennt ein Unter-Element um. */
	public boolean renameContent(Content element, String newName) {

		// A cancelled dialog returns true so callers do not treat it as a rejected name. false is
		// returned only when the manager refuses the new name.
		if (!beforeEdit()) return true; // User cancelled

		boolean success = xmlManager.setContentNameAndNamespace(element, newName);
		if (!success) return false; // Neuer Name soll nicht anerkanmt werden.

		onEdited(false);
		return true;
	}

	/** Aktualisiert ein Attribute oder erstellt es bei Bedarf neu. */
	public void setAttribute(Element element,
			String nameAndNamespace, String value, boolean refreshGui) {

		if (!beforeEdit()) return;

		boolean done = false;

		try {
			// An existing attribute gets its value updated, and a null result leaves done false.
			// Otherwise a new attribute is created.
			Attribute existing = xmlManager.getAttribute(element, nameAndNamespace);

			if (existing != null) {
				AttributeValueModified result = xmlManager.setAttributeValue(existing, value);
				done = (result != null);
			}
			else {
				xmlManager.setAttribute(element, nameAndNamespace, value);
				done = true;
			}
		}
		catch (Exception e) {
			handleCreateAttributeException(e, nameAndNamespace);
		}

		// With refreshGui false, neither the tree nor onEdited runs, so the views stay as they
		// were until a later update.
		if (refreshGui) {
			refreshGuiFromElement(element);

			if (done) onEdited(true);
		}
	}

	/** Loescht ein Attribut. */
	public void deleteAttribute(Attribute attribute) {

		if (!beforeEdit()) return;

		// The parent is read before deletion because a removed JDOM attribute no longer has a
		// parent.
		Element element = attribute.getParent();

		xmlManager.deleteAttribute(attribute);

		refreshGuiFromElement(element);
		onEdited(true);
	}

	/** Erzeugt ein neues Attribut */
	public Attribute addNewAttribute(Element element) {

		if (!beforeEdit()) return null;

		Attribute created = null;
		try {
			created = xmlManager.addNewAttribute(element);
		}
		catch (Exception e) {
			// On failure null is returned, but the tree is still rebuilt and onEdited still runs.
			handleCreateAttributeException(e, null);
		}

		refreshGuiFromElement(element);

		onEdited(true);
		return created;
	}

	/** Erzeugt ein neues Unter-Element direkt vor dem angegebenen Unter-Element. */
	public Element insertNewElementBefore(Content content) {

		if (!beforeEdit()) return null;

		Element created = xmlManager.insertNewElement(content);

		// The parent's subtree is rebuilt, because the new element becomes a sibling of content.
		refreshGuiFromElement(content.getParentElement());

		onEdited(true);
		return created;
	}

	/** Fuegt direkt vor dem angegebenen Content.
	 * @param content
	 * @param before
	 */
	public void insertBefore(Content content, Content before) {

		if (!beforeEdit()) return;

		xmlManager.insertBefore(content, before);

		refreshGuiFromElement(content.getParentElement());

		onEdited(true);
	}

	/** Dupliziert das angegebene Unter-Element direkt unter diesem. */
	public Element duplicateElement(Element element) {

		if (!beforeEdit()) return null;

		Element newElement = xmlManager.duplicateElement(element);

		refreshGuiFromElement(element.getParentElement());

		onEdited(true);

		return newElement;
	}

	/** Dupliziert das angegebene Unter-Element direkt nach diesem. */
	public Content duplicateInsertContent(Content content) {

		if (!beforeEdit()) return null;

		Content newContent = xmlManager.duplicateInsertContent(content);

		refreshGuiFromElement(content.getParentElement());

		onEdited(true);

		return newContent;
	}

	/** Dupliziert das angegebene Unter-Element direkt unter diesem. */
	public void duplicateContent(Content content) {

		if (!beforeEdit()) return;

		xmlManager.duplicateContent(content);

		refreshGuiFromElement(content.getParentElement());

		onEdited(true);
	}

	/** Loescht/entfernt ein Unter-Element. */
	public void deleteContent(Content content) {

		// Deleting the root is refused with an error dialog before beforeEdit, so no confirmation
		// is asked first.
		if (xmlManager.isRootElement(content)) {
			MessageDialog.openError(fileView.getSite().getShell(),
					L.get("CANNOT_DELETE_ROOT_TITLE"), L.get("CANNOT_DELETE_ROOT"));
			return;
		}

		if (!beforeEdit()) return;

		// The parent is captured before deletion because detached JDOM content has no parent
		// element.
		Element parent = content.getParentElement();

		xmlManager.deleteContent(content);

		refreshGuiFromElement(parent);

		onEdited(true);
	}

	/** content darf Text sein!!
	 * @param content
	 * @param ref
	 * @param down
	 */
	public void moveContentBeforeOrAfter(Content content, Content ref, boolean down) {

		if (!beforeEdit()) return;

		// down selects the side of ref that content moves to. The rebuild uses content's parent
		// after the move.
		xmlManager.moveBeforeOrAfter(content, ref, down);

		refreshGuiFromElement(content.getParentElement());

		onEdited(true);
	}

	/** Fuegt einem Unter-Element ein neues Unter-Element hinzu. */
	public Element addNewElement(Element element) {

		if (!beforeEdit()) return null;

		Element newElement = null;
		try {
			newElement = xmlManager.addNewElement(element);
		}
		catch (Exception e) {
			// On failure null is returned, while the tree rebuild and onEdited still run.
			handleCreateElementException(e, null);
		}

		refreshGuiFromElement(element);

		onEdited(true);
		return newElement;
	}

	/** Fuegt ein neues komplexes Unter-Element hinzu. */
	public Element addNewComplexElement(Element element) {

		if (!beforeEdit()) return null;

		Element newElement = null;
		try {
			newElement = xmlManager.addNewComplexElement(element);
		}
		catch (Exception e) {
			handleCreateElementException(e, null);
		}

		refreshGuiFromElement(element);

		onEdited(true);
		return newElement;
	}

	/** Fuegt ein neues komplexes Unter-Element hinzu, das ein Unter-Element nameChild mit Wert valueChild besitzt. */
	public Element addComplexElement(Element parent, String nameComplex, String nameChild, String valueChild) {

		if (!beforeEdit()) return null;

		Element element = null;
		try {
			// The tree is rebuilt only when both creation and insertion succeed; onEdited runs in
			// either case.
			element = XmlUtils.createComplexElement(parent, nameComplex, nameChild, valueChild);
			xmlManager.addContent(parent, element);

			refreshGuiFromElement(element);
		}
		catch (Exception e) {
			handleCreateElementException(e, nameComplex);
		}

		onEdited(true);

		return element;
	}

	/** Erstellt ein neues Unter-Element. Aktualisiert den Baum (refreshGuiFromElement). Fehlerdialog wenn der Name
	 * nicht gueltig ist. Waehlt nicht aus.
	 * @param parent
	 * @param name
	 * @param value
	 * @param refreshGui
	 * @return Das neue Element, oder null.
	 */
	public Element addElement(Element parent, String name, String value, boolean refreshGui) {

		if (!beforeEdit()) return null;

		Element created = null;
		try {
			created = xmlManager.addElement(parent, name, value);
		}
		catch (Exception e) {
			handleCreateElementException(e, name);
		}

		// The tree is rebuilt and onEdited runs even when creation failed and null is returned.
		refreshGuiFromElement(parent);

		onEdited(true);

		return created;
	}

	/** Fuegt ein DOM-Element unterhalb des gewaehlten Elements hinzu. Aktualisiert den Baum (refreshGuiFromElement).
	 * Waehlt nicht aus.
	 * @param parent
	 * @param element
	 */
	public void addElement(Element parent, Element element) {

		if (!beforeEdit()) return;

		xmlManager.addElement(parent, element);

		refreshGuiFromElement(parent);

		onEdited(true);
	}

	/** Fuegt ein XML-Tag (Element, PI, Comment, CDATA oder Text) hinzu.
	 * @param parent
	 * @param content
	 */
	public void addContent(Element parent, Content content) {

		if (!beforeEdit()) return;

		xmlManager.addContent(parent, content);

		refreshGuiFromElement(parent);

		onEdited(true);
	}

	/** Ersetzt das gewaehlte Tag (Element, PI, Comment, CDATA oder Text) in ein jeweils anderes um. */
	public void setNodeType(Content content, XmlUtilsCommon.NODE_TYPE newType) {

		if (!beforeEdit()) return;

		Element parent = content.getParentElement();

		// Confirmation is asked only when turning an element or PI into text, a comment or CDATA.
		// For example, ELEMENT to COMMENT asks, while TEXT to ELEMENT does not.
		XmlUtilsCommon.NODE_TYPE currentType = TypeUtils.getNodeType(content);
		boolean isCurrentStructured = (currentType == XmlUtilsCommon.NODE_TYPE.ELEMENT)
				|| (currentType == XmlUtilsCommon.NODE_TYPE.PI);
		boolean isNewUnstructured = (newType == XmlUtilsCommon.NODE_TYPE.TEXT)
				|| (newType == XmlUtilsCommon.NODE_TYPE.COMMENT)
				|| (newType == XmlUtilsCommon.NODE_TYPE.CDATA);

		if (isCurrentStructured && isNewUnstructured) {
			boolean ok = RcpDialogUtils
					.showConfirmDialog(fileView.window,
							L.get("INFORMATION_LOST_TITLE"),
							L.get("INFORMATION_LOST"));
			if (!ok) return;
		}

		xmlManager.setNodeType(content, newType, L.get("NEW_SMALL"));

		refreshGuiFromElement(parent);
		// The edit pane is refreshed as well as the tree, since the node it shows changes type.
		refreshEditPane();

		onEdited(true);
	}

	/** Fuegt einen Namespace hinzu; ohne prefix als default namespace. */
	public Namespace addNamespace(Element parent, String prefix, String uri) {

		if (!beforeEdit()) return null;

		Namespace created = null;
		// A null or empty prefix means a default namespace.
		if (prefix == null || prefix.length() == 0) {
			created = xmlManager.addDefaultNamespace(parent, uri);
		}
		else {
			created = xmlManager.addNamespace(parent, prefix, uri);
		}

		refreshGuiFromElement(parent);
		onEdited(true);
		return created;
	}

	/** Fuegt einen default namespace hinzu. */
	public Namespace addDefaultNamespace(Element parent, String uri) {

		if (!beforeEdit()) return null;

		Namespace created = xmlManager.addDefaultNamespace(parent, uri);

		refreshGuiFromElement(parent);
		onEdited(true);
		return created;
	}

	/** Nicht mehr unterstuetzt, wirft immer eine RuntimeException. */
	public void removeNamespace(Element element, String prefix, ArrayList<Element> elementsNsRemoveFrom) {
		throw new RuntimeException("ungueltiger Code!");
	}

	/** Entfernt einen Namespace vom Element. */
	public void removeNamespace(Element element, Namespace namespace) {

		if (!beforeEdit()) return;

		xmlManager.removeNamespace(element, namespace);

		refreshGuiFromElement(element);
		onEdited(true);
	}

	/** Setzt einen uri als default namespace. */
	public Namespace setDefaultNamespace(Element element, String uri) {

		if (!beforeEdit()) return null;

		Namespace created = xmlManager.setDefaultNamespace(element, uri);

		refreshGuiFromElement(element);

		onEdited(true);

		return created;
	}

	public void setEncoding(String encodingString) {

		if (!beforeEdit()) return;

		// Both the manager and an open text editor receive the new encoding.
		xmlManager.setEncoding(encodingString);
		XMLEditor editor = getEditor();
		if (editor != null) {
			editor.setEncoding(encodingString);
		}

		onEdited(true);
	}

	// -------------

	public void updateUndoRedo() {
		// Mirrors the manager's undo and redo availability onto the global actions;
		// ApplicationActionBarAdvisor.inst must already exist.
		xmltool.rcp.main.ApplicationActionBarAdvisor.inst.setRedoEnabled(this.xmlManager.canRedo());
		xmltool.rcp.main.ApplicationActionBarAdvisor.inst.setUndoEnabled(this.xmlManager.canUndo());
	}

	@Override
	public void actionPerformed() {
		updateUndoRedo();
	}

	// --------------

	public boolean isEditableUserFile() {
		// Only new and normal documents count; preferences and rules files return false.
		if (fileType == FILE_TYPE_NEW) return true;
		if (fileType == FILE_TYPE_NORMAL) return true;
		return false;
	}

	/**
	 * A MissingNamespaceException gets its own message, and every other exception gets a generic
	 * one. name may be null.
	 */
	private void handleCreateElementException(Exception exception, String name) {
		if (exception instanceof MissingNamespaceException) {
			MessageDialog.openWarning(fileView.getSite().getShell(),
					L.get("CREATE_FAILED_TITLE"),
					L.get("MISSING_NAMESPACE", name));
		}
		else MessageDialog.openWarning(fileView.getSite().getShell(),
				L.get("CREATE_FAILED_TITLE"),
				L.get("CREATE_FAILED", name));
	}

	private void handleCreateAttributeException(Exception exception, String name) {
		if (exception instanceof MissingNamespaceException) {
			MessageDialog.openWarning(fileView.getSite().getShell(),
					L.get("CREATE_FAILED_TITLE"),
					L.get("MISSING_NAMESPACE", name));
		}
		else MessageDialog.openWarning(fileView.getSite().getShell(),
				L.get("CREATE_FAILED_TITLE"),
				L.get("CREATE_FAILED_ATTRIBUTE", name));
	}

	@Override
	public boolean beforeRedo(ActionPerformed action) {
		// Applies the same gate as ordinary edits, so unapplied editor text can cancel the redo by
		// returning false.
		if (!beforeEdit()) return false;
		return true;
	}

	@Override
	public boolean beforeUndo(ActionPerformed action) {
		if (!beforeEdit()) return false;
		return true;
	}

	/** Kann null liefern! */
	public Project getProject() {
		return this.project;
	}

	public void refreshEditPane() {
		if (editPane != null) editPane.refreshAll();
	}

	@Override
	public void undoPerformed(ActionPerformed action, boolean updateGui) {
		// Views and undo/redo actions are refreshed only when the caller asks for a GUI update.
		if (updateGui) {
			updateView();
			updateUndoRedo();
		}
	}

	@Override
	public void redoPerformed(ActionPerformed action, boolean updateGui) {
		if (updateGui) {
			updateView();
			updateUndoRedo();
		}
	}

	@Override
	public boolean canRedo(ActionPerformed action) {
		// For a move, the reference sibling is recomputed from content's current position (the
		// next sibling when down, the previous one otherwise), and undoManager decides. Every
		// other action may be redone.
		if (action instanceof ContentMoved) {
			ContentMoved moveAction = (ContentMoved) action;

			boolean down = moveAction.getDown();
			Content content = moveAction.getContent();
			Content ref = null;
			if (down) {
				ref = XmlUtilsCommon.getNextSibling(content);
			}
			else {
				ref = XmlUtilsCommon.getPreviousSibling(content);
			}
			return this.undoManager.canMoveBeforeOrAfter(content, ref, down);
		}
		return true;
	}

}
