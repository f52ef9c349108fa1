package com.obtavio.misc;

import java.io.File;

/**
 * Stand-in for the maker's licence library, which cannot be had: where a licence would be stored,
 * and a placeholder for the licence check string, which is not known.
 */
public class LicenseConstants {

	public static final File licenseCodeFileAssistant = new File(System.getProperty("user.home"), ".xmlassistant/license.dat");

	public static final String LICENSE_CHECK_STRING_ASSISTANT = "KEY_PLACEHOLDER_LICENSE_CHECK_XML_ASSISTANT";
}
