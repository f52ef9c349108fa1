/*
 * Command-style edit action that reads the new name from the `newName` child of its configuration
 * element once, then renames each selected element to it through the operator.
 */
package xmltool.rules.editActions;

import com.obtavio.xml.misc.XmlUtilsCommon;

import org.jdom2.Element;

import xmltool.Operator;

/**
 * <action><type>rename</type><newName>x</newName></action>: renames the selected element.
 */
public class RenameAction extends EditAction {
    protected String newName;

    public RenameAction(Element config) {
        // Read once at construction, so every later `execute` call uses the same name.
        this.newName = XmlUtilsCommon.getChildValue(config, "newName");
    }

    @Override
    public void execute(Operator o, Element selected) {
        o.renameContent(selected, newName);
    }
}
