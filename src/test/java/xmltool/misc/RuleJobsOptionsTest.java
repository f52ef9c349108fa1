package xmltool.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.consumer.Global;

import java.io.File;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;

import xmltool.rules.DisplayRule;

/**
 * Extras › Options shows the shipped preferences with the shipped preferencesRules.dat; what its
 * fields write must be what the program reads.
 */
public class RuleJobsOptionsTest {

	@Test
	public void everyChoiceOfTheOptionsRulesTakesEffect() throws Exception {
		File application = new File("../../../install/application");
		AppOptions.preferencesDocument = new SAXBuilder().build(new File(application, "preferences.xml"));
		Element ruleset = new SAXBuilder().build(new File(application, "preferencesRules.dat")).getRootElement().getChild("ruleset");
		ArrayList<DisplayRule> all = new ArrayList<DisplayRule>();
		for (Element rule : ruleset.getChildren("rule"))
			all.add(new DisplayRule(rule));
		Global.appSpecific = new AppSpecific();

		Element output = AppOptions.getUserPreferenceElement("output");
		Element combobox = RuleUtils.getLastComboboxConfig(Utils.getMatchingDisplayRules(all, output), "lineSeparator");
		String shown = "";
		for (String line : Utils.getValues(combobox.getChildText("value"))) {
			// the combobox writes the key of the chosen line
			output.getChild("lineSeparator").setText(line.split("=")[0]);
			shown += Global.appSpecific.getLineSeparator().replace("\r", "CR").replace("\n", "LF") + " ";
		}
		String system = System.getProperty("line.separator").replace("\r", "CR").replace("\n", "LF");
		assertEquals(system + " CRLF LF CR ", shown);

		output.getChild("indentString").setText("[tab][space]");
		assertEquals("\t ", Global.appSpecific.getPrettyFormat("UTF-8").getIndent());

		Element root = AppOptions.preferencesDocument.getRootElement();
		assertNotNull(RuleUtils.getLastCheckboxConfig(Utils.getMatchingDisplayRules(all, root), AppOptions.SHOW_RECENT));
		root.getChild(AppOptions.SHOW_RECENT).setText("false");
		assertFalse(AppOptions.getUserPreferenceBoolean(AppOptions.SHOW_RECENT, true));
		Element xmleditor = root.getChild("xmleditor");
		assertNotNull(RuleUtils.getLastCheckboxConfig(Utils.getMatchingDisplayRules(all, xmleditor), "xml_code_open"));
		xmleditor.getChild("xml_code_open").setText("false");
		assertFalse(AppOptions.getUserPreferenceBoolean(AppOptions.OPEN_TEXTEDIT, true));
	}
}
