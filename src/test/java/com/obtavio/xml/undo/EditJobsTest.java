package com.obtavio.xml.undo;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.misc.Pair;
import com.obtavio.xml.exception.MissingNamespaceException;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import xmltool.TreeNode;
import xmltool.dialogs.validate.NameValidation;
import xmltool.lang.L;
import xmltool.misc.XmlUtils;
import xmltool.util.rcp.RcpTreeUtils;

/**
 * Edit jobs of the first half of the edit menu (typing, rename, add, duplicate, copy, paste,
 * delete), on the document of UndoRoundTripTest.
 */
public class EditJobsTest {

	private UndoRoundTripTest t = new UndoRoundTripTest();

	@BeforeClass
	public static void init() {
		UndoRoundTripTest.init();
		AppSpecific.initTest();
	}

	@Before
	public void setUp() throws Exception {
		t.setUp();
	}

	@Test
	public void testTypingAttributeValueIsOneRecord() {
		t.m.setAttributeValue(t.root.getAttribute("a"), "1x");
		t.m.setAttributeValue(t.root.getAttribute("a"), "1xy");
		Assert.assertEquals(1, t.m.getActionsPerformed().size());
		t.assertRoundTrip();
	}

	@Test
	public void testInvalidNamesAndUndeclaredPrefixRefused() throws Exception {
		Assert.assertEquals(L.get("NAME_INVALID"), NameValidation.INSTANCE.validate("1abc").getFirst());
		Assert.assertEquals(L.get("INPUT_MISSING"), NameValidation.INSTANCE.validate(" ").getFirst());
		Assert.assertNull(NameValidation.INSTANCE.validate("p:ok"));
		Assert.assertFalse(t.m.setAttributeNameAndNamespace(t.root.getAttribute("a"), "1abc"));
		Assert.assertFalse(t.m.setAttributeNameAndNamespace(t.root.getAttribute("a"), "q:a"));
		Assert.assertFalse(t.m.setContentNameAndNamespace(t.first, "1abc"));
		try {
			t.m.addElement(t.root, "q:neu", "v");
			Assert.fail();
		}
		catch (MissingNamespaceException e) {
			// the prefix q is declared nowhere
		}
		Assert.assertEquals(t.original, t.text());
		Assert.assertFalse(t.m.canUndo());
	}

	@Test
	public void testUnprefixedNameTakesDefaultNamespaceInScope() throws Exception {
		// a prefixed element with an unprefixed attribute, below the default namespace urn:d
		Element sub = t.last.getChildren().get(0);
		Assert.assertTrue(t.m.setContentNameAndNamespace(sub, "p:sub"));
		t.m.setAttribute(sub, "k", "v");
		Element added = t.m.addElement(sub, "neu", "v");
		Assert.assertEquals("urn:d", added.getNamespaceURI());
		Assert.assertTrue(t.m.setContentNameAndNamespace(sub, "sub"));
		Assert.assertEquals("urn:d", sub.getNamespaceURI());
		t.assertRoundTrip();
	}

	@Test
	public void testAddComplexElement() throws Exception {
		Element complex = XmlUtils.createComplexElement(t.third, "p:cx", "ch", "cv");
		t.m.addContent(t.third, complex);
		Assert.assertEquals("cv", t.third.getChild("cx", Namespace.getNamespace("urn:p")).getChildText("ch"));
		t.assertRoundTrip();
	}

	@Test
	public void testExistingAttributeIsOverwritten() throws Exception {
		// the overwrite question is asked for qualified names that exist
		Assert.assertTrue(XmlUtils.hasAttribute(t.second, "p:x"));
		Assert.assertFalse(XmlUtils.hasAttribute(t.second, "x"));
		t.m.setAttribute(t.second, "p:x", "z");
		Assert.assertEquals(1, t.second.getAttributes().size());
		Assert.assertEquals("z", t.m.getAttribute(t.second, "p:x").getValue());
		t.assertRoundTrip();
	}

	@Test
	public void testDuplicateInsertedAfter() {
		Content copy = t.m.duplicateInsertContent(t.second);
		Assert.assertEquals(t.root.indexOf(t.second) + 1, t.root.indexOf(copy));
		t.assertRoundTrip();
	}

	@Test
	public void testCopyAndPasteNode() {
		// copied text carries its namespace declarations, so it parses on its own
		String copied = XmlUtils.getAsText(t.second, "UTF-8");
		Document doc = XmlUtils.tryToParseTextForPaste(null, copied, "UTF-8", t.first, t.m.getAsText(), false);
		for (Content content : XmlUtils.getListOfContents(doc)) {
			t.m.addContent(t.first, content);
		}
		Assert.assertEquals("y", t.first.getChild("second").getAttributeValue("x", Namespace.getNamespace("urn:p")));
		t.assertRoundTrip();
	}

	@Test
	public void testPasteForeignTextIntoEmptyElement() {
		// p is declared only in the document, and <sub/> has no end tag
		Element sub = t.last.getChildren().get(0);
		Document doc = XmlUtils.tryToParseTextForPaste(null, "<p:n>v</p:n>text", "UTF-8", sub, t.m.getAsText(), false);
		for (Content content : XmlUtils.getListOfContents(doc)) {
			t.m.addContent(sub, content);
		}
		Assert.assertEquals("urn:p", sub.getChildren().get(0).getNamespaceURI());
		Assert.assertEquals("vtext", sub.getValue());
		t.assertRoundTrip();
	}

	@Test
	public void testDeleteRefusesRootAndSelectsNextSibling() {
		Assert.assertTrue(t.m.isRootElement(t.root));
		Assert.assertFalse(t.m.isRootElement(t.second));
		TreeNode rootNode = new TreeNode(t.root);
		TreeNode[] nodes = { new TreeNode(t.second), new TreeNode(t.third), new TreeNode(t.last) };
		for (TreeNode node : nodes) {
			rootNode.addChild(node);
		}
		Assert.assertSame(nodes[2], RcpTreeUtils.getNextSibling(nodes[1]));
		// the last one has none, so the previous one is taken
		Assert.assertNull(RcpTreeUtils.getNextSibling(nodes[2]));
		Assert.assertSame(nodes[1], RcpTreeUtils.getPreviousSibling(nodes[2]));
	}
}
