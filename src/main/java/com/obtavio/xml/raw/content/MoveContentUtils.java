package com.obtavio.xml.raw.content;

import org.jdom2.Content;
import org.jdom2.Element;

public class MoveContentUtils {

	/** moves content directly after (down) or before (up) other, a node of the same parent */
	public static void moveContent(Content content, Content other, boolean down) {
		Element parent = other.getParentElement();
		content.detach();
		int index = parent.indexOf(other);
		parent.addContent(down ? index + 1 : index, content);
	}
}
