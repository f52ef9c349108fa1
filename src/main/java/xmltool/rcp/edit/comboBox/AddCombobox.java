/*
 * Builds the editing widgets for one XML attribute or content value and writes edits back through
 * the Operator. addComboBoxCommon is the entry point. It records the parent composite and, when
 * hasTrueFalse is set, builds a combobox whose items come from the config's "type" setting: a
 * constant list, the font list, or values found next to the node in the document. It then lets
 * subclasses add widgets, wires listeners that map the shown label back to its key, and adds a
 * multi-line text field when no combobox is built or the combobox's free-text entry is chosen. The
 * comboboxKeyValues list and the ignoreChanges flag are shared by these steps and by the
 * listeners, and subclasses change the behaviour through the protected hooks.
 */
package xmltool.rcp.edit.comboBox;

import com.obtavio.misc.Pair;
import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.Containers;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.EditPane;
import xmltool.rules.FontDef;
import xmltool.util.rcp.RcpMiscUtils;

public class AddCombobox {
    Operator o = null;
    EditPane editPane = null;
    Combo combobox = null;
    Text textfield = null;
    /**
     * When false no combobox is built and the text field is shown.
     */
    boolean hasTrueFalse = false;
    Composite parentComposite = null;
    /**
     * Pairs of (key stored in the XML, label shown in the combo), filled by initCombobox in item
     * order, so an item index is also an index into this list.
     */
    ArrayList<Pair<String, String>> comboboxKeyValues = new ArrayList<Pair<String, String>>();
    /**
     * Stays true while the widgets are built so the text field's modify listener ignores the
     * initial setText; cleared at the end of addComboBoxCommon.
     */
    boolean ignoreChanges = true;

    public AddCombobox(Operator o, EditPane editPane, boolean hasTrueFalse) {
        this.o = o;
        this.editPane = editPane;
        this.hasTrueFalse = hasTrueFalse;
    }

    protected Composite getCompositeForCombobox() {
        return parentComposite;
    }

    /**
     * Hook for subclasses to add widgets after the combobox; it runs after initCombobox, so
     * comboboxKeyValues is already filled.
     */
    protected void addExtraComponents(Attribute attribute, Content content, String value) {
    }

    public Containers.ComboboxContainer addComboBoxCommon(Element comboboxConfig, Composite composite,
            Object attributeOrContent, Element parentElement, FontDef fontDef) {
        // Must run first, because subclasses create the composite returned by
        // getCompositeForCombobox here.
        setParentComponent(composite);

        // In JDOM an Attribute is not a Content, so at most one of these is non-null, and every
        // write below goes to whichever is set.
        Attribute attribute = attributeOrContent instanceof Attribute ? (Attribute) attributeOrContent : null;
        Content content = attributeOrContent instanceof Content ? (Content) attributeOrContent : null;

        String value = null;
        if (attribute != null) {
            value = XmlUtils.getValue(attribute);
        }
        if (content != null) {
            value = XmlUtils.getValueOrFirstChild(content);
        }

        Containers.ComboboxContainer container = new Containers.ComboboxContainer();

        boolean showTextfield = false;
        int textboxIndex = -1;

        if (hasTrueFalse) {
            // combobox anlegen
            initCombobox(container, getCompositeForCombobox(), comboboxConfig, value, attributeOrContent);
            combobox = container.combobox;
        }
        addExtraComponents(attribute, content, value);
        // Default when no combobox is built; replaced below by the combobox's own decision.
        showTextfield = true;

        if (hasTrueFalse) {
            showTextfield = container.textboxShown;
            textboxIndex = container.textboxIndex;
            // Same list object as the field, because initCombobox stores the field in the
            // container.
            ArrayList<Pair<String, String>> comboboxKeyValues = container.comboboxKeyValues;
            Combo combo = container.combobox;
            combo.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (combo.getSelectionIndex() == -1)
                        return;

                    // Maps the shown label to its position and then to the stored key, e.g. with
                    // the pair ("1", "Yes") selecting Yes writes 1.
                    int index = Utils.findIndexOfValue(comboboxKeyValues, combo.getText());
                    if (attribute != null)
                        o.selectAttributeAfterRefresh(attribute);
                    if (content != null) {
                        o.selectContentAfterRefresh(content);
                    }

                    // When the modify listener has marked this combo it has already applied the
                    // value, so the mark is cleared and the value is not written a second time.
                    if (editPane.getRecentComboModified() == combo) {
                        editPane.setRecentComboModified(null);
                        return;
                    }

                    String item = combo.getItem(index);
                    String value = Utils.findKeyOfValue(comboboxKeyValues, item);
                    applyValue(attribute, content, value);
                }
            });

            if (textboxIndex != -1) {
                // Only combos with a free-text entry get this; each selection also selects the
                // parent element in the file tree.
                combo.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        o.fileTree.selectNode(parentElement, false);
                    }
                });
            }

            combo.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    if (combo.getSelectionIndex() == -1)
                        return;

                    int index = Utils.findIndexOfValue(comboboxKeyValues, combo.getText());
                    // Marks this combo so the selection listener skips writing the same value
                    // again.
                    editPane.setRecentComboModified(combo);

                    String value = null;
                    String item = combo.getItem(index);
                    String key = Utils.findKeyOfValue(comboboxKeyValues, item);
                    // A label with no key is written as the shown text.
                    if (key == null)
                        value = combo.getText();
                    else
                        value = key;
                    applyValue(attribute, content, value);
                }
            });
        }

        if (showTextfield) {
            addTextfield(comboboxConfig, composite, fontDef, attribute, content, value, container);
        }

        // From here on text field edits reach the operator; the initial setText in addTextfield
        // happened while this was still true.
        ignoreChanges = false;

        return container;
    }

    protected void setParentComponent(Composite parent) {
        parentComposite = parent;

    }

    /**
     * Subclasses may override this to change the value before it is stored.
     */
    protected void applyValue(Attribute attribute, Content content, String value) {
        if (attribute != null)
            o.setAttributeValue(attribute, value);
        if (content != null)
            o.setContentValue(content, value);
    }

    private void addTextfield(Element comboboxConfig, Composite composite, FontDef fontDef, Attribute attribute,
            Content content, String value, Containers.ComboboxContainer container) {
        String[] lines = value.split("\n");
        // The height grows 18 pixels per line with a floor of 80, e.g. 6 lines give 108 and 2
        // lines give 80.
        int height = lines.length * 18;
        if (height < 80)
            height = 80;

        try {
            // A numeric "height" child of the config replaces the computed height; a missing or
            // non-numeric one leaves it unchanged.
            height = Integer.parseInt(XmlUtilsCommon.getChildValue(comboboxConfig, "height"));
        }
        catch (Exception e) {
        }

        Label label = new Label(composite, SWT.WRAP);
        label.setText("");
        GridData gridDataValue = new GridData();
        gridDataValue.heightHint = height;
        gridDataValue.horizontalAlignment = GridData.FILL;

        int style = SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
        Text text = RcpMiscUtils.createText(composite, style);
        textfield = text;
        textfield.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Skips the initial setText; later edits go through getTextfieldValue so
                // subclasses can rewrap the text before it is stored.
                if (ignoreChanges)
                    return;
                String value = getTextfieldValue();
                if (attribute != null)
                    o.setAttributeValue(attribute, value);
                if (content != null)
                    o.setContentValue(content, value);
            }
        });

        String error = null;

        if (attribute != null)
            error = o.validation.validate(attribute);

        // The content result would win, but only one of the two nodes is set.
        if (content != null)
            error = o.validation.validate(content);

        // A validation message is shown as a bold red label.
        if (error != null) {
            Label errorLabel = new Label(composite, SWT.NONE);
            errorLabel = new Label(composite, SWT.NONE);
            errorLabel.setForeground(new Color(App.applicationShell.getDisplay(), 255, 0, 0));
            RcpMiscUtils.setBold(errorLabel);
            errorLabel.setText(error);
        }

        applyFont(text, fontDef);
        text.setLayoutData(gridDataValue);

        // Subclasses may strip a wrapper from the stored value before it is shown.
        value = modifyTextfieldInitValue(value);
        text.setText(value);

        text.addMouseListener(getFieldMouseListener());

        // Registers the text with the edit pane under its node so the pane can map this control
        // back to it.
        if (attribute != null) {
            editPane.addControlAttributeMapping(text, attribute);
        }
        if (content != null) {
            editPane.addControlContentMapping(text, content);
        }

        text.addFocusListener(getFieldFocusListener());
        container.text = text;

    }

    protected String modifyTextfieldInitValue(String value) {
        return value;
    }

    protected String getTextfieldValue() {
        return textfield.getText();
    }

    private void initCombobox(Containers.ComboboxContainer container, Composite composite, Element comboboxConfig,
            String value, Object elementOrAttribute) {
        // The config's "type" child picks the item source; a config with none of these three gets
        // an empty read-only combo.
        boolean constant = XmlUtilsCommon.hasChildWithValue(comboboxConfig, "type", "constant");
        boolean special = XmlUtilsCommon.hasChildWithValue(comboboxConfig, "type", "special");
        boolean neighbourValues = XmlUtilsCommon.hasChildWithValue(comboboxConfig, "type", "neighbourValues");

        // Visible dropdown rows default to 15; an "itemsShown" child that parses as an integer
        // replaces that.
        int numberOfItems = 15;
        try {
            numberOfItems = Integer.parseInt(XmlUtilsCommon.getChildValue(comboboxConfig, "itemsShown"));
        }
        catch (Exception e) {
        }

        // Index of the item that stands for free text, where both the combo and the text field are
        // shown; -1 when there is none.
        int textboxIndex = -1; // combobox & textbox
        Combo combobox = null;

        if (constant || special) {
            combobox = RcpMiscUtils.createCombo(composite, L.applyLangSettings(SWT.READ_ONLY));
            if (constant) {
                // Each line is key=label or a bare word used as both, e.g. "1=Yes" adds item Yes
                // with key 1, and "=Other" adds item Other with an empty key and marks it as the
                // free-text entry; text after a second "=" is dropped.
                ArrayList<String> lines = Utils.getValues(comboboxConfig.getChildText("value"));
                int i = 0;
                for (String line : lines) {
                    if (line.contains("=")) {
                        String[] splitted = line.split("=");
                        if (splitted.length > 1) {
                            combobox.add(splitted[1].trim());
                            if (splitted[0].equals(""))
                                textboxIndex = i;
                            comboboxKeyValues.add(new Pair<String, String>(splitted[0].trim(), splitted[1].trim()));
                            // i counts the items added, so textboxIndex matches the combo index.
                            i++;
                        }
                        else {
                            // A line such as "key=" splits into one part and gives an empty item
                            // with an empty key.
                            combobox.add("");
                            comboboxKeyValues.add(new Pair<String, String>("", ""));
                            i++;
                        }
                    }
                    else {
                        combobox.add(line.trim());
                        comboboxKeyValues.add(new Pair<String, String>(line.trim(), line.trim()));
                        i++;
                    }
                }
            }
            else if (special && comboboxConfig.getChildText("value").equals("fonts")) {
                ArrayList<String> fonts = Utils.getListOfFonts();
                for (String font : fonts) {
                    combobox.add(font);
                    comboboxKeyValues.add(new Pair<String, String>(font, font));
                }
            }
        }
        else if (neighbourValues) {
            // An editable combo offering the distinct values found for this node's neighbours;
            // they come from a HashSet, so item order is not fixed.
            combobox = RcpMiscUtils.createCombo(composite, L.applyLangSettings(SWT.NONE));

            HashSet<String> values = new HashSet<String>();
            if (elementOrAttribute instanceof Element)
                XmlUtils.getListOfAllNeighbourValues(o.xmlManager.getDocument().getRootElement(),
                        (Element) elementOrAttribute, values);
            if (elementOrAttribute instanceof Attribute)
                XmlUtils.getListOfAllNeighbourValues(o.xmlManager.getDocument().getRootElement(),
                        (Attribute) elementOrAttribute, values);
            for (String v : values) {
                combobox.add(v);
                comboboxKeyValues.add(new Pair<String, String>(v, v));
            }
        }

        // Only a config with none of the three types reaches here.
        if (combobox == null)
            combobox = RcpMiscUtils.createCombo(composite, L.applyLangSettings(SWT.READ_ONLY));

        combobox.setVisibleItemCount(numberOfItems);

        // The field list goes into the container, so the listeners and this object share one list.
        boolean textboxShown = selectComboboxEntry(value, textboxIndex, combobox, comboboxKeyValues);
        container.combobox = combobox;
        container.comboboxKeyValues = comboboxKeyValues;
        container.textboxIndex = textboxIndex;
        container.textboxShown = textboxShown;
    }

    protected boolean selectComboboxEntry(String value, int textboxIndex, Combo combobox,
            ArrayList<Pair<String, String>> comboboxKeyValues) {
        // Selects the item whose key equals the value and reports whether the text field is
        // needed, e.g. with keys 1, "", 2 and textboxIndex 1, value 2 selects item 2 and returns
        // false, while value 7 or an empty value selects item 1 and returns true.
        int index = Utils.findIndexOfKey(comboboxKeyValues, value);
        if (index != -1) {
            combobox.select(index);
        }

        boolean textboxShown = false;

        // textfeld, wenn
        // * kein combo item gewaehlt ist (combo index == -1), also etwas anderes
        // drinsteht, oder leer.
        // * eine leerzeile gewaehlt ist
        if (textboxIndex != -1 && (index == -1 || "".equals(value))) {
            combobox.select(textboxIndex);
            textboxShown = true;
        }
        return textboxShown;
    }

    protected MouseListener getFieldMouseListener() {
        return editPane.getFieldMouseListener();
    }

    protected FocusListener getFieldFocusListener() {
        return editPane.getFieldFocusListener();
    }

    protected void applyFont(Text text, FontDef fontDef) {
        // Builds a normal-style font from the definition and ties its disposal to the text; null
        // keeps the default font.
        if (fontDef != null) {
            Font font = new Font(App.fontDevice, new FontData(fontDef.getFontName(), fontDef.getFontSize(),
                    SWT.NORMAL));
            text.setFont(font);
            RcpMiscUtils.disposeWith(text, font);
        }

    }
}
