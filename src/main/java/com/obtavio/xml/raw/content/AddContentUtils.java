package com.obtavio.xml.raw.content;

import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;

import org.jdom2.Content;
import org.jdom2.Element;

public class AddContentUtils {

	/** inserts newContent into before's parent, directly before it */
	public static void insertBefore(Content newContent, Content before) {
		Element parent = before.getParentElement();
		parent.addContent(parent.indexOf(before), newContent);
	}

	/**
	 * A new, not attached node of the type; an element gets the name resolved in the parent's
	 * scope and the value as text, a PI the name as target.
	 */
	public static Content createEmptyNodeNamespaceSafe(Element parent, NODE_TYPE type, String name, String value)
			throws MissingNamespaceException {
		if (type == NODE_TYPE.ELEMENT) {
			return XmlUtilsCommon.createElement(parent, name, value == null ? "" : value);
		}
		return XmlUtilsCommon.createEmptyNodeNoNamespace(type, name, value);
	}
}
