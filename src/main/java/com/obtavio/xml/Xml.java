/*
 * Keeps a linear undo/redo history of edits to a JDOM tree. actionsPerformed holds every recorded
 * action, and undoPointer marks the last applied one. undoActionsOnly and contentDeletedOnly are
 * snapshots of the applied part, rebuilt after each change. New edits enter through addAction,
 * which may merge them into the current action or turn them into another action through
 * handleSpecialCases. undo and redo move the pointer one step, and the IUndoListener can veto each
 * step and is told afterwards. The query methods scan the applied snapshot under its lock to find
 * which content is new, deleted or modified, mostly for repainting.
 */
package com.obtavio.xml;

import com.obtavio.xml.ext.AttributeOperator;
import com.obtavio.xml.ext.ContentOperator;
import com.obtavio.xml.ext.NamespaceOperator;
import com.obtavio.xml.ext.SpecialsOperator;
import com.obtavio.xml.ext.TypeOperator;
import com.obtavio.xml.ext.VirtualsManager;
import com.obtavio.xml.undo.ActionPerformed;
import com.obtavio.xml.undo.IUndoListener;
import com.obtavio.xml.undo.attributes.AttributeAction;
import com.obtavio.xml.undo.attributes.AttributeAdded;
import com.obtavio.xml.undo.attributes.AttributeNameModified;
import com.obtavio.xml.undo.elements.ContentAction;
import com.obtavio.xml.undo.elements.ContentAdded;
import com.obtavio.xml.undo.elements.ContentDeleted;
import com.obtavio.xml.undo.elements.ContentMoved;
import com.obtavio.xml.undo.elements.ContentNameModified;
import com.obtavio.xml.undo.elements.ContentTypeChanged;
import com.obtavio.xml.undo.elements.ContentUndeleted;
import com.obtavio.xml.undo.elements.ContentValueModified;
import com.obtavio.xml.undo.namespace.NamespaceAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jdom2.Content;
import org.jdom2.Element;

/*
 * basics to the special actions:
 * - when I go back and do any modification (and get to perform), I will be added to the current action
 * - if I try to undo (getCurrent), the current action will be returned
 * - when I undo, I will proceed to the previous action
 * - when I redo, I will proceed and return the next action
 * - if I get to the end of list, I won't redo, if I get to the beginning of the list, I won't undo
 **/
public class Xml {
	
	/**
	 * Each operator gets this instance during field initialization, which runs before the
	 * constructor body, so undoListener is still null while they are built.
	 */
	public AttributeOperator attrOp = new AttributeOperator(this);
	public NamespaceOperator namespaceOp = new NamespaceOperator(this);
	public ContentOperator contentOp = new ContentOperator(this);
	public SpecialsOperator specialsOp = new SpecialsOperator(this);
	public TypeOperator typeOp = new TypeOperator(this);
	public VirtualsManager virtualsManager = new VirtualsManager(this);
	
	public IUndoListener undoListener = null;
	private boolean modeAll = false;
	private boolean performRedoNow = false;
	/**
	 * Index in actionsPerformed of the last applied action, ranging from -1 (nothing applied) to
	 * size - 1; entries after it can be redone.
	 */
	private int undoPointer = -1;
	
	/**
	 * Copy of actionsPerformed[0..undoPointer], and also the lock that the readers and
	 * updateUndoActionsOnly synchronize on.
	 */
	public final ArrayList<ActionPerformed> undoActionsOnly = new ArrayList<>();
	private final ArrayList<ActionPerformed> actionsPerformed = new ArrayList<>();
	/**
	 * ContentDeleted entries of the applied part only, rebuilt together with undoActionsOnly under
	 * its lock.
	 */
	private final Set<ContentDeleted> contentDeletedOnly = new HashSet<>();
	
	public Xml(IUndoListener undo) {
		this.undoListener = undo;
	}

	public void addAction(ActionPerformed action) {
		
		// The listener can refuse the action, and then nothing is recorded or notified.
		boolean canDo = undoListener.canRedo(action);
		if (canDo == false) {
			return;
		}
		
		ActionPerformed currentAction = null;
		// With undoPointer at -1 there is no current action, so the first action is never merged
		// and never special-cased.
		if (undoPointer != -1 && undoPointer != actionsPerformed.size()) {
			currentAction = actionsPerformed.get(undoPointer);
		}
		
		boolean added = false;
		if (currentAction != null) {
			currentAction.setDirty(true);
			// A special case either rewrites the current action or queues a ContentUndeleted; in
			// both cases the incoming action itself is not stored.
			boolean specialCase = handleSpecialCases(action, currentAction);
			if (specialCase) {
				added = true;
			} else {
				added = currentAction.add(action);
			}
		}
		if (added == false) {
			// The new action is inserted right after the applied part, so any redoable actions
			// that follow shift one place right and stay in the list.
			undoPointer++;
			action.updateLastMod();
			actionsPerformed.add(undoPointer, action);
		}
		updateUndoActionsOnly();
		undoListener.actionPerformed();
		// Set only by the ContentDeleted special case: the queued ContentUndeleted sits at
		// undoPointer + 1, and this redo applies it and moves the pointer onto it.
		if (performRedoNow == true) {
			performRedoNow = false;
			this.redo();
		}
	}
		
	public boolean canUndo() {
		if (undoPointer != -1) {
			return true;
		}
		return false;
	}

	public boolean canRedo() {
		if ((undoPointer + 1) < actionsPerformed.size()) {
			return true;
		}
		return false;
	}



	public void undo() {
		undo(true);
	}

	public void redo() {
		redo(true);
	}	

	/**
	 * The listener may veto through beforeUndo; the action is undone before the pointer moves
	 * back, and the listener is then told with notifyListeners passed on.
	 */
	public void undo(boolean notifyListeners) {
		if (undoPointer == -1) {
			return;
		}
		ActionPerformed curr = actionsPerformed.get(undoPointer);
		boolean proceed = undoListener.beforeUndo(curr);
		if (proceed == false) {
			return;
		}
		curr.undo();
		undoPointer--;
		updateUndoActionsOnly();
		undoListener.undoPerformed(curr, notifyListeners);		
	}

	public void redo(boolean notifyListeners) {
		// Nothing is left to redo when the pointer is already on the last entry.
		if (undoPointer == actionsPerformed.size() - 1) {
			return;
		}
		ActionPerformed curr = actionsPerformed.get(undoPointer + 1);
		boolean proceed = undoListener.beforeRedo(curr);
		if (proceed == false) {
			return;
		}
		// The pointer advances before curr.redo() runs, so while the action redoes itself the
		// history already counts it as applied.
		undoPointer++;
		curr.redo();
		updateUndoActionsOnly();
		undoListener.redoPerformed(curr, notifyListeners);
	}	

	/**
	 * Only the last step, taken from pointer 0, notifies listeners, so a long undo triggers a
	 * single refresh; a vetoed step leaves the pointer unchanged and ends the loop.
	 */
	public void undoAll() {
		while (undoPointer != -1) {
			int before = undoPointer;
			if (undoPointer == 0) {
				undo(true);
			} else {
				undo(false);
			}
			if (undoPointer == before) break; // vetoed
		}
	}

	public void redoAll() {
		// Mirrors undoAll: only the step that lands on the last entry, at pointer size - 2,
		// notifies, and a veto stops the loop.
		while (undoPointer != actionsPerformed.size() - 1) {
			int before = undoPointer;
			if (undoPointer == actionsPerformed.size() - 2) {
				redo(true);
			} else {
				redo(false);
			}
			if (undoPointer == before) break; // vetoed
		}
	}

	public ArrayList<ContentDeleted> clearActionsList() {
		this.undoPointer = -1;
		// The snapshot is not rebuilt yet, so this still returns the deletes that were applied
		// before the clear; afterwards the snapshots become empty.
		ArrayList<ContentDeleted> deleted = getDeleteActionsOnly();
		this.actionsPerformed.clear();
		virtualsManager.clearVirtuals();
		updateUndoActionsOnly();
		return deleted;
	}

	public boolean hasActions() {
		if (actionsPerformed.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only for content equal to the content of an applied ContentDeleted that is still
	 * active.
	 */
	public boolean isExcluded(Content content) {
		synchronized (this.undoActionsOnly) {
			for (ContentDeleted contentDeleted : this.contentDeletedOnly) {
				if (contentDeleted.getIsActive() == false) continue;
				if (content.equals(contentDeleted.getContent())) {
					return true;
				}
			}
			return false;
		}
	}
	
	public int getActionsCount() {
		// modeAll counts redoable actions too; otherwise only the applied ones are counted.
		if (modeAll == true) {
			return actionsPerformed.size();
		}
		return undoActionsOnly.size();
	}

	public void setMode(boolean modeAll) {
		this.modeAll = modeAll;
	}

	public ActionPerformed getActionAt(int i) {
		if (modeAll == true) {
			return actionsPerformed.get(i);
		}
		return undoActionsOnly.get(i);
	}
	
	/**
	 * Content counts as new when it, or any ancestor element up to the root, has a ContentAdded
	 * among the applied actions.
	 */
	public boolean isNew(Content content) {
		if (content == null) {
			return false;
		}
		ContentAdded found = getContentAddedAction(content);
		if (found != null) {
			return true;
		}
		Element parent = content.getParentElement();
		while (parent != null) {
			found = getContentAddedAction(parent);
			if (found != null) {
				return true;
			}
			parent = parent.getParentElement();	
		}
		return false;
	}
	
	/**
	 * Returns the internal list itself rather than a copy.
	 */
	public ArrayList<ActionPerformed> getActionsPerformed() {
		if (modeAll == true) {
			return actionsPerformed;
		}
		return undoActionsOnly;
	}

	public ActionPerformed getCurrentAction() {
		if (undoPointer == -1) return null;
		return actionsPerformed.get(undoPointer);
	}

	public ContentAdded getContentAddedAction(Content content) {
		synchronized (this.undoActionsOnly) {
			for (ActionPerformed action : this.undoActionsOnly) {
				if (action instanceof ContentAdded) {
					ContentAdded localAction = (ContentAdded)action;
					if (content.equals(localAction.getContent())) {
						return localAction;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Only moves, additions, renames and value changes are collected; deletes and other content
	 * actions are left out.
	 */
	public ArrayList<ContentAction> getContentActionsToRepaint() {
		ArrayList<ContentAction> found = new ArrayList<>();
		synchronized (this.undoActionsOnly) {
			for (ActionPerformed action : this.undoActionsOnly) {
				if (	(action instanceof ContentMoved) ||
						(action instanceof ContentAdded) ||
						(action instanceof ContentNameModified) ||
						(action instanceof ContentValueModified)) {
					found.add((ContentAction)action);
				}
			}
		}
		return found;
	}

	public ArrayList<AttributeAction> getAttributeActionsToRepaint() {
		ArrayList<AttributeAction> found = new ArrayList<>();
		synchronized (this.undoActionsOnly) {
			for (ActionPerformed action : this.undoActionsOnly) {
				if (action instanceof AttributeAction) {
					found.add((AttributeAction)action);
				}
			}
		}
		return found;
	}
	
	public ArrayList<NamespaceAction> getNamespaceActionsToRepaint() {
		ArrayList<NamespaceAction> found = new ArrayList<>();
		synchronized (this.undoActionsOnly) {
			for (ActionPerformed action : this.undoActionsOnly) {
				if (action instanceof NamespaceAction) {
					found.add((NamespaceAction)action);
				}
			}
		}
		return found;
	}
	
	/**
	 * Matches each applied action through getContentOfAction, so attribute and namespace actions
	 * count for their element.
	 */
	public ArrayList<ActionPerformed> getActions(Content content) {
		ArrayList<ActionPerformed> found = new ArrayList<>();
		synchronized (this.undoActionsOnly) {
			for (ActionPerformed action : this.undoActionsOnly) {
				Content curr = getContentOfAction(action);
				if (curr == null) continue;
				if (curr.equals(content) == false) continue;
				found.add(action);
			}
		}
		return found;
	}
	
	public ArrayList<ContentDeleted> getDeleteActionsOnly() {
		ArrayList<ContentDeleted> found = new ArrayList<>();
		for (ActionPerformed action : this.undoActionsOnly) {
			if (action instanceof ContentDeleted) {
				found.add((ContentDeleted)action);
			}
		}
		return found;
	}
	
	/**
	 * Scans a reversed copy, so the most recently applied rename of this content wins.
	 */
	public ContentNameModified getLatestNameAction(Content content) {
		ArrayList<ActionPerformed> all = getReverseList();
		for (ActionPerformed curr : all) {
			if (curr instanceof ContentNameModified) {
				ContentNameModified action = (ContentNameModified)curr;
				if (action.getContent().equals(content)) {
					return action;
				}
			}
		}
		return null;
	}
	
	public ContentValueModified getLatestValueAction(Content content) {
		ArrayList<ActionPerformed> all = getReverseList();
		for (ActionPerformed curr : all) {
			if (curr instanceof ContentValueModified) {
				ContentValueModified action = (ContentValueModified)curr;
				if (action.getContent().equals(content)) {
					return action;
				}
			}
		}
		return null;
	}
	
	public ArrayList<AttributeAction> getAttributeActions(Content content) {
		ArrayList<AttributeAction> found = new ArrayList<>();
		synchronized (undoActionsOnly) {
			for (ActionPerformed action : undoActionsOnly) {
				if (action instanceof AttributeAction) {
					AttributeAction localAction = (AttributeAction)action;
					if (localAction.getElement().equals(content)) {
						found.add(localAction);
					}
				}
			}
		}
		return found;
	}
		
	// below are supporting functions
	
	public ArrayList<ActionPerformed> getUndoActionsOnly() {
		return this.undoActionsOnly;
	}
	
	/**
	 * Copies under the lock and then reverses outside it, so callers iterate without holding the
	 * lock.
	 */
	private ArrayList<ActionPerformed> getReverseList() {
		ArrayList<ActionPerformed> all = new ArrayList<>();
		synchronized (this.undoActionsOnly) {
			all.addAll(this.undoActionsOnly);
		}
		Collections.reverse(all);
		return all;
	}
	
	// latest delete action of exactly this content
	public ContentDeleted getDeleteActionReverse(Content content) {
		ArrayList<ActionPerformed> actions = new ArrayList<>();
		actions.addAll(undoActionsOnly);
		Collections.reverse(actions);
		for (ActionPerformed curr : actions) {
			if (curr instanceof ContentDeleted) {
				ContentDeleted action = (ContentDeleted)curr;
				if (action.getContent().equals(content)) {
					return action;
				}
			}
		}
		return null;
	}

	/**
	 * Copies the first undoPointer + 1 actions; with undoPointer 1 and four entries, indices 0 and
	 * 1 are copied, and with -1 the snapshots end up empty.
	 */
	private void updateUndoActionsOnly() {
		synchronized (this.undoActionsOnly) {
			this.undoActionsOnly.clear();
			this.contentDeletedOnly.clear();
			int counter = 0;
			for (ActionPerformed action : actionsPerformed) {
				if (counter == undoPointer + 1) {
					break;
				}
				this.undoActionsOnly.add(action);
				if (action instanceof ContentDeleted) {
					this.contentDeletedOnly.add((ContentDeleted)action);
				}
				counter++;
			}
		}
	}

	@SuppressWarnings("unused")
	private static void dumpContentDeletedList(ArrayList<ContentDeleted> found) {
		for (ContentDeleted curr : found) {
			System.out.println("deleted: " + curr);
		}
	}
	
	@SuppressWarnings("unused")
	private void dumpList() {
		int counter = 0;
		for (ActionPerformed action : actionsPerformed) {
			String text = "" + counter + " " + action.toString();
			// The arrow marks the entry at undoPointer.
			if (counter == undoPointer) {
				text = text + " <-- ";
				System.out.println(text);
			} else {
				System.out.println(text);
			}
			counter++;
		}
		System.out.println("");
	}

	private boolean handleSpecialCases(ActionPerformed action, ActionPerformed currentAction) {
		// Compares the add's getValue1 with the rename's getValue2: "id" followed by "idx" is
		// longer and starts with it, so the add takes the new name and no rename is recorded; "ab"
		// followed by "ba" is recorded normally.
		if (	(currentAction instanceof AttributeAdded) &&
				(action instanceof AttributeNameModified)) {
			AttributeNameModified nameModified = (AttributeNameModified)action;
			AttributeAdded attributeAdded = (AttributeAdded)currentAction;
			String oldValue = attributeAdded.getValue1();
			String newValue = nameModified.getValue2();
			if (newValue.length() > oldValue.length()) {
				if (newValue.startsWith(oldValue)) {
					attributeAdded.setName(nameModified.getValue2());
					return true;
				}
			}
		} else if (action instanceof ContentDeleted) {
			ContentDeleted deleted = (ContentDeleted)action;
			ContentDeleted oldAction = getDeleteActionReverse(deleted.getContent());
			if (oldAction != null) {
				if (oldAction.getIsActive() == true) {
					ContentUndeleted undeleted = new ContentUndeleted(deleted.getContent(), oldAction);
					this.actionsPerformed.add(undoPointer + 1, undeleted);
					this.performRedoNow = true;
					return true;
				}
			}
		}
		return false;
	}

	public static Content getContentOfAction(ActionPerformed action) {
		// Checked first, so a type change reports its new content.
		if (action instanceof ContentTypeChanged) {
			ContentTypeChanged contentAction = (ContentTypeChanged)action;
			return contentAction.getNewContent();
		}
		if (action instanceof ContentAction) {
			return ((ContentAction)action).getContent();
		}
		if (action instanceof AttributeAction) {
			AttributeAction attrAction = (AttributeAction)action;
			return attrAction.getElement();
		}
		if (action instanceof NamespaceAction) {
			NamespaceAction nsAction = (NamespaceAction)action;
			return nsAction.getElement();
		}
		return null;
	}
}
