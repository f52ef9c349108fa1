package xmltool.rules.editActions;

import java.util.ArrayList;

import org.jdom2.Element;

import xmltool.Operator;

/**
 * <action><type>renameChildren</type><newName>x</newName></action>: renames every child element
 * of the selected element.
 */
public class RenameChildrenAction extends RenameAction {

    public RenameChildrenAction(Element config) {
        super(config);
    }

    @Override
    public void execute(Operator o, Element selected) {
        // A copy, because renaming may change the live child list.
        for (Element child : new ArrayList<Element>(selected.getChildren())) {
            o.renameContent(child, newName);
        }
    }
}
