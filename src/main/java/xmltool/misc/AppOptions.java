/*
 * Holds the application's XML-backed settings as static JDOM documents and reads and writes them.
 * readOptions loads them in a fixed order: it seeds a missing user rules file, loads the rules and
 * rules-for-rules documents, reads user preferences (registering the editor font and filling in
 * defaults), then loads the preferences rules, options and optional customization documents, and
 * finally merges rulesets from the additional rules file. Most other methods dereference options,
 * preferencesDocument or rulesDocument without null checks, so readOptions must run first.
 * Settings live in three forms: display options keyed by file and content path, file/ruleset pair
 * lists such as recent files, and dot-separated preference keys mapped to nested elements. Changes
 * stay in memory until writeOptions or writePreferences saves them.
 */
package xmltool.misc;

import com.obtavio.misc.CopyUtils;
import com.obtavio.misc.Pair;
import com.obtavio.xml.misc.XmlUtilsCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

import xmltool.lang.L;
import xmltool.rules.extended.GlobalRuleSettings;

public class AppOptions {
    public static String FILENAME = "XMLAssistant_options.xml";    
    /**
     * Stays null until readOptions loads it.
     */
    public static Document options = null;    
    
    private static String BOOLEAN_TRUE = "true";
    private static String BOOLEAN_FALSE = "false";        
    
    public static String SHOW_TEMPLATES = "show_templates";
    public static String SHOW_RECENT = "show_recent";
    /**
     * Dots in these keys become nested elements, so "xmleditor.xml_code_open" refers to
     * xmleditor/xml_code_open under the preferences root.
     */
    public static String OPEN_TEXTEDIT = "xmleditor.xml_code_open";
    public static String TEXTEDIT_MINIMIZED = "xmleditor.xml_code_minimized";
    
    public static String FILENAME_RULES = "rules.xml";
    public static String FILENAME_RULES_ADDITIONAL = "rules_additional.xml";
    public static String FILENAME_RULES_OF_INSTALL = "rulesOfInstallation.xml";
    public static String FILENAME_PREFERENCES = "preferences.xml";
    public static String FILENAME_RULES_RULES = "application/rulesRules.dat";
    public static String FILENAME_PREFERENCES_RULES = "application/preferencesRules.dat";
    public static String FILENAME_CUSTOMIZATION = "application/customized.xml";
    
    /**
     * Matches the literal "recentFiles" used by onRulesetChange.
     */
    public static final String RECENT_ELEMENT = "recentFiles";
    public static final String FAVORITES_ELEMENT = "favoriteFiles";
    
    public static Document preferencesDocument;
    public static Document rulesDocument;
    public static Document rulesRulesDocument;
    public static Document preferencesRulesDocument;
    public static Document customizedDocument;

    /**
     * Write errors are shown in a dialog with no parent shell and then swallowed, so the caller
     * gets no sign that saving failed.
     */
    public static void writePreferences() {
        try {
            XmlUtils.writeToFile(preferencesDocument, App.getPreferencesFile(), "UTF-8");
        } catch (FileNotFoundException e) {
            MessageDialog.openError(null, L.get("ERROR"), L.get("ERROR_OCCURED", e
                    .getMessage()));
        } catch (IOException e) {
            MessageDialog.openError(null, L.get("ERROR"), L.get("ERROR_OCCURED", e
                    .getMessage()));
        }
    }
    
    public static void setDisplayOption(File file, Content content, String option, String value) {
        Element displayOptions = XmlUtilsCommon.getElementOrCreate(options.getRootElement(), "displayOptions");
        Element fileElement = XmlUtilsCommon.getChildWithAttrValueDoCreate(displayOptions, "File", "location", file
                .getAbsolutePath());
        Element contentElement = XmlUtilsCommon.getChildWithAttrValueDoCreate(fileElement, "Content",
                "path", XmlUtils.getPathSteps(content, null).persist());

        XmlUtils.setOrCreateElement(contentElement, option, value);
    }

    /**
     * Boolean.parseBoolean treats any text other than "true" (ignoring case) as false, so the
     * default applies only when the element is missing.
     */
    public static boolean getDisplayOptionBoolean(File file, Content content, String option, boolean defaultValue) {
        Element contentElement = getDisplayOptionElement(file, content);
        if (contentElement == null)
            return defaultValue;
        Element child = contentElement.getChild(option);
        if (child == null)
            return defaultValue;
        return Boolean.parseBoolean(child.getTextTrim());
    }

    public static int getDisplayOptionInt(File file, Content content, String option, int defaultValue) {
        Element contentElement = getDisplayOptionElement(file, content);
        if (contentElement == null)
            return defaultValue;
        Element child = contentElement.getChild(option);
        if (child == null)
            return defaultValue;
        // Integer.parseInt throws NumberFormatException on non-numeric stored text; that exception
        // is not caught here.
        return Integer.parseInt(child.getTextTrim());
    }

    public static boolean getBooleanValue(Element element, String option, boolean defaultValue) {
        Element child = element.getChild(option);
        if (child == null)
            return defaultValue;
        return Boolean.parseBoolean(child.getTextTrim());
    }
    
    public static int getIntValue(Element element, String option, int defaultValue) {
        Element child = element.getChild(option);
        if (child == null)
            return defaultValue;
        return Integer.parseInt(child.getTextTrim());
    }    
    
    public static void setOption(Element parent, String option, int value) {
        Element element = XmlUtilsCommon.getElementOrCreate(parent, option);
        // Stored as decimal text, e.g. 12 becomes "12", which getIntValue reads back with
        // Integer.parseInt.
        element.setText(value + "");
    }

    public static void setOption(Element parent, String option, boolean value) {
        Element element = XmlUtilsCommon.getElementOrCreate(parent, option);
        element.setText(value + "");
    }

    /**
     * defaultValue is returned when the option is not stored; reading creates no element.
     */
    public static boolean getBooleanOption(Element parent, String option, boolean defaultValue) {
        Element element = parent.getChild(option);
        if (element == null) return defaultValue;
        return Boolean.parseBoolean(element.getText().trim());
    }

    /**
     * Only the displayOptions container is created here. A missing File or Content entry gives
     * null, so reading does not add per-file entries the way setDisplayOption does.
     */
    private static Element getDisplayOptionElement(File file, Content content) {
        Element displayOptions = XmlUtilsCommon.getElementOrCreate(options.getRootElement(), "displayOptions");
        Element fileElement = XmlUtilsCommon.getChildWithAttrValue(displayOptions, "File", "location", file
                .getAbsolutePath());
        if (fileElement == null)
            return null;
        return XmlUtilsCommon.getChildWithAttrValue(fileElement, "Content", "path", XmlUtils.getPathSteps(content, null).persist());
    }

    public static void writeOptions() {
        try {
            XmlUtils.writeToFile(options, App.getOptionsFile(), "UTF-8");
        } catch (FileNotFoundException e) {
            MessageDialog.openError(null, L.get("ERROR"), L.get("ERROR_OCCURED", e
                    .getMessage()));
        } catch (IOException e) {
            MessageDialog.openError(null, L.get("ERROR"), L.get("ERROR_OCCURED", e
                    .getMessage()));
        }        
    }
    
    public static void readOptions(boolean ignoreFontSetting) {
        // A copy is made only when the user rules file is missing. The older rules file is
        // preferred over the installation copy, and a copy error is reported while loading
        // continues.
        if (!App.getRulesFile().exists()) {
            try {
                if (App.getRulesFileOld().exists()) {
                    CopyUtils.copyFile(App.getRulesFileOld(), App.getRulesFile());
                } else if (App.getRulesFileOfInstallation().exists()) {
                    CopyUtils.copyFile(App.getRulesFileOfInstallation(), App.getRulesFile());
                }
            } catch (IOException e) {
                MessageDialog.openError(null, L.get("ERROR"), L.get("ERROR_OCCURED", e.getMessage()));
            }
        }
        rulesDocument = XmlUtils.getDocumentUTF8(App.getRulesFile(), "rulesets");
        rulesRulesDocument = XmlUtils.getDocumentUTF8(App.getRulesRulesFile(), null);
        
        // Must come after rulesDocument is loaded, because prepareRulesets reads it;
        // ensureRulesAdditionalAdded at the end also relies on it.
        readUserPreferences(ignoreFontSetting);
        prepareRulesets();

        preferencesRulesDocument = XmlUtils.getDocumentUTF8(App.getPreferencesRulesFile(), null);
        
        options = XmlUtils.getDocumentUTF8(App.getOptionsFile(), "XMLAssistantOptions");

        // When no customization file exists, customizedDocument stays null, and
        // getCustomizedOption then returns null for every path.
        if (App.getCustomizationFile().exists()) {
        	customizedDocument = XmlUtils.getDocumentMustExist(App.getCustomizationFile());
        }

        ensureRulesAdditionalAdded();
    }

    private static void prepareRulesets() {
        Element rootElement = rulesDocument.getRootElement();
        List<Element> rulesets = rootElement.getChildren("ruleset");
        for (Element ruleset : rulesets) {
            // Passes each ruleset in the rules document to GlobalRuleSettings with the
            // "hideTextedit" setting and the value "false".
            GlobalRuleSettings.ensureSettingExists(ruleset, "hideTextedit", "false");
        }        
    }

    private static void ensureRulesAdditionalAdded() {
        File file = App.getRulesAdditionalFile();
        // Without an additional rules file the loaded rules stay as they are.
        if (!file.exists()) return;
        Document rulesAdditionalDocument = XmlUtils.getDocumentMustExist(file);
        List<Element> rulesets = XmlUtils.getChildrenUseNamespace(rulesAdditionalDocument.getRootElement(), "ruleset");
        for(Element ruleset : rulesets) {
            ensureRulesetExists(ruleset);
        }
    } 
    
    /**
     * Replaces rulesets by name: each ruleset in rulesDocument whose name attribute equals the new
     * one is detached, and the new one is appended at the end. For example, rules A,B merged with
     * an additional B become A,B, with the new B last.
     */
    private static void ensureRulesetExists(Element rulesetToAdd) {
        String name = XmlUtils.getAttributeValue(rulesetToAdd, "name");
        List<Element> rulesets = XmlUtils.getChildrenUseNamespace(rulesDocument.getRootElement(), "ruleset");
        for (Element ruleset : rulesets) {
            String nameInRule = ruleset.getAttributeValue("name");
            if (name.equals(nameInRule)) {
                ruleset.detach();
            }
        }
        // JDOM refuses to add content that still has a parent, so the ruleset is first detached
        // from the additional document.
        rulesetToAdd.detach();
        rulesDocument.getRootElement().addContent(rulesetToAdd);
    }

    public static void readUserPreferences(boolean ignoreFontSetting) {
        preferencesDocument = XmlUtils.getDocumentUTF8(App.getPreferencesFile(), null);

        updateUserPreferences(ignoreFontSetting);
    }
    
    /**
     * Gets or creates a top-level child of the options root; calling it always leaves that element
     * present.
     */
    public static Element getMainElement(String name) {
        return XmlUtilsCommon.getElementOrCreate(options.getRootElement(), name);
    }

    /**
     * Every change is recorded under lastRulesetsSelected, but files whose parent folder is the
     * templates directory are kept out of recentFiles. A null file does nothing.
     */
    public static void onRulesetChange(File file, String ruleset) {
        if (file ==  null) return;

        setFileRulesetPair("lastRulesetsSelected", file, ruleset);
        if (file.getAbsoluteFile().getParentFile().equals(App.getTemplatesDir())) {
            return;
        }
        setFileRulesetPair("recentFiles", file, ruleset);
    }
    
    /**
     * Any entry with the same absolute path is removed before a new one is appended, so re-adding
     * a file moves it to the end. For example, entries a,b become b,a after setting a, and
     * getFileRulesetPairs then returns a,b.
     */
    public static void setFileRulesetPair(String mainElementName, File file, String ruleset) {
        Element mainElement = XmlUtilsCommon.getElementOrCreate(options.getRootElement(), mainElementName);
        Element existing = XmlUtilsCommon.getChildWithChildValue(mainElement, "file", "path", file.getAbsolutePath());
        if (existing != null) {
            existing.detach();
        }
        Element fileNode = XmlUtils.createElementNoNamespace(mainElement, "file");
        XmlUtils.createSubelementNoNamespace(fileNode, "path", file.getAbsolutePath());
        XmlUtils.createSubelementNoNamespace(fileNode, "ruleset", ruleset);
    }    
    
    public static boolean hasEntry(String mainElementName, File file) {
        // Creates the main element if it is missing, even though this is only a query.
        Element mainElement = XmlUtilsCommon.getElementOrCreate(options.getRootElement(), mainElementName);
        Element existing = XmlUtilsCommon.getChildWithChildValue(mainElement, "file", "path", file.getAbsolutePath());
        if (existing != null) {
            return true;
        }
        return false;
    }
    
    public static void removeEntry(String mainElementName, File file) {
        // Uses getChild, so removing an entry never creates the container element.
        Element mainElement = options.getRootElement().getChild(mainElementName);
        Element element = XmlUtilsCommon.getChildWithChildValue(mainElement, "file", "path", file.getAbsolutePath());
        if (element != null) {
            element.detach();
        }
    }
    
    public static ArrayList<Pair<File, String>> getFileRulesetPairs(String mainElement) {
        ArrayList<Pair<File, String>> ret = new ArrayList<Pair<File, String>>();
        Element recentFiles = XmlUtilsCommon.getElementOrCreate(options.getRootElement(), mainElement);
        List<Element> files = recentFiles.getChildren("file");
        
        for (Element element : files) {
            String path = element.getChildText("path");
            String ruleset = element.getChildText("ruleset");
            // A missing path child leaves the file null, but the pair is still added.
            File file = null;
            if (path != null) { 
                file = new File(path);
            }
            ret.add(new Pair<File, String>(file, ruleset));
        }
        // Reversed so the most recently appended entry comes first.
        Collections.reverse(ret);
        return ret;
    }

    public static void updateUserPreferences(boolean ignoreFontSetting) {
        // Requires xmleditor/font with a numeric size child; a missing element or non-numeric size
        // throws here.
        Element xmleditorElement = preferencesDocument.getRootElement().getChild("xmleditor");
        Element fontElement = xmleditorElement.getChild("font");
        
        String face = fontElement.getChildText("face");
        int size = Integer.parseInt(fontElement.getChildText("size"));
        boolean bold = Boolean.parseBoolean(fontElement.getChildText("bold"));
        boolean italic = Boolean.parseBoolean(fontElement.getChildText("italic"));
        
        // Style bits are combined with OR: bold and italic give SWT.BOLD | SWT.ITALIC, and neither
        // gives 0, which is SWT.NORMAL.
        int style = 0;
        if (bold) style |= SWT.BOLD;
        if (italic) style |= SWT.ITALIC;

        if (!ignoreFontSetting) {
            // For unregistered use the face and size are replaced by Courier New at 10 points;
            // only the bold/italic style is kept.
            if (App.unregistered) {
               JFaceResources.getFontRegistry().put("XMLEditorFont", new FontData[]{new FontData("Courier New", 10, style)});
            } else {
               JFaceResources.getFontRegistry().put("XMLEditorFont", new FontData[]{new FontData(face, size, style)});
            }
        }        
        
        // Defaults are written only when the element is absent, so values the user has set are
        // kept. This key creates output/lineSeparator.
        Element found = getUserPreferenceElement("output.lineSeparator");
        if (found == null) {
            setUserPreference("output.lineSeparator", "system");
        }
        
        Element foundRecent = getUserPreferenceElement(SHOW_RECENT);
        if (foundRecent == null) {
            setUserPreference(SHOW_RECENT, BOOLEAN_TRUE);
        }
        Element foundTemplates = getUserPreferenceElement(SHOW_TEMPLATES);
        if (foundTemplates == null) {
            setUserPreference(SHOW_TEMPLATES, BOOLEAN_TRUE);
        }
        
        Element foundOpenTextedit = getUserPreferenceElement(OPEN_TEXTEDIT);
        if (foundOpenTextedit == null) {
            setUserPreference(OPEN_TEXTEDIT, BOOLEAN_TRUE);
        }        
        Element foundMinimized = getUserPreferenceElement(TEXTEDIT_MINIMIZED);
        if (foundMinimized == null) {
            setUserPreference(TEXTEDIT_MINIMIZED, BOOLEAN_FALSE);
        }        
    }

    /**
     * Treats the value as a comma-separated set and appends only absent items. For example, "a,b"
     * plus "c" gives "a,b,c", while "a,b" plus "a" is left unchanged.
     */
    public static void addToUserPreference(String key, String value) {
        String found = getUserPreference(key);
        
        if (found != null) {
            for (String curr : found.split(",")) {
                if (curr.equals(value)) return;
            }
        }
        // The blank check keeps a leading comma out of the result, e.g. "" plus "c" gives "c"
        // rather than ",c".
        if (found == null || found.trim().length() == 0) {
            setUserPreference(key, value);
        } else {
            setUserPreference(key, found + "," + value);
        }
    }
    
    /**
     * Items must match exactly with no trimming, so "a, b" holds " b" but not "b".
     */
    public static boolean hasUserPreference(String key, String value) {
        String found = getUserPreference(key);
        if (found == null) return false;
        
        for (String curr : found.split(",")) {
            if (curr.equals(value)) return true;
        }
        return false;
    }
    
    /**
     * Walks the dot-separated path from the root, creating missing elements and reusing the first
     * matching child at each level. For example, "output.lineSeparator" sets the text of
     * root/output/lineSeparator.
     */
    public static void setUserPreference(String key, String value) {
        String[] splitted = key.split("\\.");
        Element element = preferencesDocument.getRootElement();
        for(String part : splitted) {
            Element child = element.getChild(part);
            if (child == null) {
                child = XmlUtils.createElementNoNamespace(element, part);
            }
            element = child;
        }
        element.setText(value);
    } 

    public static String getUserPreference(String key) {
        Element found = getUserPreferenceElement(key);
        if (found == null) return null;
        // Returns the raw, untrimmed text.
        return found.getText();
    } 

    public static boolean getUserPreferenceBoolean(String key, boolean defaultValue) {
        // Only the exact strings "true" and "false" are parsed; "TRUE" or " true" fall back to the
        // default.
        return parseBooleanOrDefault(getUserPreference(key), defaultValue);       
    }

    /**
     * Creates nothing. A missing step sets element to null, and the loop then returns null before
     * the next lookup; a missing last step returns null from getChild.
     */
    public static Element getUserPreferenceElement(String key) {
        String[] splitted = key.split("\\.");
        Element element = preferencesDocument.getRootElement();
        for(String part : splitted) {
            if (element == null) return null;
            element = element.getChild(part);
        }
        return element;
    } 
    
    public static String getUserPreference(String key, String defaultValue) {
        String value = getUserPreference(key);
        if (value == null) return defaultValue;
        return value;
    }

    public static String getCustomizedOption(String... path) {
        if (customizedDocument == null) return null;
        Element child = XmlUtilsCommon.getChildOfPath(customizedDocument.getRootElement(), path);
        if (child == null) return null;
        
        // Returns null when there is no customization document or the path is not found.
        return XmlUtils.getValueOrFirstChild(child);
    }

    public static boolean getCustomizedOptionBoolean(String[] path, boolean defaultValue) {
        String value = getCustomizedOption(path);
        if (value == null) return defaultValue;
        
        // Unlike getUserPreferenceBoolean, any stored value other than exactly "true", including
        // "TRUE", gives false rather than the default.
        return BOOLEAN_TRUE.equals(value);
    }
    
    public static boolean getCustomizedOptionBoolean(String[] path, String lastComponent, boolean defaultValue) {
        // Copies the path and appends lastComponent, e.g. {"a","b"} with "c" becomes
        // {"a","b","c"}.
        String[] newPath = new String[path.length + 1];
        int i = 0;
        for (String curr : path) {
            newPath[i] = curr;
            i++;
        }
        newPath[newPath.length - 1] = lastComponent;
        return getCustomizedOptionBoolean(newPath, defaultValue);
    }

    private static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        if (value == null) return defaultValue;
        if (BOOLEAN_TRUE.equals(value)) {
            return true;
        }
        if (BOOLEAN_FALSE.equals(value)) {
            return false;
        }
        return defaultValue;
    }
}
