/*
 * Random-test edit that deletes its node through the shared undo manager, refusing detached or
 * root nodes.
 */
package com.obtavio.tests.xml.undo.items;

import org.jdom2.Content;

public class DeleteContentItem extends Item {

	public DeleteContentItem(Content content) {
		super(content);
	}

	@Override
	public boolean perform() {
		// A root element's parent is the document, so `getParentElement` is null for it as well as
		// for detached nodes.
		if (content.getParentElement() == null) return false;
		undoManager.deleteContent(content);
		dump(this, null, null);
		return true;
	}
}
