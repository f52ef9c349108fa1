/*
 * Gets an element's child elements by delegating to XmlUtilsCommon.getChildren and returning its
 * list.
 */
package com.obtavio.xml.raw.content;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.List;

import org.jdom2.Element;

public class QueryContentUtils {

	public static List<Element> getChildren(Element element) {
		return XmlUtilsCommon.getChildren(element);
	}
}
