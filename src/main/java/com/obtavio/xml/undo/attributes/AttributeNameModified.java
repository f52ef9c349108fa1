/*
 * Records a rename of an attribute whose value stays the same. The old prefixed name and the value
 * are copied at construction, and the new name is set afterwards through one of the setters or
 * setNewText. Undo finds the attribute by the new name and gives it back the old one, and redo
 * does the reverse. Either reports false when the name it looks for is absent.
 */
package com.obtavio.xml.undo.attributes;

import com.obtavio.consumer.Global;
import com.obtavio.xml.raw.AttributeUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Attribute;

public class AttributeNameModified extends AttributeAction {

	public String oldName;
	public String newName;
	public String value;

	public AttributeNameModified (final Attribute attribute) {
		super (attribute);
		this.oldName = AttributeUtils.getNameWithNamespace (attribute);
		this.value = attribute.getValue ();
	}

	/**
	 * Takes the prefixed name from the renamed attribute; the String overload stores the name as
	 * given.
	 */
	public void setNewName (final Attribute renamedAttribute) {
		this.newName = AttributeUtils.getNameWithNamespace (renamedAttribute);
	}

	public void setNewName (final String newName) {
		this.newName = newName;
	}
	
	@Override
    public String toString () {
		return this.getClass () + ": oldName=" + this.oldName + ", newName=" + this.newName + super.toString ();
	}

	@Override
	public boolean undo () {
		final Attribute attr = AttributeUtils.getAttribute (this.element, this.newName);
		if (attr == null) {
			return false;
		}
		AttributeUtils.setName (attr, this.oldName);
		return true;
	}

	@Override
	public boolean redo () {
		final Attribute attr = AttributeUtils.getAttribute (this.element, this.oldName);
		if (attr == null) {
			return false;
		}
		AttributeUtils.setName (attr, this.newName);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return this.newName + "=\"" + this.value + "\"";
	}

	@Override
	public String getOldValueLabel () {
		return this.oldName + "=\"" + this.value + "\"";
	}

	@Override
	public boolean add (final ActionPerformed other) {
		// Merges only another rename of the very same attribute object, compared by reference
		// rather than by equal names. The other's new name and position go to the inherited
		// updateValueIfNew, and the merge counts as done when that call returns false.
		if (! (other instanceof AttributeNameModified)) {
			return false;
		}
		final AttributeNameModified otherAttr = (AttributeNameModified) other;
		if (this.attribute != otherAttr.attribute) {
			return false;
		}
		return ! this.updateValueIfNew (otherAttr.newName, otherAttr.getPosition ());
	}

	@Override
	public void setNewText (final String newText) {
		this.newName = newText;
	}

	@Override
	public String getValue2 () {
		return this.newName;
	}

	@Override
	public String getValue1 () {
		return this.oldName;
	}

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("ATTRIBUTE_CHANGED");
	}

}
