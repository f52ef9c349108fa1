package com.obtavio.xml.undo;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.Operator;
import xmltool.TreeNode;
import xmltool.misc.App;
import xmltool.misc.XmlUtils;

/**
 * Edit jobs of the second half of the edit menu: node type, clear contents, namespaces and
 * templates, on the document of UndoRoundTripTest.
 */
public class EditJobs2Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UndoRoundTripTest t = new UndoRoundTripTest();

	@BeforeClass
	public static void init() {
		UndoRoundTripTest.init();
	}

	@Before
	public void setUp() throws Exception {
		t.setUp();
	}

	@Test
	public void testNodeTypeRefusedForElementWithChildren() {
		t.m.setNodeType(t.pi, NODE_TYPE.COMMENT, "new");
		Assert.assertEquals("data", ((Comment)t.root.getContent(3)).getText());
		String before = t.text();
		try {
			t.m.setNodeType(t.third, NODE_TYPE.TEXT, "new");
			Assert.fail();
		}
		catch (RuntimeException e) {
			// only text-only elements change type
		}
		Assert.assertEquals(before, t.text());
		Assert.assertEquals(1, t.m.getActionsPerformed().size());
		t.assertRoundTrip();
	}

	@Test
	public void testClearContentsWithAndWithoutChildren() {
		// values of text-only elements and comments; the grandchild stays without children
		t.m.cleanContentSelective(t.root, false, false, false, true, false, true, false, false);
		Assert.assertEquals("", t.first.getText());
		Assert.assertEquals("", t.comment.getText());
		Assert.assertEquals("in", t.third.getChildText("inner"));
		Assert.assertEquals("1", t.root.getAttributeValue("a"));
		// attributes deleted in the whole subtree
		t.m.cleanContentSelective(t.root, true, true, true, false, false, false, false, false);
		Assert.assertTrue(t.root.getAttributes().isEmpty());
		Assert.assertTrue(t.second.getAttributes().isEmpty());
		Assert.assertEquals(4, t.root.getChildren().size());
		t.assertRoundTrip();
	}

	@Test
	public void testEditNamespaceUpdatesChildrenOnlyWhenAsked() throws Exception {
		t.m.updateNamespaceDec(t.root, t.root.getNamespace("p"), "pp", "urn:pp", true);
		Assert.assertEquals("pp:third", t.third.getQualifiedName());
		Assert.assertEquals("urn:pp", t.third.getNamespaceURI());
		t.setUp();
		t.m.updateNamespaceDec(t.root, t.root.getNamespace("p"), "pp", "urn:pp", false);
		Assert.assertEquals("p:third", t.third.getQualifiedName());
		Assert.assertEquals("urn:p", t.third.getNamespaceURI());
		t.assertRoundTrip();
	}

	@Test
	public void testDefaultNamespaceAddedAndRemovedOnPrefixedElement() throws Exception {
		// no default namespace in scope of p:i
		t.m.setDocument(new SAXBuilder().build(new StringReader("<p:r xmlns:p=\"urn:p\"><p:i><c/></p:i></p:r>")));
		t.original = t.text();
		Element i = t.m.getDocument().getRootElement().getChildren().get(0);
		Element c = i.getChildren().get(0);
		Namespace d = t.m.addDefaultNamespace(i, "urn:d");
		Assert.assertEquals("urn:d", c.getNamespaceURI());
		t.m.removeNamespace(i, d);
		Assert.assertEquals(t.original, t.text());
		t.m.undo();
		Assert.assertEquals("urn:d", c.getNamespaceURI());
		t.m.undo();
		Assert.assertEquals(t.original, t.text());
		t.m.redo();
		t.m.redo();
		Assert.assertEquals(t.original, t.text());
	}

	@Test
	public void testTemplateSavedAndInsertedInAboveBelow() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getPath());
		try {
			AppSpecific.initTest();
			// saved from two nodes: a helper root holds copies of both
			ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
			nodes.add(new TreeNode(t.first));
			nodes.add(new TreeNode(t.second));
			App.getTemplatesDir().mkdirs();
			XmlUtils.writeToFile(XmlUtils.getNodesInNewDocument(nodes), new File(App.getTemplatesDir(), "two.xml"), "UTF-8");

			Operator o = new Operator() {
				@Override
				public void addContent(Element parent, Content content) {
					t.m.addContent(parent, content);
				}
				@Override
				public void insertBefore(Content content, Content before) {
					t.m.insertBefore(content, before);
				}
			};
			App.addTemplate(o, t.third, "two.xml", App.TEMPLATES_ADD_MODE.In, null);
			App.addTemplate(o, t.first, "two.xml", App.TEMPLATES_ADD_MODE.Above, null);
			App.addTemplate(o, t.third, "two.xml", App.TEMPLATES_ADD_MODE.Below, t.last);
			App.addTemplate(o, t.last, "two.xml", App.TEMPLATES_ADD_MODE.Below, null);

			Assert.assertEquals("[inner, first, second]", names(t.third.getChildren()));
			Assert.assertEquals("[first, second, first, second, third, first, second, last, first, second]",
					names(t.root.getChildren()));
			t.assertRoundTrip();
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
