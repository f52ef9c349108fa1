/*
 * Records the addition of an attribute to an element so it can be undone and redone, and supplies
 * the labels shown for it. The prefixed name and the value are copied from the attribute at
 * construction. Undo looks the attribute up on the element by that name and removes it. Redo sets
 * the stored attribute object back on the element.
 */
package com.obtavio.xml.undo.attributes;

import com.obtavio.consumer.Global;
import com.obtavio.xml.raw.AttributeUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Attribute;

public class AttributeAdded extends AttributeAction {

	private String name = null;
	private String value = null;

	public AttributeAdded (final Attribute attribute) {
		super (attribute);
		this.name = AttributeUtils.getNameWithNamespace (attribute);
		this.value = attribute.getValue ();
	}
	
	@Override
    public String toString () {
		return this.getClass () + ": name=" + this.name + ", value=" + this.value + super.toString ();
	}

	public void setName (final String name) {
		this.name = name;
	}

	@Override
	public boolean undo () {
		// Returns false when no attribute of that name is on the element any more, for example if
		// it was already removed.
		final Attribute found = AttributeUtils.getAttribute (this.element, this.name);
		if (found == null) {
			return false;
		}
		AttributeUtils.removeAttribute (found);
		return true;
	}

	@Override
	public boolean redo () {
		this.element.setAttribute (this.attribute);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return this.name + "=\"" + this.value + "\"";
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
		return this.value;
	}

	@Override
	public String getValue1 () {
		return this.name;
	}

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("ATTRIBUTE_ADDED");
	}

}
