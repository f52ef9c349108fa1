/*
 * Records the removal of an attribute so it can be undone and redone. The constructor copies the
 * prefixed name, the value and the attribute's position among the element's attributes. Undo
 * recreates the attribute from its name and value and puts it back at that position. Redo finds
 * the attribute by name and removes it, reporting false when it is absent.
 */
package com.obtavio.xml.undo.attributes;

import com.obtavio.consumer.Global;
import com.obtavio.xml.raw.AttributeUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Attribute;

import xml.LogHandler;

public class AttributeDeleted extends AttributeAction {

	private String name = null;
	private String value = null;
	/**
	 * Position in the element's attribute list at construction, used by undo to restore the
	 * original attribute order.
	 */
	private int index = - 1;

	public AttributeDeleted (final Attribute attribute) {
		super (attribute);
		this.name = AttributeUtils.getNameWithNamespace (attribute);
		this.value = attribute.getValue ();
		this.index = this.element.getAttributes ().indexOf (attribute);
	}
	
	@Override
    public String toString () {
		return this.getClass () + ": name=" + this.name + ", value=" + this.value + super.toString ();
	}

	@Override
	public boolean undo () {
		Attribute newAttribute = null;
		try {
			newAttribute = AttributeUtils.setAttribute (this.element, this.name, this.value);
		} catch (final Exception e) {
			LogHandler.error (e);
		}
		if (newAttribute != null) {
			// back to its old place among the attributes
			newAttribute.detach ();
			// The index is clamped to the current size, so an element that lost attributes
			// meanwhile still accepts the insert: index 3 with 2 attributes inserts at 2, the end.
			// Detaching first is needed because JDOM refuses to add an attribute that already has
			// a parent.
			this.element.getAttributes ().add (Math.min (this.index, this.element.getAttributes ().size ()), newAttribute);
			return true;
		}
		return false;
	}

	@Override
	public boolean redo () {
		final Attribute attrib = AttributeUtils.getAttribute (this.element, this.name);
		if (attrib == null) {
			return false;
		}
		AttributeUtils.removeAttribute (attrib);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return "-";
	}

	@Override
	public String getOldValueLabel () {
		return this.name + "=" + this.value;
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
		return Global.appSpecific.getLangString ("ATTRIBUTE_DELETED");
	}
}
