/*
 * Runs the editing operations of `XmlManager` on a small fixed document and checks both the edited
 * tree and the undo history. `setUp` builds a fresh manager for each test, parses `XML`, caches
 * its nodes in fields and stores the raw serialization as `original` before any edit. The
 * manager's `Operator` is shared across tests: its undo and redo hooks consult the static `veto`
 * flag, so a test can make every undo or redo step refused. `assertRoundTrip` compares raw text,
 * so every edit must also be undone and redone exactly, down to prefixes and declaration order.
 */
package com.obtavio.xml.undo;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;
import com.obtavio.xml.undo.elements.ContentMoved;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.Operator;
import xmltool.TreeNode;
import xmltool.XmlManager;
import xmltool.dialogs.validate.NameValidation;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.XmlUtils;

/**
 * The edits of the edit menu, the tree and the edit pane, through XmlManager. Most tests then
 * undo all to the original text and redo all to the edited text. The Operator keeps its own veto
 * (canRedo); only its GUI callbacks are left out.
 */
public class EditTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * There is no whitespace between siblings, so the root's content indexes are fixed: `first` at
	 * 0, the comment at 1, `second` at 2, the PI at 3, `third` at 4 and `last` at 5. The prefix p
	 * is declared on the root, and `last` declares the default namespace urn:d, which its child
	 * `sub` inherits.
	 */
	private static final String XML = "<root xmlns:p=\"urn:p\" a=\"1\" b=\"2\" c=\"3\">"
			+ "<first>one</first><!--note--><second p:x=\"y\">two</second><?pi data?>"
			+ "<p:third><inner>in</inner></p:third><last xmlns=\"urn:d\"><sub/></last></root>";

	private static Operator operator;
	/**
	 * Static because the anonymous operator, created once per class, has to read it.
	 */
	private static boolean veto;
	XmlManager m;
	Element root, first, second, third, last;
	Comment comment;
	ProcessingInstruction pi;
	String original;

	@BeforeClass
	public static void init() {
		AppSpecific.initTest();
		// `beforeUndo` and `beforeRedo` return `!veto`, so setting `veto` refuses each undo or
		// redo step.
		operator = new Operator() {
			@Override
			public void actionPerformed() {}
			@Override
			public boolean beforeUndo(ActionPerformed action) { return !veto; }
			@Override
			public boolean beforeRedo(ActionPerformed action) { return !veto; }
			@Override
			public void undoPerformed(ActionPerformed action, boolean updateGui) {}
			@Override
			public void redoPerformed(ActionPerformed action, boolean updateGui) {}
		};
	}

	@Before
	public void setUp() throws Exception {
		// Reset here so a test that sets the veto cannot leave it on for the next.
		veto = false;
		m = new XmlManager(operator);
		m.setDocument(new SAXBuilder().build(new StringReader(XML)));
		root = m.getDocument().getRootElement();
		first = root.getChild("first");
		second = root.getChild("second");
		// `third` and `last` are in namespaces, so a lookup by local name alone would miss them.
		third = root.getChild("third", Namespace.getNamespace("urn:p"));
		last = root.getChild("last", Namespace.getNamespace("urn:d"));
		// Index 1 is the comment and index 3 the PI, which holds only because `XML` has no
		// whitespace text between nodes.
		comment = (Comment)root.getContent(1);
		pi = (ProcessingInstruction)root.getContent(3);
		original = text();
	}

	String text() {
		// Raw format adds no indentation or line breaks, so the strings compare exactly.
		return new XMLOutputter(Format.getRawFormat()).outputString(m.getDocument());
	}

	void assertRoundTrip() {
		String edited = text();
		// Without this check, a test whose edits changed nothing would still pass the round trip.
		Assert.assertNotEquals(original, edited);
		while (m.canUndo()) m.undo();
		Assert.assertEquals(original, text());
		while (m.canRedo()) m.redo();
		Assert.assertEquals(edited, text());
	}

	@Test
	public void testAttribute() throws Exception {
		m.deleteAttribute(root.getAttribute("a"));
		m.setAttributeValue(root.getAttribute("b"), "20");
		// `c` is renamed into the prefix p that the root declares, so the rename succeeds and
		// returns true.
		Assert.assertTrue(m.setAttributeNameAndNamespace(root.getAttribute("c"), "p:c"));
		m.setAttribute(second, "p:neu", "v");
		assertRoundTrip();
	}

	@Test
	public void testContentValue() {
		// typing into one field is one record
		m.setContentValue(first, "onex", 4);
		// Each call passes the new text and its length (4, 5, then 6). Consecutive changes to the
		// same node merge into the one record checked below.
		m.setContentValue(first, "onexy", 5);
		m.setContentValue(first, "onexyz", 6);
		Assert.assertEquals(1, m.getActionsPerformed().size());
		m.setContentValue(comment, "other", -1);
		m.setContentValue(pi, "more", -1);
		assertRoundTrip();
	}

	@Test
	public void testName() {
		Assert.assertTrue(m.setContentNameAndNamespace(second, "p:zweite"));
		Assert.assertTrue(m.setContentNameAndNamespace(third, "dritte"));
		Assert.assertTrue(m.setContentNameAndNamespace(pi, "pj"));
		// No q is declared anywhere, so the rename is refused and adds no record.
		Assert.assertFalse(m.setContentNameAndNamespace(first, "q:erste"));
		assertRoundTrip();
	}

	@Test
	public void testAdd() throws Exception {
		m.addElement(root, "p:neu", "v");
		m.insertBefore(new Comment("c"), first);
		// `inner` sits inside `third`, so this adds text one level below the root's children.
		m.addContent(third.getChild("inner"), new Text("t"));
		assertRoundTrip();
	}

	@Test
	public void testDelete() {
		m.deleteContent(second);
		m.deleteContent(comment);
		assertRoundTrip();
	}

	@Test
	public void testMoveToFirstAndLast() {
		// past the comment and first, to the first position
		m.moveBeforeOrAfter(second, first, false);
		Assert.assertEquals(0, root.indexOf(second));
		Assert.assertEquals(1, m.getActionsPerformed().size());
		// True places `first` after `last`, at the end of the root's content.
		m.moveBeforeOrAfter(first, last, true);
		Assert.assertEquals(root.getContentSize() - 1, root.indexOf(first));
		// the last child has nothing to pass on its way down
		new ContentMoved(first, true).redo();
		Assert.assertEquals(root.getContentSize() - 1, root.indexOf(first));
		assertRoundTrip();
	}

	@Test
	public void testNamespace() {
		m.addNamespace(first, "q", "urn:q");
		m.addDefaultNamespace(second, "urn:s");
		// With true, elements that use p, such as `third`, follow the new prefix and URI.
		m.updateNamespaceDec(root, root.getNamespace("p"), "pp", "urn:pp", true);
		Assert.assertEquals("pp:third", third.getQualifiedName());
		Assert.assertEquals("urn:pp", third.getNamespaceURI());
		// Removing `last`'s default namespace leaves `last` in no namespace.
		m.removeNamespace(last, last.getNamespace());
		Assert.assertEquals("", last.getNamespaceURI());
		// After the update, the root declares pp instead of p, so pp is the one removed.
		m.removeNamespace(root, root.getNamespace("pp"));
		assertRoundTrip();
	}

	@Test
	public void testUndoHistoryListsAppliedAndUndoneEntries() {
		// what Extras > Undo history lists, without and with "show undone"
		m.setAttributeValue(root.getAttribute("a"), "10");
		m.setContentValue(first, "uno", -1);
		m.deleteContent(comment);
		// A copy, so the expected list cannot change when the manager's list does.
		ArrayList<ActionPerformed> all = new ArrayList<ActionPerformed>(m.getActionsPerformed());
		Assert.assertEquals(3, all.size());
		// These two undos revert the comment deletion and the value change, leaving only a="10"
		// applied.
		m.undo();
		m.undo();
		Assert.assertEquals(original.replace("a=\"1\"", "a=\"10\""), text());
		// Only the first record is still applied.
		Assert.assertEquals(all.subList(0, 1), m.getUndoActionsOnly());
		// In "show undone" mode, the undone records are listed as well.
		m.setMode(true);
		Assert.assertEquals(all, m.getActionsPerformed());
		// The redo reapplies the value change, so two records are applied while all three are
		// still listed.
		m.redo();
		Assert.assertEquals(all.subList(0, 2), m.getUndoActionsOnly());
		Assert.assertEquals(all, m.getActionsPerformed());
		Assert.assertTrue(text().contains("<first>uno</first><!--note-->"));
	}

	/**
	 * The timeout makes the test fail rather than hang if `undoAll` or `redoAll` keeps retrying a
	 * refused step.
	 */
	@Test(timeout = 5000)
	public void testUndoAllAndRedoAllStopWhenVetoed() {
		m.setAttributeValue(root.getAttribute("a"), "10");
		m.deleteContent(comment);
		String edited = text();
		veto = true;
		// Every undo is refused, so the text stays edited.
		m.undoAll();
		Assert.assertEquals(edited, text());
		veto = false;
		m.undoAll();
		Assert.assertEquals(original, text());
		veto = true;
		// The undos above were allowed, so nothing is applied now and the refused redos leave the
		// original text.
		m.redoAll();
		Assert.assertEquals(original, text());
	}

	@Test
	public void testNewDocumentClearsHistory() throws Exception {
		m.setAttributeValue(root.getAttribute("a"), "x");
		// Replacing the document clears the history in both directions.
		m.setTextAsNewDocument("<x/>");
		Assert.assertFalse(m.canUndo());
		Assert.assertFalse(m.canRedo());
	}

	@Test
	public void testTypingAttributeValueIsOneRecord() {
		m.setAttributeValue(root.getAttribute("a"), "1x");
		m.setAttributeValue(root.getAttribute("a"), "1xy");
		Assert.assertEquals(1, m.getActionsPerformed().size());
		assertRoundTrip();
	}

	@Test
	public void testInvalidNamesAndUndeclaredPrefixRefused() throws Exception {
		// `validate` returns null for a valid name. Otherwise, the first value of the pair is the
		// message text.
		Assert.assertEquals(L.get("NAME_INVALID"), NameValidation.INSTANCE.validate("1abc").getFirst());
		Assert.assertEquals(L.get("INPUT_MISSING"), NameValidation.INSTANCE.validate(" ").getFirst());
		Assert.assertNull(NameValidation.INSTANCE.validate("p:ok"));
		Assert.assertFalse(m.setAttributeNameAndNamespace(root.getAttribute("a"), "1abc"));
		// The prefix q is declared nowhere, so the rename is refused.
		Assert.assertFalse(m.setAttributeNameAndNamespace(root.getAttribute("a"), "q:a"));
		Assert.assertFalse(m.setContentNameAndNamespace(first, "1abc"));
		try {
			m.addElement(root, "q:neu", "v");
			Assert.fail();
		}
		catch (MissingNamespaceException e) {
			// the prefix q is declared nowhere
		}
		// None of the refused edits changed the text or left an undo record.
		Assert.assertEquals(original, text());
		Assert.assertFalse(m.canUndo());
	}

	@Test
	public void testUnprefixedNameTakesDefaultNamespaceInScope() throws Exception {
		// a prefixed element with an unprefixed attribute, below the default namespace urn:d
		Element sub = last.getChildren().get(0);
		Assert.assertTrue(m.setContentNameAndNamespace(sub, "p:sub"));
		// An unprefixed attribute name takes no namespace, unlike the element name added next.
		m.setAttribute(sub, "k", "v");
		// The unprefixed element name takes urn:d, the default namespace that `last` declares,
		// which is in scope at `sub`.
		Element added = m.addElement(sub, "neu", "v");
		Assert.assertEquals("urn:d", added.getNamespaceURI());
		// Renaming back to an unprefixed name puts `sub` in urn:d again, not in no namespace.
		Assert.assertTrue(m.setContentNameAndNamespace(sub, "sub"));
		Assert.assertEquals("urn:d", sub.getNamespaceURI());
		assertRoundTrip();
	}

	@Test
	public void testAddComplexElement() throws Exception {
		// `third` is passed so that the prefix p can be resolved. The result is `p:cx`, with a
		// child `ch` holding "cv".
		Element complex = XmlUtils.createComplexElement(third, "p:cx", "ch", "cv");
		m.addContent(third, complex);
		// The lookup in urn:p shows that the prefix was resolved to its URI.
		Assert.assertEquals("cv", third.getChild("cx", Namespace.getNamespace("urn:p")).getChildText("ch"));
		assertRoundTrip();
	}

	@Test
	public void testExistingAttributeIsOverwritten() throws Exception {
		// the overwrite question is asked for qualified names that exist
		Assert.assertTrue(XmlUtils.hasAttribute(second, "p:x"));
		// `hasAttribute` matches the qualified name, so the local name x alone is not found.
		Assert.assertFalse(XmlUtils.hasAttribute(second, "x"));
		m.setAttribute(second, "p:x", "z");
		// Setting an existing qualified name replaces the value instead of adding a second
		// attribute.
		Assert.assertEquals(1, second.getAttributes().size());
		Assert.assertEquals("z", m.getAttribute(second, "p:x").getValue());
		assertRoundTrip();
	}

	@Test
	public void testDuplicateInsertedAfter() {
		// The copy lands directly after the original.
		Content copy = m.duplicateInsertContent(second);
		Assert.assertEquals(root.indexOf(second) + 1, root.indexOf(copy));
		// This form appends a new instance at the end of the parent.
		Content atEnd = m.duplicateContent(first);
		Assert.assertNotSame(first, atEnd);
		Assert.assertEquals(root.getContentSize() - 1, root.indexOf(atEnd));
		assertRoundTrip();
	}

	@Test
	public void testCopyAndPasteNode() {
		// copied text carries its namespace declarations, so it parses on its own
		String copied = XmlUtils.getAsText(second, "UTF-8");
		Document doc = XmlUtils.tryToParseTextForPaste(null, copied, "UTF-8", first, m.getAsText(), false);
		// Each parsed node is added through the manager, so each one gets its own undo record.
		for (Content content : XmlUtils.getListOfContents(doc)) {
			m.addContent(first, content);
		}
		Assert.assertEquals("y", first.getChild("second").getAttributeValue("x", Namespace.getNamespace("urn:p")));
		assertRoundTrip();
	}

	@Test
	public void testPasteForeignTextIntoEmptyElement() {
		// p is declared only in the document, and <sub/> has no end tag
		Element sub = last.getChildren().get(0);
		// The text holds an element and a trailing text node, so two contents are added.
		Document doc = XmlUtils.tryToParseTextForPaste(null, "<p:n>v</p:n>text", "UTF-8", sub, m.getAsText(), false);
		for (Content content : XmlUtils.getListOfContents(doc)) {
			m.addContent(sub, content);
		}
		Assert.assertEquals("urn:p", sub.getChildren().get(0).getNamespaceURI());
		// `getValue` joins the child's "v" with the following "text".
		Assert.assertEquals("vtext", sub.getValue());
		assertRoundTrip();
	}

	@Test
	public void testNodeTypeRefusedForElementWithChildren() {
		m.setNodeType(pi, NODE_TYPE.COMMENT, "new");
		// The PI's data "data" becomes the text of the comment, which keeps index 3.
		Assert.assertEquals("data", ((Comment)root.getContent(3)).getText());
		String before = text();
		try {
			// `third` has the child `inner`, so the type change is refused with an exception.
			m.setNodeType(third, NODE_TYPE.TEXT, "new");
			Assert.fail();
		}
		catch (RuntimeException e) {
			Assert.assertEquals("Cannot change type of element with content", e.getMessage());
		}
		Assert.assertEquals(before, text());
		// The refused change left the text as it was and added no record beside the first.
		Assert.assertEquals(1, m.getActionsPerformed().size());
		assertRoundTrip();
	}

	@Test
	public void testClearContentsWithAndWithoutChildren() {
		// values of text-only elements and comments; the grandchild stays without children
		m.cleanContentSelective(root, false, false, false, true, false, true, false, false);
		// `first` holds only text, so its value is cleared, while `inner`, below `third`, keeps
		// "in" and the root's attributes stay.
		Assert.assertEquals("", first.getText());
		Assert.assertEquals("", comment.getText());
		Assert.assertEquals("in", third.getChildText("inner"));
		Assert.assertEquals("1", root.getAttributeValue("a"));
		// attributes deleted in the whole subtree
		m.cleanContentSelective(root, true, true, true, false, false, false, false, false);
		Assert.assertTrue(root.getAttributes().isEmpty());
		Assert.assertTrue(second.getAttributes().isEmpty());
		// Only attributes were removed. All four child elements of the root remain.
		Assert.assertEquals(4, root.getChildren().size());
		assertRoundTrip();
	}

	@Test
	public void testEditNamespaceLeavesChildrenWhenNotAsked() {
		// With false, elements that use p keep their prefix and URI even though the root's
		// declaration changed.
		m.updateNamespaceDec(root, root.getNamespace("p"), "pp", "urn:pp", false);
		Assert.assertEquals("p:third", third.getQualifiedName());
		Assert.assertEquals("urn:p", third.getNamespaceURI());
		assertRoundTrip();
	}

	@Test
	public void testDefaultNamespaceAddedAndRemovedOnPrefixedElement() throws Exception {
		// no default namespace in scope of p:i
		m.setDocument(new SAXBuilder().build(new StringReader("<p:r xmlns:p=\"urn:p\"><p:i><c/></p:i></p:r>")));
		// `setDocument` replaced the document, so the baseline has to be taken again.
		original = text();
		Element i = m.getDocument().getRootElement().getChildren().get(0);
		Element c = i.getChildren().get(0);
		// The returned namespace is the one added. The unprefixed `c` now falls under it.
		Namespace d = m.addDefaultNamespace(i, "urn:d");
		Assert.assertEquals("urn:d", c.getNamespaceURI());
		// Removing the declaration restores the exact original text.
		m.removeNamespace(i, d);
		Assert.assertEquals(original, text());
		// The first undo restores the declaration, so `c` is back in urn:d.
		m.undo();
		Assert.assertEquals("urn:d", c.getNamespaceURI());
		m.undo();
		Assert.assertEquals(original, text());
		m.redo();
		m.redo();
		Assert.assertEquals(original, text());
	}

	@Test
	public void testTemplateSavedAndInsertedInAboveBelow() throws Exception {
		String home = System.getProperty("user.home");
		// Templates are stored under the user's home directory, so it is pointed at the temporary
		// folder for this test and restored in `finally`.
		System.setProperty("user.home", folder.getRoot().getPath());
		try {
			// saved from two nodes: a helper root holds copies of both
			ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
			nodes.add(new TreeNode(first));
			nodes.add(new TreeNode(second));
			App.getTemplatesDir().mkdirs();
			XmlUtils.writeToFile(XmlUtils.getNodesInNewDocument(nodes), new File(App.getTemplatesDir(), "two.xml"), "UTF-8");

			// Routes the template insertions into `m`, so they land in its history and the round
			// trip can undo them.
			Operator o = new Operator() {
				@Override
				public void addContent(Element parent, Content content) {
					m.addContent(parent, content);
				}
				@Override
				public void insertBefore(Content content, Content before) {
					m.insertBefore(content, before);
				}
			};
			// In appends the copies of `first` and `second` to `third`'s children.
			App.addTemplate(o, third, "two.xml", App.TEMPLATES_ADD_MODE.In, null);
			// Above inserts the copies before `first`, at the start of the root.
			App.addTemplate(o, first, "two.xml", App.TEMPLATES_ADD_MODE.Above, null);
			// Below with `last` given puts the copies before `last`. Below with null, as in the
			// next call, appends them at the end.
			App.addTemplate(o, third, "two.xml", App.TEMPLATES_ADD_MODE.Below, last);
			App.addTemplate(o, last, "two.xml", App.TEMPLATES_ADD_MODE.Below, null);

			Assert.assertEquals("[inner, first, second]", names(third.getChildren()));
			// Traced from the root's [first, second, third, last] through the three insertions
			// above, this is the expected order.
			Assert.assertEquals("[first, second, first, second, third, first, second, last, first, second]",
					names(root.getChildren()));
			assertRoundTrip();
		}
		finally {
			System.setProperty("user.home", home);
		}
	}

	private static String names(List<Element> elements) {
		ArrayList<String> names = new ArrayList<String>();
		for (Element curr : elements) {
			names.add(curr.getName());
		}
		return names.toString();
	}
}
