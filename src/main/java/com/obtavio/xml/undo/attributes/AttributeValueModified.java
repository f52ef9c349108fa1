/*
 * Records a change of an attribute's value while its name stays the same. The prefixed name and
 * the old value are read at construction, and the new value is supplied later by setNewValue or
 * setNewText, so it must be set before redo. Undo and redo look the attribute up by name on the
 * element and write the old or the new value. Both report false if no attribute of that name
 * exists.
 */
package com.obtavio.xml.undo.attributes;

import com.obtavio.consumer.Global;
import com.obtavio.xml.raw.AttributeUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Attribute;

public class AttributeValueModified extends AttributeAction {

	public String name;
	public String oldValue;
	public String newValue;

	public AttributeValueModified (final Attribute attribute) {
		super (attribute);
		this.name = AttributeUtils.getNameWithNamespace (attribute);
		this.oldValue = attribute.getValue ();
	}

	public void setNewValue (final Attribute changedAttribute) {
		this.newValue = changedAttribute.getValue ();
	}

	@Override
	public String toString () {
		return this.getClass () + ": name=" + this.name + ", oldValue=" + this.oldValue + ", newValue="
				+ this.newValue + super.toString ();
	}

	@Override
	public boolean undo () {
		final Attribute attr = AttributeUtils.getAttribute (this.element, this.name);
		if (attr == null) {
			return false;
		}
		AttributeUtils.setValue (attr, this.oldValue);
		return true;
	}

	@Override
	public boolean redo () {
		final Attribute attr = AttributeUtils.getAttribute (this.element, this.name);
		if (attr == null) {
			return false;
		}
		AttributeUtils.setValue (attr, this.newValue);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return this.name + "=\"" + this.newValue + "\"";
	}

	@Override
	public String getOldValueLabel () {
		return this.name + "=\"" + this.oldValue + "\"";
	}

	@Override
	public boolean add (final ActionPerformed other) {
		// Consecutive edits of the identical attribute object can be folded together. Only another
		// AttributeValueModified holding the same attribute reference qualifies, and it hands its
		// new value and position to updateValueIfNew, whose result is negated.
		if (! (other instanceof AttributeValueModified)) {
			return false;
		}
		final AttributeValueModified otherAttr = (AttributeValueModified) other;
		if (this.attribute != otherAttr.attribute) {
			return false;
		}
		return ! this.updateValueIfNew (otherAttr.newValue, otherAttr.getPosition ());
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
		return Global.appSpecific.getLangString ("ATTRIBUTE_CHANGED");
	}

}
