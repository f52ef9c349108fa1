package com.obtavio.xml.ext;

import com.obtavio.xml.Xml;

/**
 * Operator part of an Xml model; the edit logic itself lives in the undo manager.
 */
public class TypeOperator {
	public TypeOperator(Xml xml) {
	}
}
