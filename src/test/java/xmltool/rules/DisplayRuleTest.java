/*
 * Parses a fixed ruleset of three rules and a small document in the constructor, checking
 * matching, the merged permissions and shown operations, and the font definitions. JUnit creates a
 * new instance for each test, so each test gets fresh objects. Permissions merge so that a refusal
 * sticks. Shown operations merge so that the later rule wins. Font definitions are read through
 * RuleUtils along an element path.
 */
package xmltool.rules;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Assert;
import org.junit.Test;

import xmltool.misc.RuleUtils;

/**
 * Conditions, shared permissions and font definitions read from a small rules document.
 */
public class DisplayRuleTest {

	/**
	 * Rule 0 matches an item of type book under a list, hides copy and delete, refuses edit and
	 * defines two fonts. Rule 1 matches an element whose title child is A, shows delete, allows
	 * edit and refuses add or remove. Rule 2 has only an inactive condition.
	 */
	private static final String RULES = "<ruleset name='test'>"
			+ "<rule>"
			+ "<condition activated='true'><type>hasName</type><value1>item</value1></condition>"
			+ "<condition activated='true'><type>hasAttribute</type><value1>type</value1><value2>book</value2></condition>"
			+ "<condition activated='true'><type>isChildOf</type><value1>list</value1></condition>"
			+ "<condition activated='false'><type>hasChild</type><value1>missing</value1></condition>"
			+ "<onMatch><display><operationsShown><showCopy>false</showCopy><showDelete>false</showDelete></operationsShown>"
			+ "<fonts><fontDef><names>title\n  ns:desc  \n</names><fontName>Courier New</fontName><fontSize>12</fontSize></fontDef>"
			+ "<fontDef><names>title</names><fontName>Arial</fontName><fontSize>9</fontSize></fontDef></fonts>"
			+ "</display><allowedOperations><edit>false</edit></allowedOperations></onMatch>"
			+ "</rule>"
			+ "<rule>"
			+ "<condition activated='true'><type>hasChild</type><value1>title</value1><value2>A</value2></condition>"
			+ "<onMatch><display><operationsShown><showDelete>true</showDelete></operationsShown></display>"
			+ "<allowedOperations><edit>true</edit><addOrRemoveElement>false</addOrRemoveElement></allowedOperations></onMatch>"
			+ "</rule>"
			+ "<rule>"
			+ "<condition activated='false'><type>hasName</type><value1>item</value1></condition>"
			+ "<onMatch><display/></onMatch>"
			+ "</rule>"
			+ "</ruleset>";

	/**
	 * bookItem fits both active rules, cdItem fails the type condition and other fails the name
	 * condition.
	 */
	private static final String DOC = "<list><item type='book'><title>A</title></item><item type='cd'/><other type='book'/></list>";

	private List<DisplayRule> rules = new ArrayList<DisplayRule>();
	private Element bookItem, cdItem, other;

	/**
	 * Runs once per test instance, so each test has its own rules and elements.
	 */
	public DisplayRuleTest() throws Exception {
		Element ruleset = parse(RULES);
		for (Element rule : ruleset.getChildren("rule"))
			rules.add(new DisplayRule(rule));
		Element list = parse(DOC);
		// getChildren lists the elements in document order.
		bookItem = list.getChildren().get(0);
		cdItem = list.getChildren().get(1);
		other = list.getChildren().get(2);
	}

	private static Element parse(String xml) throws Exception {
		Document doc = new SAXBuilder().build(new StringReader(xml));
		return doc.getRootElement();
	}

	@Test
	public void testConditionsDecideMatch() {
		// all activated conditions must hold; the inactive hasChild is ignored
		Assert.assertTrue(rules.get(0).matches(bookItem));
		Assert.assertFalse(rules.get(0).matches(cdItem));
		Assert.assertFalse(rules.get(0).matches(other));
		Assert.assertFalse(rules.get(0).matches(bookItem.getParentElement()));
		// Rule 1 matches bookItem through its title child with text A.
		Assert.assertTrue(rules.get(1).matches(bookItem));
		Assert.assertFalse(rules.get(1).matches(cdItem));
		// only inactive conditions: never matches
		Assert.assertFalse(rules.get(2).matches(bookItem));
	}

	@Test
	public void testSharedAllowedOperationsRemovePermissions() {
		// subList(0, 2) merges rules 0 and 1 in that order.
		AllowedOperations allowed = DisplayRule.getSharedAllowedOperations(rules.subList(0, 2));
		// edit is refused by the first rule; allowing it later does not give it back
		Assert.assertFalse(allowed.edit);
		// Refused only by the second rule, so a refusal sticks wherever it occurs.
		Assert.assertFalse(allowed.addOrRemoveElement);
		// Keys that neither rule lists stay allowed.
		Assert.assertTrue(allowed.addOrRemoveAttribute);
		Assert.assertTrue(allowed.changeNodeType);
		Assert.assertTrue(allowed.createNewTemplate);
	}

	@Test
	public void testSharedShownOperationsLastSettingWins() {
		ShownOperations shown = DisplayRule.getSharedShownOperations(rules.subList(0, 2));
		// showCopy is hidden by rule 0 alone; showDelete is false in rule 0 but true in the later
		// rule 1.
		Assert.assertFalse(shown.showCopy);
		Assert.assertTrue(shown.showDelete);
		Assert.assertTrue(shown.showRename);
		shown = DisplayRule.getSharedShownOperations(rules.subList(0, 1));
		Assert.assertFalse(shown.showDelete);
		// a key the rule does not list counts as shown
		Assert.assertTrue(rules.get(0).isTrueOperationsShown("showRename"));
		Assert.assertFalse(rules.get(0).isTrueOperationsShown("showCopy"));
	}

	@Test
	public void testFontDefsReadFromRules() {
		// The path of element names is followed under each rule, so both font defs of rule 0 come
		// back in document order.
		List<FontDef> fontDefs = RuleUtils.readFontDefs(rules, "onMatch", "display", "fonts", "fontDef");
		Assert.assertEquals(2, fontDefs.size());
		FontDef first = fontDefs.get(0);
		Assert.assertTrue(first.isFor("title"));
		// The names are split by line and trimmed, so "  ns:desc  " matches "ns:desc" but not the
		// bare local name "desc".
		Assert.assertTrue(first.isFor("ns:desc"));
		Assert.assertFalse(first.isFor("desc"));
		Assert.assertEquals("Courier New", first.getFontName());
		Assert.assertEquals(12, first.getFontSize());
		// The second def for title, size 9, is kept as its own entry rather than merged into the
		// first.
		Assert.assertEquals(9, fontDefs.get(1).getFontSize());
	}
}
