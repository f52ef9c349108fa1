/*
 * Random-test edit that changes a node to one of five node types, drawn at random, through the
 * shared undo manager. It returns false without editing when the node has no parent element, when
 * an element holds anything but plain text, when the drawn type equals the current one, or when
 * the node's value would break the target type's syntax.
 */
package com.obtavio.tests.xml.undo.items;

import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;
import com.obtavio.xml.raw.TypeUtils;
import com.obtavio.xml.raw.content.ContentUtils;

import org.jdom2.CDATA;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;

public class SetContentTypeItem extends Item {

	private static final NODE_TYPE[] TYPES = { NODE_TYPE.ELEMENT, NODE_TYPE.TEXT, NODE_TYPE.COMMENT,
			NODE_TYPE.CDATA, NODE_TYPE.PI };

	public SetContentTypeItem(Content content) {
		super(content);
	}

	@Override
	public boolean perform() {
		if (content.getParentElement() == null) return false;
		// only elements that hold plain text can change their type
		if (content instanceof Element) {
			for (Content child : ((Element)content).getContent()) {
				// `CDATA` extends `Text` in JDOM, so it needs its own test. An element with no
				// content at all passes the loop.
				if (!(child instanceof Text) || child instanceof CDATA) return false;
			}
		}
		NODE_TYPE type = TYPES[rnd.nextInt(TYPES.length)];
		// A draw of the node's own type is refused, so about one draw in five fails for any node.
		if (type == TypeUtils.getNodeType(content)) return false;
		// values the new node type cannot hold
		String value = ContentUtils.getValueOrFirstChild(content);
		// XML forbids "--" inside a comment and a comment ending in "-".
		if (type == NODE_TYPE.COMMENT && (value.contains("--") || value.endsWith("-"))) return false;
		if (type == NODE_TYPE.CDATA && value.contains("]]>")) return false;
		// Processing-instruction data ends at the first "?>", so it cannot contain one.
		if (type == NODE_TYPE.PI && value.contains("?>")) return false;
		undoManager.setNodeType(content, type, "new");
		dump(this, type.toString(), null);
		return true;
	}
}
