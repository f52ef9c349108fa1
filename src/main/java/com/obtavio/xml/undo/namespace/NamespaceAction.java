/*
 * Holds the element a namespace change applies to and, through the two-argument constructor, the
 * namespace; with the one-argument constructor namespace stays null.
 */
package com.obtavio.xml.undo.namespace;

import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Base of the namespace declaration records.
 */
public abstract class NamespaceAction extends ActionPerformed
{
	protected Element element;
	protected Namespace namespace = null;

	public NamespaceAction(Element element)
	{
		this.element = element;
	}

	public NamespaceAction(Element element, Namespace namespace)
	{
		this.element = element;
		this.namespace = namespace;
	}

	public Element getElement()
	{
		return element;
	}
}
