/*
 * Test step that adds a namespace with a random 4-character prefix and 20-character URI to the
 * item's element through the undo manager. It returns false without changes when there is no
 * element, when the prefix starts with "xml", which XML namespaces reserves, or when the prefix is
 * already an additional namespace on the element.
 */
package com.obtavio.tests.xml.undo.items;

import java.util.List;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class AddNamespaceItem extends Item {

	public AddNamespaceItem(Content content) {
		super(content);
	}

	@Override
	public boolean perform() {
		Element e = getElement();
		if (e == null) return false;
		String prefix = getRandomString(4);
		String uri = getRandomString(20);
		if (prefix.startsWith("xml") == true) {
			return false;
		}
		// need to make sure the prefix is not already declared on the element
		List<Namespace> namespaces = e.getAdditionalNamespaces();
		for (Namespace nsCurr : namespaces) {
			if (prefix.equals(nsCurr.getPrefix()) == true) {
				return false;
			}
		}
		undoManager.addNamespace(e, prefix, uri);
		dump(this, prefix, uri);
		return true;
	}
}
