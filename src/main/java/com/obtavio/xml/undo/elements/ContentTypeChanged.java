/*
 * Records replacing a node with a freshly made node of another type at the same place in its
 * parent. The constructor needs a node that has a parent, and it stores that parent, the index and
 * the old type. Redo builds the replacement once and reuses it afterwards; it inserts the
 * replacement at the stored index and removes the old node. Undo inserts the old node there again
 * and removes the replacement.
 */
package com.obtavio.xml.undo.elements;

import com.obtavio.consumer.Global;
import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;
import com.obtavio.xml.raw.TypeUtils;
import com.obtavio.xml.raw.content.AddContentUtils;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Content;
import org.jdom2.Element;

public class ContentTypeChanged extends ContentAction {

	NODE_TYPE oldType = null;
	NODE_TYPE newType = null;

	int parentIndex = - 1;
	/**
	 * Created on the first redo and kept, so later redo and undo cycles swap the same two nodes.
	 */
	Content newContent = null;
	Element parent = null;

	public ContentTypeChanged (final Content content, final NODE_TYPE newType) {
		super (content);
		this.oldType = TypeUtils.getNodeType (content);
		this.parentIndex = content.getParentElement ().indexOf (content);
		this.parent = content.getParentElement ();
		this.newType = newType;
	}

	@Override
	public boolean redo () {
		// An element that still has children cannot be converted, and converting to the type the
		// node already has is refused too; both cases throw.
		if ((this.content instanceof Element) && ContentUtils.hasContent ((Element) this.content)) {
			throw new RuntimeException ("Cannot change type of element with content");
		}
		if (TypeUtils.getNodeType (this.content) == this.newType) {
			throw new RuntimeException ("Has already this type: " + this.newType);
		}

		String name = ContentUtils.getNameWithNamespace (this.content);
		// Names starting with '#' get the placeholder name "new", as do prefixed names when the
		// target is a processing instruction, whose target cannot carry a namespace prefix.
		if (name.startsWith ("#" ) ) {
			name = "new";
		}
		if ((name.contains (":")) && (this.newType == NODE_TYPE.PI)) {
			name = "new";
		}
		if (this.newContent == null) {
			try {
				this.newContent = AddContentUtils.createEmptyNodeNamespaceSafe (this.parent, this.newType, name,
						ContentUtils.getValueOrFirstChild (this.content));
			} catch (final MissingNamespaceException e) {
				// A missing namespace makes redo report false before anything in the tree has
				// changed.
				return false;
			}
		}
		Content behind = null;
		// The old node still sits at parentIndex, so inserting there puts the replacement just
		// before it. For example, at index 1 the old node shifts to 2 and is then removed.
		if (this.parentIndex < this.parent.getContentSize ()) {
			behind = this.parent.getContent (this.parentIndex);
		}
		if (behind == null) {
			XmlUtilsCommon.addContent (this.parent, this.newContent);
		} else {
			AddContentUtils.insertBefore (this.newContent, behind);
		}
		ContentUtils.removeContent (this.content);
		return true;
	}

	@Override
	public boolean undo () {
		Content behind = null;
		if (this.parentIndex < this.parent.getContentSize ()) {
			behind = this.parent.getContent (this.parentIndex);
		}
		if (behind == null) {
			XmlUtilsCommon.addContent (this.parent, this.content);
		} else {
			AddContentUtils.insertBefore (this.content, behind);
		}
		ContentUtils.removeContent (this.newContent);
		return true;
	}

	@Override
	public String toString () {
		return this.getClass () + ": content=" + this.content + ", newType=" + this.newType.toString () + super.toString ();
	}

	@Override
	public String getNewValueLabel () {
		return Global.appSpecific.getTextForNodeType (this.newType);
	}

	@Override
	public String getOldValueLabel () {
		return Global.appSpecific.getTextForNodeType (this.oldType);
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

	public Content getNewContent () {
		return this.newContent;
	}

	public Element getParent () {
		return this.parent;
	}

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("NODE_TYPE_CHANGED");
	}

}
