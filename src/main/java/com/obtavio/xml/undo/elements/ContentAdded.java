/*
 * Lets the history detach an added node on undo and attach it again on redo, labelled by the
 * node's name. It never merges with other records, and its value accessors throw.
 */
package com.obtavio.xml.undo.elements;

import com.obtavio.consumer.Global;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Content;
import org.jdom2.Element;

/**
 * Undo record for added content. It must be built after the content was attached, because the
 * parent and index are captured then. Redo puts the same instance back at that index.
 */
public class ContentAdded extends ContentAction {

	private Element parent = null;
	private int parentIndex = - 1;

	public ContentAdded (final Content content) {
		super (content);
		this.parent = content.getParentElement ();
		this.parentIndex = this.parent.indexOf (content);
		this.contentName = ContentUtils.getNameWithNamespace (content);
	}

	@Override
	public String toString () {
		return this.getClass () + ": contentName=" + this.contentName + ", index=" + this.parentIndex + super.toString ();
	}

	@Override
	public boolean undo () {
		// Detaching a node that has no parent leaves it as it is, so undo reports success either
		// way.
		ContentUtils.removeContent (this.content);
		return true;
	}

	@Override
	public boolean redo () {
		// Returns false rather than adding a node that still has a parent, for example after a
		// second redo.
		if (this.content.getParent () != null) {
			return false;
		}
		// Clamps the saved index to the current size. With index 4 captured and the parent now
		// holding 2 nodes, the node goes in at 2, the end.
		this.parent.addContent (Math.min (this.parentIndex, this.parent.getContentSize ()), this.content);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return this.contentName;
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

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("ELEMENT_ADDED");
	}
}
