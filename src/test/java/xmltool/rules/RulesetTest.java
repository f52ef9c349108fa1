/*
 * Installs a rules document with two rulesets into AppOptions.rulesDocument before each test and
 * builds DisplayRule lists for a named ruleset. The tests check node labels, icons, and how
 * RuleUtils merges options, lines and help texts across the rules that match an element. setUp
 * reparses the rules before every test, so an edit made to the live document in one test cannot
 * affect another.
 */
package xmltool.rules;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xmltool.misc.AppOptions;
import xmltool.misc.RuleUtils;
import xmltool.misc.Utils;

/**
 * What a selected ruleset makes of a document: tree labels and the rule keys the edit pane reads.
 */
public class RulesetTest {

	/**
	 * In the Library ruleset, the first rule matches every book and the second any element with
	 * type=poem, so the poem book matches both and the novel only the first.
	 */
	private static final String RULESETS = "<rulesets><ruleset name='Library'>"
			+ "<rule><condition activated='true'><type>hasName</type><value1>book</value1></condition>"
			+ "<onMatch><display><nodetext>$name: [title] ([!@year])[@year] [author[2]]</nodetext><icon>book.png</icon>"
			+ "<elementNamesEditable>false</elementNamesEditable><showOtherLabels>title=Book title\n(text)=Note</showOtherLabels>"
			+ "<readonly>internal\nisbn</readonly><sorting>shelf\ntitle</sorting></display>"
			+ "<helpTexts><helpText name='isbn'><text>digits</text></helpText></helpTexts></onMatch></rule>"
			+ "<rule><condition activated='true'><type>hasAttribute</type><value1>type</value1><value2>poem</value2></condition>"
			+ "<onMatch><display><nodetext>Poems [title</nodetext><elementNamesEditable>true</elementNamesEditable>"
			+ "<showAttributes>no</showAttributes><readonly>isbn\nshelf</readonly><sorting>title</sorting></display>"
			+ "<helpTexts><helpText name='shelf'><text>room</text></helpText></helpTexts></onMatch></rule>"
			+ "</ruleset><ruleset name='Plain'/></rulesets>";

	private static final String DOC = "<library><book id='b1'><title>Dune</title><author>A</author><author>B</author></book>"
			+ "<book type='poem'><title>Odes</title></book></library>";

	private Element novel, poem;

	@Before
	public void setUp() throws Exception {
		// A static field shared by all code, replaced with a fresh parse before each test.
		AppOptions.rulesDocument = parse(RULESETS);
		Element library = parse(DOC).getRootElement();
		novel = library.getChildren().get(0);
		poem = library.getChildren().get(1);
	}

	private static Document parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	/** As FileView.updateDisplayRules builds them for the selected ruleset. */
	private static ArrayList<DisplayRule> rules(String ruleset) {
		ArrayList<DisplayRule> rules = new ArrayList<DisplayRule>();
		// Plain has no rule children, so it yields an empty list.
		for (Element rule : RuleUtils.getRuleset(ruleset).getChildren("rule"))
			rules.add(new DisplayRule(rule));
		return rules;
	}

	@Test
	public void testSelectedRulesetLabelsNodesAndEditedRulesApply() throws Exception {
		Assert.assertNull(RuleUtils.getRuleset("Missing"));
		Assert.assertEquals(0, rules("Plain").size());
		// $name gives book, [title] gives Dune and [author[2]] the second author B; with no year
		// attribute the year parts give (?) and nothing.
		Assert.assertEquals("book: Dune (?) B", rules("Library").get(0).getText(novel));
		// the rules view edits the live rules document; the file view then rereads its ruleset
		Element nodetext = RuleUtils.getRuleset("Library").getChild("rule").getChild("onMatch").getChild("display").getChild("nodetext");
		// Changes the live element; new DisplayRule objects built afterwards read the new text.
		nodetext.setText("[@id]");
		Assert.assertEquals("b1", rules("Library").get(0).getText(novel));
	}

	@Test
	public void testLastMatchingRuleGivesLabelAndIcon() throws Exception {
		ArrayList<DisplayRule> rules = rules("Library");
		// The poem book matches both rules, and the second one is returned.
		DisplayRule rule = Utils.getLastDisplayRuleMatching(rules, poem);
		// an unclosed bracket ends the substitution; the tree falls back to the folder icon
		Assert.assertEquals("Poems [title", rule.getText(poem));
		Assert.assertNull(rule.getIcon());
		// The novel matches only the first rule, which names the icon.
		Assert.assertEquals("book.png", Utils.getLastDisplayRuleMatching(rules, novel).getIcon());
	}

	@Test
	public void testDisplayOptionsMergeOverMatchingRules() {
		ArrayList<DisplayRule> both = Utils.getMatchingDisplayRules(rules("Library"), poem);
		ArrayList<DisplayRule> first = Utils.getMatchingDisplayRules(rules("Library"), novel);
		Assert.assertEquals(2, both.size());
		// Only the first rule applies here, and its false overrides the default true.
		Assert.assertFalse(RuleUtils.getCondensedOption(first, "elementNamesEditable", true));
		// The first rule says false and the later one true, and the result is true, so the last
		// matching rule wins.
		Assert.assertTrue(RuleUtils.getCondensedOption(both, "elementNamesEditable", false));
		// only true/false count, anything else keeps the default
		Assert.assertTrue(RuleUtils.getCondensedOption(both, "showAttributes", true));
		// Only the first rule defines these labels; each line maps a key to its label.
		String labels = RuleUtils.getCondensedChild(both, "showOtherLabels");
		Assert.assertEquals("Book title", Utils.getValueOfString(labels, "title"));
		Assert.assertEquals("Note", Utils.getValueOfString(labels, "(text)"));
		// The lines internal, isbn, isbn, shelf are collected with the repeat dropped and
		// first-seen order kept.
		Assert.assertEquals(Arrays.asList("internal", "isbn", "shelf"), RuleUtils.getCollectedLines(both, new String[] { "onMatch", "display", "readonly" }));
		List<String> sorting = RuleUtils.getCollectedLinesAllowMultiple(both, new String[] { "onMatch", "display", "sorting" });
		// The multiple variant keeps shelf, title and title; makeUniqueRemoveFirst reduces that to
		// shelf, title.
		Assert.assertEquals(Arrays.asList("shelf", "title"), Utils.makeUniqueRemoveFirst(sorting));
		// Each help text is found even though the two come from different rules.
		Assert.assertEquals("digits", RuleUtils.getCondensedHelpText(both, "isbn"));
		Assert.assertEquals("room", RuleUtils.getCondensedHelpText(both, "shelf"));
	}
}
