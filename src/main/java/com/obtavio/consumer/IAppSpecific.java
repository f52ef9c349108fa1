package com.obtavio.consumer;

import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;

import org.jdom2.output.Format;

/**
 * What the XML library needs from the application: encodings, output format, type names and
 * localized strings.
 */
public interface IAppSpecific {

	String getDefaultEncoding();

	String getNodeTypeString(NODE_TYPE type);

	NODE_TYPE getNodeTypeFromString(String string);

	String getTextForNodeType(NODE_TYPE type);

	Format getPrettyFormat(String encoding);

	String getLineSeparator();

	void errorWithMessageBox(Throwable e);

	String getLangString(String key);

	String getLangString(String key, String text);
}
