package com.obtavio.misc;

import com.obtavio.xml.misc.XmlUtilsCommon;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * PathSteps read from a slash path such as "root/list/entry" (step 0 is the root element); each
 * step takes the first element of that name.
 */
public class PathStepsXml extends PathSteps {

	public PathStepsXml(String slashPath) {
		for (String name : slashPath.split("/")) {
			if (name.trim().length() > 0) {
				addStep(name.trim(), 0);
			}
		}
	}

	public String getLastStepName() {
		if (size() == 0) {
			return null;
		}
		return get(size() - 1).getFirst();
	}

	/**
	 * The element at this path, the root for an empty path, null if a step is missing.
	 */
	public Element getElementForDocument(Document document) {
		Element current = document.getRootElement();
		if (size() == 0) {
			return current;
		}
		if (!current.getQualifiedName().equals(get(0).getFirst())) {
			return null;
		}
		for (int i = 1; i < size() && current != null; i++) {
			current = XmlUtilsCommon.getChild(current, get(i).getFirst());
		}
		return current;
	}
}
