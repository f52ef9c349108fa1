/*
 * Command handler for the encoding menu. It takes the encoding name from the clicked item's label,
 * up to its first space, and gives it to the XML manager of App.viewSelected and to that view's
 * open editor, if there is one. It also stores the item's menu in App.encodingMenu.
 */
package xmltool.rcp.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor;

import xmltool.misc.App;

/**
 * handle selection of an encoding from the menu
 */
public class EncodingSelectionHandler extends AbstractHandler  implements IHandler {
	public EncodingSelectionHandler() {
	}
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Event trigger = (Event) event.getTrigger(); 
		MenuItem item = (MenuItem) trigger.widget;
		App.encodingMenu = item.getParent();
		// Only an item that ends up selected acts; an event from an item being unchecked changes
		// nothing.
		if (item.getSelection()) {
			// A label such as "UTF-8 (Unicode)" yields "UTF-8"; a label with no space makes
			// indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
			String encoding = item.getText().substring(0, item.getText().indexOf(" "));
			System.out.println("encoding selected: " + encoding);

			// set to xml manager
			App.viewSelected.o.xmlManager.setEncoding(encoding);
			// set to texteditor
			XMLEditor editor = App.viewSelected.o.getEditor();
			if (editor != null) {
				editor.setEncoding(encoding);
			}
		}
		return null;
	}
}
