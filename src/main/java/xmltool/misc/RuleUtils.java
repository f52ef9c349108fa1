/*
 * Merges configuration across the list of DisplayRules that match one item, and looks up settings
 * of a ruleset in AppOptions.rulesDocument. Most merge methods walk the rules in list order so
 * that a later rule wins. Some keep the last non-null value, while others keep whatever the last
 * rule's lookup returned. Validation configs, collected lines and children are instead accumulated
 * from all rules. Global settings are read below the ruleset's globalsettings element, and
 * ensureUniqueFile entries below globalsettings/check.
 */
package xmltool.misc;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import xmltool.Operator;
import xmltool.rules.DisplayRule;
import xmltool.rules.FontDef;

public class RuleUtils
{
	/**
	 * Later rules override earlier ones, but a rule without a text for lang keeps the previous
	 * text: [A, null, B] gives B, [A, null] gives A, and an empty list gives null.
	 */
	public static String getCondensedHelpText(ArrayList<DisplayRule> rules, String lang)
	{
		String text = null;
		for (DisplayRule displayRule : rules)
		{
			String newText = displayRule.helpTexts.get(lang);
			if (text == null)
				text = newText;
			else
			{
				if (newText != null)
				{
					text = newText;
				}
			}
		}
		return text;
	}

	/**
	 * Applies the same last-non-null merge as getCondensedHelpText to a child value of each rule.
	 */
	public static String getCondensedChild(ArrayList<DisplayRule> rules, String childname)
	{
		String text = null;
		for (DisplayRule displayRule : rules)
		{
			String newText = displayRule.getChild(childname);
			if (text == null)
				text = newText;
			else
			{
				if (newText != null)
				{
					text = newText;
				}
			}
		}
		return text;
	}

	/**
	 * result is overwritten on every iteration, so only the last rule's lookup is returned and a
	 * match in an earlier rule is not kept.
	 */
	public static Element getLastCheckboxConfig(ArrayList<DisplayRule> rules, String path)
	{
		Element result = null;
		for (DisplayRule displayRule : rules)
		{
			result = displayRule.editorsOptions.getItemWithNameConfig(displayRule.editorsOptions.showAsCheckbox, path);
		}
		return result;
	}

	/**
	 * Only the last rule's lookup counts, as in getLastCheckboxConfig.
	 */
	public static Element getLastCheckboxListConfig(ArrayList<DisplayRule> rules, String path)
	{
		Element result = null;
		for (DisplayRule displayRule : rules)
		{
			result = displayRule.editorsOptions.getItemWithNameConfig(displayRule.editorsOptions.showAsCheckboxList, path);
		}
		return result;
	}

	/**
	 * Only the last rule's lookup counts, as in getLastCheckboxConfig.
	 */
	public static Element getLastComboboxConfig(ArrayList<DisplayRule> rules, String path)
	{
		Element result = null;
		for (DisplayRule displayRule : rules)
		{
			result = displayRule.editorsOptions.getItemWithNameConfig(displayRule.editorsOptions.showAsCombobox, path);
		}
		return result;
	}

	/**
	 * Unlike the other getLast...Config methods, a null lookup does not replace an earlier match,
	 * so the last rule that has such a config wins.
	 */
	public static Element getLastComboboxAndTextboxConfig(ArrayList<DisplayRule> rules, String path)
	{
		Element result = null;
		for (DisplayRule displayRule : rules)
		{
			Element newresult = displayRule.editorsOptions.getItemWithNameConfig(displayRule.editorsOptions.showAsComboboxAndTextbox, path);
			if (newresult != null)
				result = newresult;
		}
		return result;
	}

	/**
	 * Only the last rule's lookup counts, as in getLastCheckboxConfig.
	 */
	public static Element getLastImageListConfig(ArrayList<DisplayRule> rules, String path)
	{
		Element result = null;
		for (DisplayRule displayRule : rules)
		{
			result = displayRule.editorsOptions.getItemWithNameConfig(displayRule.editorsOptions.showAsImageList, path);
		}
		return result;
	}

	/**
	 * Only the last rule's lookup counts, as in getLastCheckboxConfig.
	 */
	public static Element getLastDateConfig(ArrayList<DisplayRule> rules, String path)
	{
		Element result = null;
		for (DisplayRule displayRule : rules)
		{
			result = displayRule.editorsOptions.getItemWithNameConfig(displayRule.editorsOptions.showAsDate, path);
		}
		return result;
	}

	/**
	 * Adds every matching validation config of the given type from every rule, in rule order,
	 * duplicates included.
	 */
	public static List<Element> getValidationConfigs(ArrayList<DisplayRule> rules, String childPath, String validationType)
	{
		List<Element> result = new ArrayList<Element>();
		for (DisplayRule displayRule : rules)
		{
			List<Element> allItemsWithName = displayRule.editorsOptions.getAllItemsWithName(displayRule.editorsOptions.getValidationConfigs(validationType), childPath);
			result.addAll(allItemsWithName);
		}
		return result;
	}

	/**
	 * last records the most recent rule that yields 1 or 0, and any other result leaves it
	 * unchanged. Example: results [1, other, 0] give false, [0, 1] give true, and no 1 or 0 at all
	 * gives defaultValue.
	 */
	public static boolean getCondensedOption(ArrayList<DisplayRule> rules, String childPath, boolean defaultValue)
	{
		int last = -1;
		for (DisplayRule displayRule : rules)
		{
			int option = XmlUtils.getBooleanIntFromString(displayRule.getChild(childPath));
			if (option == 1)
				last = 1;
			else
			{
				if (option == 0)
					last = 0;
			}
		}

		if (last == -1)
			return defaultValue;
		else if (last == 1)
			return true;
		else
			return false;
	}

	/**
	 * Collect the lines of the value found at the child path in each rule.
	 * 
	 * @param rules all rules matching
	 * @param childPath the child path relative to the rule to get collected lines from
	 * @param allowDuplicates whether a line already collected is added again
	 * @return a list of all lines collected
	 */
	private static List<String> getCollectedLines(ArrayList<DisplayRule> rules, String[] childPath, boolean allowDuplicates)
	{
		List<String> newValues = new ArrayList<String>();
		for (DisplayRule displayRule : rules)
		{
			// Rules without an element at the path, or without a value there, add nothing.
			Element config = XmlUtilsCommon.getChildOfPath(displayRule.getElement(), childPath);
			if (config == null)
				continue;

			String value = XmlUtils.getValueOrFirstChild(config);
			if (value == null)
				continue;

			// Each line is compared against lines from earlier rules as well, so with duplicates
			// disallowed "a\nb" followed by "b\nc" gives [a, b, c].
			String[] split = value.split("\n");
			for (String string : split)
			{
				if (allowDuplicates || (newValues.contains(string) == false))
					newValues.add(string);
			}
		}
		return newValues;
	}

	public static List<String> getCollectedLines(ArrayList<DisplayRule> rules, String[] childPath)
	{
		return getCollectedLines(rules, childPath, false);
	}

	public static List<String> getCollectedLinesAllowMultiple(ArrayList<DisplayRule> rules, String[] childPath)
	{
		return getCollectedLines(rules, childPath, true);
	}

	/**
	 * Returns the first ruleset element whose name attribute equals name, or null if none matches.
	 */
	public static Element getRuleset(String name)
	{
		Element root = AppOptions.rulesDocument.getRootElement();
		List<Element> rulesetChildren = root.getChildren("ruleset");

		for (Element ruleset : rulesetChildren)
		{
			// found?
			if (ruleset.getAttributeValue("name").equals(name))
			{
				return ruleset;
			}
		}
		return null;
	}

	public static Element getMustBeUnique(Element rulesetSelected, String name)
	{
		return getElementEnsureUniqueFile(rulesetSelected, name);
	}

	/**
	 * Never returns null: an empty list stands for no ensureUniqueFile entries.
	 */
	public static List<Element> getEnsureUniqueGlobals(Element rulesetSelected)
	{
		List<Element> children = getElementsEnsureUniqueFile(rulesetSelected);
		if (children == null)
			return new ArrayList<Element>();
		return children;
	}

	private static List<Element> getElementsEnsureUniqueFile(Element rulesetSelected)
	{
		return XmlUtilsCommon.getChildrenOfPath(rulesetSelected, new String[]
				{ "globalsettings", "check", "ensureUniqueFile" });
	}

	/**
	 * Prefixes the path with "globalsettings", e.g. {"check", "x"} becomes {"globalsettings",
	 * "check", "x"}, and reads it from the ruleset selected in the operator's file view; an absent
	 * setting counts as true.
	 */
	public static boolean getGlobalSetting(Operator o, String[] path)
	{
		Element rulesetSelected = o.fileView.getRulesetSelected();
		String[] settingPath = new String[path.length + 1];
		settingPath[0] = "globalsettings";
		for (int i = 0; i < path.length; i++)
		{
			settingPath[i + 1] = path[i];
		}
		List<Element> elements = XmlUtilsCommon.getChildrenOfPath(rulesetSelected, settingPath);
		return getBooleanValue(elements, true);
	}

	/**
	 * The first element whose value is exactly "false" or "true" decides, and other values are
	 * skipped; a null list or no deciding value yields defaultValue.
	 */
	public static boolean getBooleanValue(List<Element> elements, boolean defaultValue)
	{
		if (elements == null)
			return defaultValue;
		for (Element child : elements)
		{
			String value = XmlUtils.getValueOrFirstChild(child);
			if ("false".equals(value))
				return false;
			if ("true".equals(value))
				return true;
		}
		return defaultValue;
	}

	/**
	 * Returns the first ensureUniqueFile entry whose name child text equals fieldToFind, or null.
	 */
	private static Element getElementEnsureUniqueFile(Element rulesetSelected, String fieldToFind)
	{
		List<Element> configElements = XmlUtilsCommon.getChildrenOfPath(rulesetSelected, new String[]
				{ "globalsettings", "check", "ensureUniqueFile" });
		if (configElements == null)
			return null;
		for (Element configElement : configElements)
		{
			String name = XmlUtilsCommon.getChildValue(configElement, "name");
			if (fieldToFind.equals(name))
			{
				return configElement;
			}
		}
		return null;
	}

	/**
	 * Concatenates the children at path from every rule in rule order; rules without such children
	 * add nothing.
	 */
	public static List<Element> collectChildren(List<DisplayRule> rules, String... path)
	{
		List<Element> children = new ArrayList<Element>();
		for (DisplayRule rule : rules)
		{
			Element root = rule.getElement();
			List<Element> newChildren = XmlUtilsCommon.getChildrenOfPath(root, path);
			if (newChildren != null)
				children.addAll(newChildren);
		}
		return children;
	}

	/**
	 * Builds one FontDef per element from collectChildren, keeping the same order.
	 */
	public static List<FontDef> readFontDefs(List<DisplayRule> rules, String... path)
	{
		List<Element> fontElements = collectChildren(rules, path);
		List<FontDef> fontDefs = new ArrayList<FontDef>();
		for (Element child : fontElements)
		{
			fontDefs.add(new FontDef(child));
		}
		return fontDefs;
	}
}
