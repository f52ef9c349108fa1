package xmltool.misc;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Lookups in the rules document.
 */
public class MappingUtils {

	/**
	 * The names of the ruleset children in document order; rulesets without a name are skipped.
	 */
	public static ArrayList<String> getRulesetNames(Element rulesRoot) {
		ArrayList<String> names = new ArrayList<String>();
		List<Element> rulesets = rulesRoot.getChildren("ruleset");
		for (Element ruleset : rulesets) {
			String name = ruleset.getAttributeValue("name");
			if (name != null)
				names.add(name);
		}
		return names;
	}
}
