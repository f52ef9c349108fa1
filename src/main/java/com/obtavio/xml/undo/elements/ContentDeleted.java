/*
 * Records the removal of a node from its parent element so it can be undone and redone. The parent
 * and the node's index in it are captured at construction. A reference node or an
 * IContentDeletedOperator can be set later to steer where undo puts the node back. Undo clears the
 * active flag and reinserts the node, and redo sets the flag and removes the node again. While the
 * node is detached, getAffectedString builds its path from the remembered parent.
 */
package com.obtavio.xml.undo.elements;

import com.obtavio.consumer.Global;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.raw.MiscUtils;
import com.obtavio.xml.raw.content.AddContentUtils;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Content;
import org.jdom2.Element;

public class ContentDeleted extends ContentAction {

	Element parent = null;

	private int parentIndex = - 1;
	/**
	 * True while the deletion is in effect; undo sets it to false and redo sets it to true.
	 */
	boolean isActive = true;
	/**
	 * When set, undo puts the node directly after this node instead of at its old index.
	 */
	private Content refNode = null;
	private IContentDeletedOperator contentDeletedOperator = null;

	public ContentDeleted (final Content content) {
		super (content);
		if (content.getParentElement () != null) {
			this.parent = content.getParentElement ();
			if (content.getParentElement () != null) {
				this.parentIndex = content.getParentElement ().indexOf (content);
			}
		}
		this.contentName = ContentUtils.getNameWithNamespace (content);
	}

	public void setContentDeletedOperator (final IContentDeletedOperator contentDeletedOperator) {
		this.contentDeletedOperator = contentDeletedOperator;
	}

	public void setIsActive (final boolean isActive) {
		this.isActive = isActive;
	}

	public boolean getIsActive () {
		return this.isActive;
	}

	@Override
	public String toString () {
		return this.getClass () + ": contentName=" + this.contentName + ", refNode=" + this.refNode + ", "
				+ super.toString ();
	}

	@Override
	public boolean undo () {
		this.setIsActive (false);
		if (this.content.getParentElement () != null) {
			// already added somehow
			return true;
		}
		Content behind = null;
		if (this.refNode != null) {
			// Inserts right after the reference node: with the reference node at index 2, the node
			// goes before child 3, or is appended if there is none. If the reference node is no
			// longer in the parent, indexOf gives -1 and the node lands first.
			int index = this.parent.indexOf (this.refNode);
			index ++;
			if (index < this.parent.getContentSize ()) {
				behind = this.parent.getContent (index);
			}
			if (behind == null) {
				XmlUtilsCommon.addContent (this.parent, this.content);
			} else {
				AddContentUtils.insertBefore (this.content, behind);
			}
		} else {
			if (this.contentDeletedOperator != null) {
				// The operator alone decides the placement, and no fallback runs.
				this.contentDeletedOperator.insert (this);
				return true;
			} else {
				// Falls back to the index from construction and appends when the parent has shrunk
				// to that size or less; for example, index 2 with 2 children appends.
				if (this.parentIndex < this.parent.getContentSize ()) {
					behind = this.parent.getContent (this.parentIndex);
				}
				if (behind == null) {
					XmlUtilsCommon.addContent (this.parent, this.content);
				} else {
					AddContentUtils.insertBefore (this.content, behind);
				}
			}
		}
		return true;
	}

	@Override
	public boolean redo () {
		this.setIsActive (true);
		ContentUtils.removeContent (this.content);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return "-";
	}

	@Override
	public String getOldValueLabel () {
		return "-";
	}

	@Override
	public boolean add (final ActionPerformed other) {
		return false;
	}

	@Override
	public String getValue2 () {
		throw new RuntimeException ("not supported");
	}

	@Override
	public String getValue1 () {
		throw new RuntimeException ("not supported");
	}

	public Element getParent () {
		return this.parent;
	}

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("ELEMENT_DELETED");
	}

	public Content getRefNode () {
		return this.refNode;
	}

	public void setRefNode (final Content refNode) {
		this.refNode = refNode;
	}

	@Override
	public String getAffectedString () {
		if (this.content.getParentElement () == null) {
			return MiscUtils.getPathSteps (this.parent, null).getPathStringWithIndicesFull () + "/"
					+ MiscUtils.getPathSteps (this.content, null).getPathStringWithoutIndicesFull ();
		}
		return super.getAffectedString ();
	}
}
