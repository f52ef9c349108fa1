/*
 * Test step that renames one attribute of the item's element through the undo manager. It first
 * tries the old name plus "2" and, while that name is taken on the element, draws random
 * 5-character names instead; it returns false when there is no element or attribute.
 */
package com.obtavio.tests.xml.undo.items;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;

public class RenameAttributeItem extends Item {

	public RenameAttributeItem(Content content) {
		super(content);
	}

	@Override
	public boolean perform() {
		Element e = getElement();
		if (e == null) return false;
		Attribute a = getAttribute();
		if (a == null) return false;
		String name = a.getName() + "2";
		Attribute test = e.getAttribute(name);
		while (test != null) {
			name = getRandomString(5);
			test = e.getAttribute(name);
		}
		undoManager.setAttributeNameAndNamespace(a, name);
		dump(this, name, null);
		return true;
	}
}
