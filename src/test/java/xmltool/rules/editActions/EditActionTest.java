package xmltool.rules.editActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;

import xmltool.Operator;

/**
 * Edit actions built from an action config of a rules document.
 */
public class EditActionTest {

	/** Renames directly instead of going through the GUI and undo manager. */
	static class RenamingOperator extends Operator {
		@Override
		public boolean renameContent(Content content, String newName) {
			((Element) content).setName(newName);
			return true;
		}
	}

	private static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	public void renameChildrenRenamesEveryChildElement() throws Exception {
		EditAction action = EditAction.createEditAction(parse("<action><type>renameChildren</type><newName>created</newName></action>"));
		assertTrue(action instanceof RenameChildrenAction);
		Element selected = parse("<task>text<planned/><draft>x</draft></task>");
		action.execute(new RenamingOperator(), selected);
		assertEquals("task", selected.getName());
		assertEquals(2, selected.getChildren("created").size());
		assertEquals("text", selected.getText());
	}

	@Test
	public void renameRenamesSelectedElement() throws Exception {
		EditAction action = EditAction.createEditAction(parse("<action><type>rename</type><newName>done</newName></action>"));
		Element selected = parse("<task><planned/></task>");
		action.execute(new RenamingOperator(), selected);
		assertEquals("done", selected.getName());
		assertEquals("planned", selected.getChildren().get(0).getName());
	}
}
