/*
 * Turns a <button> config into an SWT push button inside an edit row. The base constructor builds
 * the click actions from the <action> children. This constructor reads the label and an optional
 * <enabledIf> condition. addTo creates the button and evaluates that condition once against the
 * operator's edit pane to set the enabled state. On click, it hands the actions and the event to
 * the edit pane.
 */
package xmltool.rules.editActions;

import com.obtavio.xml.misc.XmlUtilsCommon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.misc.XmlUtils;
import xmltool.rules.Condition;
import xmltool.rules.ConditionHasChild;
import xmltool.rules.ConditionHasName;

/**
 * A button.
 *
 */
public class EditButtonControl extends EditControl {
    // if this condition is not fullfilled, the button is disabled.
    Condition enabledCondition = null;

    Operator o;

    String label;

    /**
     * Constructor
     *
     * @param buttonConfig <button>
     */
    public EditButtonControl(Element buttonConfig, Operator o) {
        super(buttonConfig);
        this.o = o;
        this.label = XmlUtils.getAttributeValue(buttonConfig, "label");
        // Without <enabledIf>, or with a type other than hasChild or hasName, enabledCondition
        // stays null and addTo leaves the button enabled.
        Element enabledIf = XmlUtilsCommon.getChild(buttonConfig, "enabledIf");
        if (enabledIf != null) {
            String type = XmlUtilsCommon.getChildValue(enabledIf, "type");
            // only on selected type "hasChild": name of child element in a <value1> tag
            String name;
            // only on selected type "hasName": name of element in a <name> tag
            if ("hasChild".equals(type)) {
                name = XmlUtilsCommon.getChildValue(enabledIf, "value1");
                enabledCondition = new ConditionHasChild(name, null);
            }
            else if ("hasName".equals(type)) {
                name = XmlUtilsCommon.getChildValue(enabledIf, "name");
                enabledCondition = new ConditionHasName(name);
            }
        }
    }

    public void addTo (Composite parent) {
        Button button = new Button(parent, SWT.NONE);
        button.setText(label);
        if (enabledCondition != null) {
            // Evaluated only while the button is being created, so the enabled state is fixed
            // until addTo runs again.
            boolean enabled = o.editPane.conditionMatches(enabledCondition);
            button.setEnabled(enabled);
        }
        button.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Nothing runs here directly; the whole action list and the click event go to the
                // edit pane.
                o.editPane.performActions(editActions, e);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }
}
