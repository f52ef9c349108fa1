/*
 * The constructor captures the node's value, and for an element a copy of its child list, before
 * any change. The caller stores the new text with setNewText, and redo then writes it. getValue
 * and setValue choose the accessor by node kind. add folds one-character edits of the same node
 * into an existing record.
 */
package com.obtavio.xml.undo.elements;

import com.obtavio.consumer.Global;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.undo.ActionPerformed;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;

/**
 * Undo record for the value of an element (its text), a text, CDATA or comment node, or the data
 * of a processing instruction. For an element the replaced children are kept, so undo puts back
 * exactly those nodes.
 */
public class ContentValueModified extends ContentAction {

	private String oldValue = null;
	private String newValue = null;
	private List<Content> oldChildren = null;

	public ContentValueModified (final Content content) {
		super (content);
		this.contentName = ContentUtils.getNameWithNamespace (content);
		this.oldValue = getValue (content);
		if (content instanceof Element) {
			// The list is copied because setText empties the live content list. The copy keeps the
			// original nodes, by then detached, for undo.
			this.oldChildren = new ArrayList<Content> (((Element) content).getContent ());
		}
	}

	private static String getValue (final Content content) {
		if (content instanceof Element) {
			// getText joins only direct text and CDATA children. For <a>x<b/>y</a> the old value
			// is "xy", while undo still brings back <b/> through oldChildren.
			return ((Element) content).getText ();
		}
		if (content instanceof ProcessingInstruction) {
			return ((ProcessingInstruction) content).getData ();
		}
		return content.getValue ();
	}

	private void setValue (final String value) {
		// Element.setText drops every child and leaves one text node. CDATA is a Text, so it takes
		// the Text branch, and other kinds are left untouched.
		if (this.content instanceof Element) {
			((Element) this.content).setText (value);
		} else if (this.content instanceof Text) {
			((Text) this.content).setText (value);
		} else if (this.content instanceof Comment) {
			((Comment) this.content).setText (value);
		} else if (this.content instanceof ProcessingInstruction) {
			((ProcessingInstruction) this.content).setData (value);
		}
	}

	@Override
	public String toString () {
		return this.getClass () + ": oldValue=" + this.oldValue + ", newValue=" + this.newValue + super.toString ();
	}

	@Override
	public boolean undo () {
		if (this.oldChildren != null) {
			((Element) this.content).setContent (this.oldChildren);
		} else {
			this.setValue (this.oldValue);
		}
		return true;
	}

	@Override
	public boolean redo () {
		this.setValue (this.newValue);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return this.newValue;
	}

	@Override
	public String getOldValueLabel () {
		return this.oldValue;
	}

	@Override
	public boolean add (final ActionPerformed other) {
		// Typing into the same node merges into one record.
		if (! (other instanceof ContentValueModified) || ((ContentValueModified) other).content != this.content) {
			return false;
		}
		final ContentValueModified otherValue = (ContentValueModified) other;
		// A continued edit overwrites this record's newValue and counts as merged, so the result
		// is the negation of updateValueIfNew.
		return ! this.updateValueIfNew (otherValue.newValue, otherValue.getPosition ());
	}

	@Override
	public void setNewText (final String newText) {
		this.newValue = newText;
	}

	@Override
	public String getValue2 () {
		return this.newValue;
	}

	@Override
	public String getValue1 () {
		return this.oldValue;
	}

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("ELEMENT_VALUE_CHANGED");
	}
}
