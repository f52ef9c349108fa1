package com.obtavio.xml.raw;

public class FileUtils {

	/**
	 * Name of the helper root that wraps several copied or pasted nodes.
	 */
	public static final String HELPER_ELEMENT = "xmlassistant_helper";
}
