package com.obtavio.xml.undo.elements;

import com.obtavio.xml.raw.MiscUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Content;

/**
 * Base of the records that act on one node (element, text, comment, CDATA or PI).
 */
public abstract class ContentAction extends ActionPerformed {

	protected Content content;
	protected String contentName = null;

	public ContentAction(Content content) {
		this.content = content;
	}

	public Content getContent() {
		return content;
	}

	/**
	 * Path of the node, with indices.
	 */
	public String getAffectedString() {
		return MiscUtils.getPathSteps(content, null).getPathStringWithIndicesFull();
	}
}
