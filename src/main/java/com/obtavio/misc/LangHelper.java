package com.obtavio.misc;

import com.obtavio.appspecific.AppSpecific;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Localized strings. Language file format: java.util.Properties read as UTF-8, one KEY=text per
 * line; placeholders are {0} and {1}, replaced literally (no MessageFormat quoting).
 * A missing key gives the key itself, followed by the arguments.
 */
public class LangHelper {

	private static Properties strings = new Properties();

	public static void loadProperties(File file) {
		Properties loaded = new Properties();
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
			try {
				loaded.load(reader);
			} finally {
				reader.close();
			}
			strings = loaded;
		} catch (IOException e) {
			System.err.println("Language file not readable: " + file + " (" + e.getMessage() + ")");
		}
	}

	public static String get(String key) {
		return fill(key, new String[0]);
	}

	public static String get(String key, String text1) {
		return fill(key, new String[] { text1 });
	}

	public static String get(String key, String text1, String text2) {
		return fill(key, new String[] { text1, text2 });
	}

	public static String get(String key, int value1) {
		return fill(key, new String[] { String.valueOf(value1) });
	}

	public static String get(String key, int value1, int value2) {
		return fill(key, new String[] { String.valueOf(value1), String.valueOf(value2) });
	}

	private static String fill(String key, String[] args) {
		String text = strings.getProperty(key);
		if (text == null) {
			StringBuilder sb = new StringBuilder(String.valueOf(key));
			for (String arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	/**
	 * The language configuration (e.g. rightToLeft=true) from the first existing file of
	 * AppSpecific.getLanguageConfigurationFiles(); null if there is none.
	 */
	public static Properties readLanguageConfiguration() throws FileNotFoundException, IOException {
		List<File> files = AppSpecific.getLanguageConfigurationFiles();
		for (File file : files) {
			if (file.isFile()) {
				Properties config = new Properties();
				InputStream in = new FileInputStream(file);
				try {
					config.load(in);
				} finally {
					in.close();
				}
				return config;
			}
		}
		return null;
	}

	/**
	 * Loads the strings of the default locale's language (de, else en) directly from the XML
	 * source application/lang.xml (format see generatePropertiesFileFromXml). false if it is
	 * missing.
	 */
	@Deprecated
	public static boolean readXmlLanguageFiles() throws IOException {
		File xmlFile = new File("application/lang.xml");
		if (!xmlFile.isFile()) {
			return false;
		}
		String language = "de".equals(Locale.getDefault().getLanguage()) ? "de" : "en";
		Properties loaded = new Properties();
		try {
			readXml(xmlFile, language, loaded);
		} catch (Exception e) {
			throw new IOException(e);
		}
		strings = loaded;
		return true;
	}

	/**
	 * Builds the two language files from XML sources of the form
	 * {@code <strings><string key="KEY"><de>..</de><en>..</en></string>...</strings>}; the second
	 * source (shared strings) may be missing.
	 */
	public static void generatePropertiesFileFromXml(File xmlFile, File xmlFile2, File destination,
			File destinationEn) throws Exception {
		writeProperties(xmlFile, xmlFile2, "de", destination);
		writeProperties(xmlFile, xmlFile2, "en", destinationEn);
	}

	private static void writeProperties(File xmlFile, File xmlFile2, String language, File destination)
			throws Exception {
		Properties properties = new Properties();
		if (xmlFile2 != null && xmlFile2.isFile()) {
			readXml(xmlFile2, language, properties);
		}
		readXml(xmlFile, language, properties);
		Writer writer = new OutputStreamWriter(new FileOutputStream(destination), StandardCharsets.UTF_8);
		try {
			properties.store(writer, null);
		} finally {
			writer.close();
		}
	}

	private static void readXml(File xmlFile, String language, Properties target) throws Exception {
		Document document = new SAXBuilder().build(xmlFile);
		for (Element string : document.getRootElement().getChildren("string")) {
			String key = string.getAttributeValue("key");
			String text = string.getChildText(language);
			if (key != null && text != null) {
				target.setProperty(key, text);
			}
		}
	}
}
