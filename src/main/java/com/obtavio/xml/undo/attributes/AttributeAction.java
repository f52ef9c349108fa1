package com.obtavio.xml.undo.attributes;

import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Base of the attribute records. The attribute must be attached when the record is built, because
 * its element is captured then.
 */
public abstract class AttributeAction extends ActionPerformed {

	protected Attribute attribute;
	protected Element element;

	public AttributeAction(Attribute attribute) {
		this.attribute = attribute;
		this.element = attribute.getParent();
	}

	public Element getElement() {
		return element;
	}
}
