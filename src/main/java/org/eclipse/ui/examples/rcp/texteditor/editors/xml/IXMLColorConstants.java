package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import org.eclipse.swt.graphics.RGB;

/** Colours of the XML source editor. */
public interface IXMLColorConstants
{
	RGB TAG = new RGB(0, 0, 128);
	RGB STRING = new RGB(0, 128, 0);
	RGB XML_COMMENT = new RGB(128, 0, 0);
}
