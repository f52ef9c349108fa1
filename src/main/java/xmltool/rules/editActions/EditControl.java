package xmltool.rules.editActions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jdom2.Element;

import xmltool.misc.XmlUtils;

/**
 * Base class for input controls such as buttons. Subclasses override addTo.
 *
 */
public class EditControl {
    // gets executed on click
    List<EditAction> editActions = new ArrayList<EditAction>();

    public EditControl(Element config) {
        // One action per <action> child, kept in document order.
        List<Element> actionsElem = XmlUtils.getChildrenUseNamespace(config, "action");
        for (Element current : actionsElem) {
            editActions.add(EditAction.createEditAction(current));
        }
    }

    public void addTo (Composite parent) {
        // do nothing - must be overridden
    }
}
