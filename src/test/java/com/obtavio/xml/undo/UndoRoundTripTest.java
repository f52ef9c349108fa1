package com.obtavio.xml.undo;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.consumer.Global;

import java.io.StringReader;

import org.jdom2.Comment;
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
import org.junit.Test;

import xmltool.Operator;
import xmltool.XmlManager;

/**
 * Each test edits through XmlManager, then undoes all to the original text and redoes all to the
 * edited text. The Operator keeps its own veto (canRedo); only its GUI callbacks are left out.
 * EditJobs2Test reuses this fixture, so its members are package-visible.
 */
public class UndoRoundTripTest {

	private static final String XML = "<root xmlns:p=\"urn:p\" a=\"1\" b=\"2\" c=\"3\">"
			+ "<first>one</first><!--note--><second p:x=\"y\">two</second><?pi data?>"
			+ "<p:third><inner>in</inner></p:third><last xmlns=\"urn:d\"><sub/></last></root>";

	private static Operator operator;
	XmlManager m;
	Element root, first, second, third, last;
	Comment comment;
	ProcessingInstruction pi;
	String original;

	@BeforeClass
	public static void init() {
		Global.appSpecific = new AppSpecific();
		operator = new Operator() {
			@Override
			public void actionPerformed() {}
			@Override
			public boolean beforeUndo(ActionPerformed action) { return true; }
			@Override
			public boolean beforeRedo(ActionPerformed action) { return true; }
			@Override
			public void undoPerformed(ActionPerformed action, boolean updateGui) {}
			@Override
			public void redoPerformed(ActionPerformed action, boolean updateGui) {}
		};
	}

	@Before
	public void setUp() throws Exception {
		m = new XmlManager(operator);
		m.setDocument(new SAXBuilder().build(new StringReader(XML)));
		root = m.getDocument().getRootElement();
		first = root.getChild("first");
		second = root.getChild("second");
		third = root.getChild("third", Namespace.getNamespace("urn:p"));
		last = root.getChild("last", Namespace.getNamespace("urn:d"));
		comment = (Comment)root.getContent(1);
		pi = (ProcessingInstruction)root.getContent(3);
		original = text();
	}

	String text() {
		return new XMLOutputter(Format.getRawFormat()).outputString(m.getDocument());
	}

	void assertRoundTrip() {
		String edited = text();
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
		Assert.assertTrue(m.setAttributeNameAndNamespace(root.getAttribute("c"), "p:c"));
		m.setAttribute(second, "p:neu", "v");
		assertRoundTrip();
	}

	@Test
	public void testContentValue() {
		// typing into one field is one record
		m.setContentValue(first, "onex", 4);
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
		Assert.assertFalse(m.setContentNameAndNamespace(first, "q:erste"));
		assertRoundTrip();
	}

	@Test
	public void testAdd() throws Exception {
		m.addElement(root, "p:neu", "v");
		m.insertBefore(new Comment("c"), first);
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
		m.moveBeforeOrAfter(first, last, true);
		Assert.assertEquals(root.getContentSize() - 1, root.indexOf(first));
		assertRoundTrip();
	}

	@Test
	public void testNamespace() {
		m.addNamespace(first, "q", "urn:q");
		m.addDefaultNamespace(second, "urn:s");
		m.updateNamespaceDec(root, root.getNamespace("p"), "pp", "urn:pp", true);
		m.removeNamespace(last, last.getNamespace());
		Assert.assertEquals("", last.getNamespaceURI());
		m.removeNamespace(root, root.getNamespace("pp"));
		assertRoundTrip();
	}

	@Test
	public void testNewDocumentClearsHistory() throws Exception {
		m.setAttributeValue(root.getAttribute("a"), "x");
		m.setTextAsNewDocument("<x/>");
		Assert.assertFalse(m.canUndo());
		Assert.assertFalse(m.canRedo());
	}
}
