/*
 * Holds one global flag for whether German is the active language; it starts false.
 */
package xmltool.lang;

public class LangAssistant {
	public static boolean IS_LANGUAGE_GERMAN = false;
}
