package xmltool.rules.extended;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.List;

import org.jdom2.Element;

import xmltool.Operator;
import xmltool.misc.RuleUtils;

public class GlobalRuleSettings {

    public static boolean getShowTextedit(Operator o) {
        // Stored inverted: the text edit is shown unless hideTextedit is true, so it is also shown
        // when the setting is absent.
        return !getGlobalSetting(o, "hideTextedit", false);
    }

    public static boolean getShowNameTooltips(Operator o) {
        return getGlobalSetting(o, "showNameTooltips", true);
    }

    public static boolean getUseDynamicMultiline(Operator o) {
        return getGlobalSetting(o, "dynamicMultiline", true);
    }

    public static boolean getShowAttributeContentGap(Operator o) {
        return getGlobalSetting(o, "showAttributeContentGap", true);
    }

    /**
     * Config files do not need to have all the settings included here so earlier
     * developed config files still work as long as their intented default behaviour
     * still works.
     * 
     * @param ruleset
     * @param settingName
     * @param defaultValue
     */
    public static void ensureSettingExists (Element ruleset, String settingName, String defaultValue) {
        // Creates globalsettings/settingName when missing. An existing non-blank value is kept;
        // only a missing or blank one gets defaultValue.
        String[] path = {"globalsettings", settingName};
        Element result = XmlUtilsCommon.getElementOrCreatePath(ruleset, path);
        String text = result.getText();
        if (text != null && !text.trim().isEmpty())
            return;
        result.setText(defaultValue);
    }

    private static boolean getGlobalSetting (Operator o, String settingName, boolean defaultValue) {
        // Reads from the currently selected ruleset on every call, so nothing is cached between
        // calls.
        Element ruleset = o.fileView.getRulesetSelected();
        List<Element> children = XmlUtilsCommon.getChildrenOfPath(ruleset, new String[] {"globalsettings", settingName});
        return RuleUtils.getBooleanValue(children, defaultValue);
    }
}
