/*
 * Adds its own history entry that reverses an earlier deletion without repeating that logic. Both
 * directions delegate to the kept ContentDeleted record, which also supplies the label name.
 */
package com.obtavio.xml.undo.elements;

import com.obtavio.consumer.Global;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Content;

/**
 * Undo record for deleting content that is already deleted: it takes back the earlier deletion.
 * Redo undoes that ContentDeleted, undo redoes it.
 */
public class ContentUndeleted extends ContentAction {

	private ContentDeleted deleted = null;

	public ContentUndeleted (final Content content, final ContentDeleted deleted) {
		super (content);
		this.deleted = deleted;
		// The name is read from the deletion record, not from the node, so both entries show the
		// same label.
		this.contentName = deleted.contentName;
	}

	@Override
	public String toString () {
		return this.getClass () + ": contentName=" + this.contentName + ", " + super.toString ();
	}

	@Override
	public boolean undo () {
		// The result is whatever the deletion record reports, so a failure there reaches the
		// history unchanged.
		return this.deleted.redo ();
	}

	@Override
	public boolean redo () {
		return this.deleted.undo ();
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
		return Global.appSpecific.getLangString ("ELEMENT_UNDELETED");
	}
}
