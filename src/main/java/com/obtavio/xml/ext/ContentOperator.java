package com.obtavio.xml.ext;

import com.obtavio.xml.Xml;

/**
 * Operator part of an Xml model; the edit logic itself lives in the undo manager.
 */
public class ContentOperator {
	protected Xml xml;

	public ContentOperator(Xml xml) {
		this.xml = xml;
	}
}
