/*
 * Treats space, tab, line feed and carriage return as whitespace for rule-based scanners.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

public class XMLWhitespaceDetector implements IWhitespaceDetector
{
	@Override
	public boolean isWhitespace(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}
}
