package com.obtavio.xml.raw;

import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;

import org.jdom2.CDATA;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;

public class TypeUtils {

	/**
	 * The kind of a node; null for kinds outside NODE_TYPE (entity references, doctype) and null.
	 */
	public static NODE_TYPE getNodeType(Content content) {
		if (content instanceof Element) {
			return NODE_TYPE.ELEMENT;
		}
		// CDATA extends Text, so it is tested first
		if (content instanceof CDATA) {
			return NODE_TYPE.CDATA;
		}
		if (content instanceof Text) {
			return NODE_TYPE.TEXT;
		}
		if (content instanceof Comment) {
			return NODE_TYPE.COMMENT;
		}
		if (content instanceof ProcessingInstruction) {
			return NODE_TYPE.PI;
		}
		return null;
	}
}
