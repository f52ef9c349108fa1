/*
 * Combobox editor for script values that adds a language combo offering java and trexq next to the
 * value combobox. The text field shows the script without its java{...} or trexq{...} wrapper, and
 * edits are stored wrapped again in the language selected. Both combos are placed in a two-column
 * composite created when the parent is set. No language combo is built when the value is true or
 * false and matches one of the first two combobox keys; the text is then stored unwrapped.
 */
package xmltool.rcp.edit.comboBox;

import com.obtavio.misc.Pair;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jdom2.Attribute;
import org.jdom2.Content;

import xmltool.Operator;
import xmltool.misc.Utils;
import xmltool.rcp.EditPane;
import xmltool.util.rcp.RcpMiscUtils;

public class AddComboboxAndTextfield extends AddCombobox {
    /**
     * Language combo; it shadows the inherited combobox field, which keeps the value combobox.
     */
    Combo combobox;
    Composite topComposite;
    /**
     * Keeps the language listener from writing while the initial item is chosen.
     */
    boolean ignoreSelection = true;

    public AddComboboxAndTextfield(Operator o, EditPane editPane) {
        // Passes true, so the value combobox is built.
        super(o, editPane, true);
    }

    @Override
    protected Composite getCompositeForCombobox() {
        return topComposite;
    }

    @Override
    protected void setParentComponent(Composite parent) {
        super.setParentComponent(parent);
        // Two columns with no margins, so the value combo and the language combo sit side by side
        // inside the parent.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        topComposite = new Composite(parentComposite, SWT.NONE);
        topComposite.setLayout(layout);
    }

    @Override
    protected void addExtraComponents(Attribute attribute, Content content, String value) {
        int index = Utils.findIndexOfKey(comboboxKeyValues, value);
        // A true or false value at key index 0 or 1 needs no language, so combobox stays null.
        if ((index == 0 || index == 1) && ("true".equals(value) || "false".equals(value))) {
            return;
        }

        combobox = RcpMiscUtils.createCombo(topComposite, SWT.READ_ONLY);
        combobox.add("java");
        combobox.add("trexq");
        combobox.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (combobox.getSelectionIndex() == -1)
                    return;
                if (ignoreSelection)
                    return;

                String value = null;
                // Rewraps the current text in the chosen language, e.g. text a() with trexq gives
                // trexq{a()}.
                if (combobox.getSelectionIndex() == 0) {
                    value = "java{" + textfield.getText() + "}";
                }
                if (combobox.getSelectionIndex() == 1) {
                    value = "trexq{" + textfield.getText() + "}";
                }
                if (attribute != null)
                    o.setAttributeValue(attribute, value);
                if (content != null)
                    o.setContentValue(content, value);
            }
        });

        // The stored prefix picks the initial language; any other value defaults to java.
        if (value.startsWith("java{")) {
            combobox.select(0);
        }
        else if (value.startsWith("trexq{")) {
            combobox.select(1);
        }
        else
            combobox.select(0);

        ignoreSelection = false;
    }

    @Override
    protected String modifyTextfieldInitValue(String value) {
        // Removes the prefix and everything from the last closing brace on, e.g. java{f(x)}
        // becomes f(x); without a closing brace only the prefix is removed.
        if (value.startsWith("java{")) {
            value = value.substring("java{".length());
            int lastIndex = value.lastIndexOf("}");
            if (lastIndex != -1)
                value = value.substring(0, lastIndex);
        }
        if (value.startsWith("trexq{")) {
            value = value.substring("trexq{".length());
            int lastIndex = value.lastIndexOf("}");
            if (lastIndex != -1)
                value = value.substring(0, lastIndex);
        }
        return value;
    }

    @Override
    protected String getTextfieldValue() {
        String value = textfield.getText();
        // Without a language combo the text is stored as it is.
        if (combobox == null)
            return value;
        if (combobox.getSelectionIndex() == 0)
            return "java{" + value + "}";
        if (combobox.getSelectionIndex() == 1)
            return "trexq{" + value + "}";
        return value;

    }

    @Override
    protected boolean selectComboboxEntry(String value, int textboxIndex, Combo combobox,
            ArrayList<Pair<String, String>> comboboxKeyValues) {
        // Delegates when the value combobox is configured; otherwise it reports that the text
        // field is shown.
        if (hasTrueFalse)
            return super.selectComboboxEntry(value, textboxIndex, combobox, comboboxKeyValues);
        else
            return true;
    }
}
