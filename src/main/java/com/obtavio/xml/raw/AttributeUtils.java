package com.obtavio.xml.raw;

import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.misc.XmlUtilsCommon;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class AttributeUtils {

	public static String getNameWithNamespace(Attribute attribute) {
		return XmlUtilsCommon.getNameWithNamespace(attribute);
	}

	public static Attribute getAttribute(Element element, String qualifiedName) {
		return XmlUtilsCommon.getAttribute(element, qualifiedName);
	}

	public static Attribute setAttribute(Element element, String qualifiedName, String value)
			throws MissingNamespaceException {
		return XmlUtilsCommon.setAttribute(element, qualifiedName, value);
	}

	public static void removeAttribute(Attribute attribute) {
		attribute.detach();
	}

	/**
	 * Renames the attribute in place (same instance); the prefix is resolved in the scope of its
	 * element. An undeclared prefix leaves the attribute unchanged and gives false.
	 */
	public static boolean setName(Attribute attribute, String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		Namespace namespace = Namespace.NO_NAMESPACE;
		if (colon >= 0) {
			Element parent = attribute.getParent();
			namespace = parent == null ? null : parent.getNamespace(qualifiedName.substring(0, colon));
			if (namespace == null) {
				return false;
			}
		}
		attribute.setName(qualifiedName.substring(colon + 1));
		attribute.setNamespace(namespace);
		return true;
	}

	public static void setValue(Attribute attribute, String value) {
		attribute.setValue(value);
	}

	/** the value of the attribute without namespace; null if it or the element is missing */
	public static String getAttributeValueSafeNoNamespace(Element element, String name) {
		return element == null ? null : element.getAttributeValue(name);
	}
}
