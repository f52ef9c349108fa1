/*
 * Creates edit actions from an <action> config according to its <type> child, and keeps the
 * triggering selection event for subclasses; the base execute does nothing.
 */
package xmltool.rules.editActions;

import com.obtavio.xml.misc.XmlUtilsCommon;

import org.eclipse.swt.events.SelectionEvent;
import org.jdom2.Element;

import xmltool.Operator;

/**
 * Non-UI edit action (applied to one element).
 *
 */
public class EditAction {
    protected SelectionEvent selectionEvent;
    
    public static EditAction createEditAction (Element elem) {
        String type = XmlUtilsCommon.getChildValue(elem, "type");
        if ("renameChildren".equals(type)) {
            return new RenameChildrenAction(elem);
        }
        if ("rename".equals(type)) {
            return new RenameAction(elem);
        }
        // Any other or missing type is only printed, and null is returned to the caller.
        System.out.println("Cannot create edit action for type: "+type);
        return null;
    }
    
    public void execute(Operator o, Element selected) {
        
    }

    public void setSelectionEvent(SelectionEvent e) {
        this.selectionEvent = e;
    }
}
