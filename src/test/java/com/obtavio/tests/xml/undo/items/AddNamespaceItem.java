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
		String value = getRandomString(4);
		String name = getRandomString(20);
		// Prefixes beginning with "xml" are reserved in XML namespaces, so such a draw is dropped
		// rather than retried.
		if (value.startsWith("xml") == true) {
			return false;
		}
		// need to make sure the prefix is not already declared on the element
		List<Namespace> namespaces = e.getAdditionalNamespaces();
		for (Namespace nsCurr : namespaces) {
			if (value.equals(nsCurr.getPrefix()) == true) {
				return false;
			}
		}
		undoManager.addNamespace(e, value, name);
		dump(this, value, name);
		return true;
	}
}
