package com.obtavio.xml.raw.content;

import com.obtavio.xml.misc.XmlUtilsCommon;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;

public class ContentUtils {

	public static String getChildValue(Element parent, String childName) {
		return XmlUtilsCommon.getChildValue(parent, childName);
	}

	public static String getNameWithNamespace(Content content) {
		return XmlUtilsCommon.getNameWithNamespace(content);
	}

	public static String getValueOrFirstChild(Content content) {
		return XmlUtilsCommon.getValueOrFirstChild(content);
	}

	/**
	 * true if the element holds structure (elements, comments, PIs); text alone does not count.
	 */
	public static boolean hasContent(Element element) {
		return !XmlUtilsCommon.hasTextOnly(element);
	}

	/** false for whitespace-only text, which is formatting only */
	public static boolean isRealContent(Content content) {
		if (content instanceof Text && !XmlUtilsCommon.isCDATA(content)) {
			return ((Text) content).getTextTrim().length() > 0;
		}
		return true;
	}

	public static void removeContent(Content content) {
		if (content != null) {
			content.detach();
		}
	}
}
