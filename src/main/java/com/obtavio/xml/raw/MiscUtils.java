/*
 * Forwards a node and a stop element to XmlUtilsCommon.getPathSteps and returns its path steps as
 * given.
 */
package com.obtavio.xml.raw;

import com.obtavio.misc.PathSteps;
import com.obtavio.xml.misc.XmlUtilsCommon;

import org.jdom2.Content;
import org.jdom2.Element;

public class MiscUtils {

	/** see XmlUtilsCommon.getPathSteps */
	public static PathSteps getPathSteps(Content content, Element stopAt) {
		return XmlUtilsCommon.getPathSteps(content, stopAt);
	}
}
