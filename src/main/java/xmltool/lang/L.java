/*
 * Static front for localized strings. Lookups, formatting with one or two arguments and
 * property-file loading are all delegated to LangHelper. It also caches a right-to-left flag read
 * from the language configuration. Its main method converts the XML language sources into two .dat
 * property files.
 */
package xmltool.lang;

import com.obtavio.misc.LangHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class L {
	/**
	 * Tri-state cache: null means not yet read, or that reading failed; isRightToLeft retries the
	 * read while it stays null.
	 */
	private static Boolean rightToLeft = null;
	private static String BASE_DIRECTORY_STRING = "O:/xml_assistant/assistant";
	private static String LANG_ASSISTANT = BASE_DIRECTORY_STRING
			+ "/src/xmltool/lang/lang.xml";
	private static String LANG_COMMON = BASE_DIRECTORY_STRING
			+ "/../../xml_common/lang_common/both.xml";

	public static void main(String[] args) throws Exception {
		generatePropertiesFileFromXml(new File(LANG_ASSISTANT), new File(
				LANG_COMMON), new File("application/de_assistant.dat"),
				new File("application/en_assistant.dat"));
	}

	private static void generatePropertiesFileFromXml(File xmlFile,
			File xmlFile2, File destination, File destinationEn)
			throws Exception {
		LangHelper.generatePropertiesFileFromXml(xmlFile, xmlFile2,
				destination, destinationEn);
	}

	@Deprecated
	public static boolean readXmlLanguageFiles() throws IOException {
		return LangHelper.readXmlLanguageFiles();
	}

	public static boolean isRightToLeft() {
		// A missing or unreadable configuration leaves the cache null, so false is returned and
		// the next call reads again.
		if (rightToLeft == null) {
			Properties config = null;
			try {
				config = LangHelper.readLanguageConfiguration();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (config != null) {
				String propertyStr = config.getProperty("rightToLeft");
				try {
					// parseBoolean yields true only for "true" in any case. A missing property
					// gives false, and that result is then cached.
					rightToLeft = Boolean.parseBoolean(propertyStr);
				} catch (Exception e) {
				}
			}
		}
		if (rightToLeft == null) {
			return false;
		}
		return rightToLeft;
	}

	/**
	 * Returns the style unchanged; no right-to-left bit is added here.
	 */
	public static int applyLangSettings(int style) {
		return style;
	}

	public static void readFromFile(File file) {
		LangHelper.loadProperties(file);
	}

	public static String get(String key) {
		return LangHelper.get(key);
	}

	/**
	 * Appends an ellipsis to the looked-up text; for example, a text Open becomes Open....
	 */
	public static String dots(String key) {
		return get(key) + "...";
	}

	public static String get(String key, String text1) {
		return LangHelper.get(key, text1);
	}

	public static String get(String key, String text1, String text2) {
		return LangHelper.get(key, text1, text2);
	}

	public static String get(String key, int value1) {
		return LangHelper.get(key, value1);
	}

	public static String get(String key, int value1, int value2) {
		return LangHelper.get(key, value1, value2);
	}
}
