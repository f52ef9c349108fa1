package com.obtavio.tests.xml.undo.items;

import com.obtavio.xml.undo.UndoManager;

import java.util.List;
import java.util.Random;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;

/**
 * A random edit on one node, performed through the shared undoManager.
 */
public abstract class Item {

	public static UndoManager undoManager = null;
	/** prints each performed item */
	public static boolean debug = false;
	protected static Random rnd = new Random();

	protected Content content;

	public Item(Content content) {
		this.content = content;
	}

	/**
	 * Returns false when the edit does not apply to the node.
	 */
	public abstract boolean perform();

	public static Item getRandomItem(Content content, boolean allowTypeChange) {
		switch (rnd.nextInt(allowTypeChange ? 4 : 3)) {
		case 0:
			return new AddNamespaceItem(content);
		case 1:
			return new RenameAttributeItem(content);
		case 2:
			return new DeleteContentItem(content);
		default:
			return new SetContentTypeItem(content);
		}
	}

	protected Element getElement() {
		if (content instanceof Element) {
			return (Element)content;
		}
		return null;
	}

	/**
	 * A random attribute of the element, or null.
	 */
	protected Attribute getAttribute() {
		Element e = getElement();
		if (e == null) return null;
		List<Attribute> attributes = e.getAttributes();
		if (attributes.isEmpty()) return null;
		return attributes.get(rnd.nextInt(attributes.size()));
	}

	/**
	 * Lower-case letters only, so it can serve as a name or a namespace prefix.
	 */
	protected String getRandomString(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append((char)('a' + rnd.nextInt(26)));
		}
		return sb.toString();
	}

	protected void dump(Item item, String value1, String value2) {
		if (debug) {
			System.out.println(item.getClass().getSimpleName() + ": " + content + " " + value1 + " " + value2);
		}
	}
}
