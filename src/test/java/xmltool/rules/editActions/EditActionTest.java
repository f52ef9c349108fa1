/*
 * Builds an EditAction from a small action element, runs it on the root of a parsed document and
 * checks which element names changed. RenamingOperator keeps the document in an XmlManager and
 * answers renameContent straight from it, so the action runs without a workbench. The two tests
 * set renameChildren, which renames the selection's child elements, against rename, which renames
 * the selection alone.
 */
package xmltool.rules.editActions;

import java.io.StringReader;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Assert;
import org.junit.Test;

import xmltool.Operator;
import xmltool.XmlManager;

/**
 * Edit actions built from an action config of a rules document.
 */
public class EditActionTest {

	/**
	 * Renames through the XmlManager as Operator.renameContent does; only its GUI steps (tree scroll
	 * position, dirty flag, undo buttons) are left out, as they need the workbench.
	 */
	static class RenamingOperator extends Operator {
		/**
		 * The manager is not kept in a field here; the tests reach the document through the
		 * operator's xmlManager.
		 */
		RenamingOperator(String xml) throws Exception {
			new XmlManager(this).setDocument(new SAXBuilder().build(new StringReader(xml)));
		}

		@Override
		public boolean renameContent(Content content, String newName) {
			return xmlManager.setContentNameAndNamespace(content, newName);
		}

		@Override
		public void actionPerformed() {
		}
	}

	private static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	public void testRenameChildrenRenamesEveryChildElement() throws Exception {
		EditAction action = EditAction.createEditAction(parse("<action><type>renameChildren</type><newName>created</newName></action>"));
		// The root holds a text node and two elements. Expected: both elements become created, the
		// root keeps its name, and its direct text stays text.
		RenamingOperator o = new RenamingOperator("<task>text<planned/><draft>x</draft></task>");
		Element selected = o.xmlManager.getDocument().getRootElement();
		action.execute(o, selected);
		Assert.assertEquals("task", selected.getName());
		Assert.assertEquals(2, selected.getChildren("created").size());
		Assert.assertEquals("text", selected.getText());
	}

	@Test
	public void testRenameRenamesSelectedElement() throws Exception {
		EditAction action = EditAction.createEditAction(parse("<action><type>rename</type><newName>done</newName></action>"));
		RenamingOperator o = new RenamingOperator("<task><planned/></task>");
		Element selected = o.xmlManager.getDocument().getRootElement();
		action.execute(o, selected);
		Assert.assertEquals("done", selected.getName());
		Assert.assertEquals("planned", selected.getChildren().get(0).getName());
	}
}
