/*
 * Builds one labelled row of the edit area from an <editItem> config. The constructor turns each
 * child named button into an EditButtonControl. addTo places a wrapping blue-on-white label in the
 * parent, followed by a white, margin-less composite that holds the controls side by side.
 */
package xmltool.rules.editActions;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.misc.XmlUtils;
import xmltool.rcp.EditPane;

/**
 * A labelled row of edit controls, e.g.
 * <editItem label="create accordingly">
    <button label="text">
        <action>
            <type>renameChildren</type>
            <newName>created</newName>
        </action>
    </button>
   </editItem>
 *
 *
 */
public class EditControlRow {
    Operator o;
    String label;
    List<EditControl> editControls = new ArrayList<EditControl>();

    public EditControlRow(Element config, Operator o) {
        this.o = o;
        this.label = XmlUtils.getAttributeValue(config, "label");
        List<Element> children = XmlUtilsCommon.getChildren(config);
        for (Element child : children) {
            String name = XmlUtils.getNameWithNamespace(child);
            // Only children whose namespaced name is exactly button become controls; any other
            // child is skipped without notice.
            if ("button".equals(name)) {
                editControls.add(new EditButtonControl(child, o));
            }
        }
    }

    public void addTo (Composite parent) {
        Label jlabel = new Label(parent, SWT.WRAP);
        // A blank label still creates the Label widget, so the parent always receives a label
        // followed by the composite.
        if (label.trim().length() > 0) {
            jlabel.setText(label+":");
        }
        jlabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        jlabel.setForeground(EditPane.BLUE);

        Composite composite = new Composite(parent, SWT.NONE);

        composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        GridLayout gridLayout = new GridLayout ();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;

        // One column per control keeps all buttons on a single line; for example, three buttons
        // give numColumns 3.
        gridLayout.numColumns = editControls.size();
        composite.setLayout (gridLayout);
        for (EditControl control : editControls) {
            control.addTo(composite);
        }
    }
}
