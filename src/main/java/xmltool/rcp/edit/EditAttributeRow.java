/*
 * Builds one edit pane row for an XML attribute: a name control and a value control. The name
 * control is an editable text when the condensed rules allow it and a label otherwise. The value
 * control is picked from the last matching display-rule configs, in a fixed order: checkbox,
 * combobox, combobox plus textbox, checkbox list, date picker, otherwise a plain text field. Edits
 * flow back through the Operator. The finished pair is then registered with the EditPane for
 * colouring, disabling, selection, shortcuts, help text and action rows.
 */
package xmltool.rcp.edit;

import com.gface.date.DatePickerCombo;
import com.obtavio.misc.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Attribute;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.Containers;
import xmltool.misc.RuleUtils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.CheckboxList;
import xmltool.rcp.EditPane;
import xmltool.rcp.EditPaneHelper;
import xmltool.rcp.misc.DatePickerHandler;
import xmltool.rcp.misc.MultilineConfig;
import xmltool.rules.DisplayRule;
import xmltool.rules.FontDef;
import xmltool.util.rcp.RcpMiscUtils;

public class EditAttributeRow extends EditRow {
	
	public EditAttributeRow(Operator o, EditPane editPane, ArrayList<DisplayRule> matchingRules, List<MultilineConfig> multilineFields, List<String> disabledFields, List<String> colorPickerFields, List<FontDef> fontDefs) {
		super(o, editPane, matchingRules, multilineFields, disabledFields, colorPickerFields, fontDefs);
	}

	public void addAttributeRow(final Composite composite, final Attribute attribute, boolean showOrgNameAsTooltip) {
		// First holds the name control and second the value control; the TAB handler and the later
		// registration steps read them from here.
		final Pair<Control, Control> row = new Pair<Control, Control>();

		String nameWithNamespace = XmlUtils.getNameWithNamespace(attribute);
		
		// special case, the attribute has to be a checkbox
		Element checkboxConfig = RuleUtils.getLastCheckboxConfig(matchingRules, attribute.getName());
		// special case, the attribute has to be a combobox, without any other additional field
		Element comboboxConfig = RuleUtils.getLastComboboxConfig(matchingRules, attribute.getName());
		// special case, a textfield and then a combobox
		Element comboboxAndTextboxConfig = RuleUtils.getLastComboboxAndTextboxConfig(matchingRules, attribute.getName());
		// special case, a <checkboxList>
		Element checkboxListConfig = RuleUtils.getLastCheckboxListConfig(matchingRules, attribute.getName());
		// special case, a <datePicker>
		Element dateConfig = RuleUtils.getLastDateConfig(matchingRules, attribute.getName());
		
		// Without a rule setting attributeNamesEditable, names are editable.
		boolean nameEditable = RuleUtils.getCondensedOption(matchingRules, "attributeNamesEditable", true);
		
		if (nameEditable) {
			// header-section, name of field
			final Text name = RcpMiscUtils.createText(composite, SWT.WRAP | SWT.BORDER);
			name.setText(nameWithNamespace);
			name.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					// TAB moves focus to the value control; row.getSecond() is read when the key
					// is pressed, by which time it has been set further down. Setting doit to
					// false stops the default handling of the key.
					if (e.keyCode == SWT.TAB) {
						editPane.selectControl(row.getSecond());
						e.doit = false;
					}
				}
				public void keyReleased(KeyEvent e) {
				}
			});
			name.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent arg0) {
					String newName = name.getText();
					// The listener fires on every keystroke, so while "xmlnsA" is typed, the
					// partial names "x" to "xmln" are applied and every name from "xmlns" on only
					// brings up the warning.
					if (newName.startsWith("xmlns")) {
						MessageDialog.openWarning(App.applicationShell, L.get("ATTRIBUTE_AS_NAMESPACE_TITLE"), L.get("ATTRIBUTE_AS_NAMESPACE", newName));
					} else {
						o.setAttributeNameAndNamespace(attribute, name.getText());
					}
				}
			});
			name.setLayoutData(getTextFieldGridData(200));
			editPane.registerContextMenuAttrValue(name);
			editPane.addControlAttributeMapping(name, attribute);
			name.addMouseListener(getFieldMouseListener());
			name.addFocusListener(getFieldFocusListener());
			row.setFirst(name);
		} else {
			String tooltip = null;
			String nameShown = nameWithNamespace;
			// A configured label replaces the shown name; the real name then becomes the tooltip,
			// but only when showOrgNameAsTooltip is set, since the tooltip stays null otherwise.
			String otherLabel = getOtherLabel(matchingRules, nameWithNamespace);
			if (otherLabel != null) {
				// replace name by name of config for better readability
				// but show name of origin attribute as tooltip
				tooltip = nameWithNamespace;
				nameShown = otherLabel;
			}
			final Label label = new Label(composite, SWT.WRAP);
			label.setText(nameShown + ":");
			setBackground(composite, label);
			label.setForeground(EditPane.BLUE);
			if (showOrgNameAsTooltip) {
				label.setToolTipText(tooltip);
			}
			GridData gridData = new GridData();
			gridData.verticalAlignment = 8; 
			label.setLayoutData(gridData);
			label.addMouseListener(new MouseListener() {
				public void mouseDoubleClick(MouseEvent e) {
					// nothing to do
				}
	
				public void mouseDown(MouseEvent e) {
					// Pressing the label selects the attribute in the text editor.
					o.fileView.selectAttributeInTextedit(attribute, true);
				}
	
				public void mouseUp(MouseEvent e) {
					// nothing to do
				}
			});
			editPane.addControlAttributeMapping(label, attribute);
			label.addMouseListener(getFieldMouseListener());
			editPane.registerContextMenuAttrLabel(label);
			row.setFirst(label);
		}
		
		if (checkboxConfig != null) {
			final Button button = new Button(composite, SWT.CHECK);
			button.setText(L.get("YES_LOWER"));
			String yesValue = checkboxConfig.getChildText("yesValue");
			String noValue = checkboxConfig.getChildText("noValue");
			// Missing yesValue or noValue children fall back to "true" and "false".
			if (yesValue == null) { yesValue = "true"; }
			if (noValue == null) { noValue = "false"; }
			final String yesFinal = yesValue;
			final String noFinal = noValue;
			// The initial state compares the trimmed value case-insensitively, so " TRUE " shows
			// checked, while a value such as "maybe" shows unchecked, and the first click writes
			// the yes value.
			button.setSelection(attribute.getValue().trim().equalsIgnoreCase(yesFinal));
			button.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent arg0) {/* do nothing */}
				public void widgetSelected(SelectionEvent event) {
					o.selectAttributeAfterRefresh(attribute);
					if (button.getSelection()) {
						o.setAttributeValue(attribute, yesFinal);
					} else {
						o.setAttributeValue(attribute, noFinal);
					}
				}
			});
			row.setSecond(button);
		} else if (comboboxConfig != null) {
			FontDef fontDef = getFontDef(nameWithNamespace);
			Containers.ComboboxContainer comboboxContainer = addComboBox(comboboxConfig, composite, attribute, attribute.getParent(), fontDef);
			// The row's value control is the text field when the container has one, otherwise the
			// combobox.
			row.setSecond(comboboxContainer.text == null ? comboboxContainer.combobox : comboboxContainer.text);
		} else if (comboboxAndTextboxConfig != null) {
			FontDef fontDef = getFontDef(nameWithNamespace);
			Containers.ComboboxContainer comboboxContainer = addComboBoxAndTextfield(comboboxAndTextboxConfig, composite, attribute, attribute.getParent(), fontDef);
			row.setSecond(comboboxContainer.text == null ? comboboxContainer.combobox : comboboxContainer.text);
		} else if (checkboxListConfig != null) {
			CheckboxList checkboxList = createCheckboxList(o.fileView, composite, checkboxListConfig, attribute.getValue());
			checkboxList.setAttribute(o, attribute);
			row.setSecond(checkboxList.getControl());
		} else if (dateConfig != null) {
			// The dateFormat child is passed as is; it is null when the config has no such child.
			final DatePickerHandler handler = new DatePickerHandler(composite, attribute.getValue(), dateConfig.getChildText("dateFormat"));
			handler.setAttribute(o, attribute);
			final DatePickerCombo comboBox = handler.getDateCombo();
			comboBox.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent arg0) {
					// Every change in the date combo writes its text straight into the attribute.
					o.setAttributeValue(attribute, comboBox.getText());
				}
			});
			row.setSecond(comboBox);
			// The date combo uses the text-field layout with 100 as the width argument.
			GridData gridData = getTextFieldGridData(100);
			comboBox.setLayoutData(gridData);
			editPane.addControlAttributeMapping(comboBox, attribute);
			comboBox.addFocusListener(getFieldFocusListener());
		} else {
			String text = attribute.getValue();
			boolean multiline = false;
			boolean wrapLines = false;
			// A plain attribute field is single-line without wrapping and is disabled when its
			// namespaced name is listed in disabledFields.
			boolean disabled = disabledFields.contains(nameWithNamespace);
			Text value = addTextField(composite, nameWithNamespace, text, multiline, wrapLines, disabled, false, -1, null, attribute, null, null);
			// A validation message from o.validation is shown as bold red text after the field; a
			// null result adds nothing.
			String error = o.validation.validate(attribute);
			if (error != null) {
				Label label;
				label = new Label(composite, SWT.NONE);
				label = new Label(composite, SWT.NONE);
				label.setForeground(new Color(App.applicationShell.getDisplay(), 255, 0, 0));
				RcpMiscUtils.setBold(label);
				label.setText(error);
			}
			editPane.registerContextMenuAttrValue(value);
			editPane.addControlAttributeMapping(value, attribute);
			row.setSecond(value);
		}
		
		// Colours and disabling come after the branch so they apply to whichever value control it
		// created.
		applyBackgroundColors(row, nameWithNamespace);
		disableSecond(row, nameWithNamespace);
		editPane.addAttributeRow(row);
		
		// Help text is looked up by the local attribute name, while colours, disabling and actions
		// use the namespaced name.
		String helpText = RuleUtils.getCondensedHelpText(matchingRules, attribute.getName());
		if (helpText != null) {
			addHelpText(composite, helpText);
		}
		
		// Both controls get the same selection and shortcut listeners, so clicking either the name
		// or the value selects the row.
		if (row.getFirst() != null) {
			// add selection listener to label
			EditPaneHelper.addSelectListeners(o, row.getFirst(), editPane.getAttributeRowsSelected(), editPane);
			// add shortcut listener to label
			editPane.addShortcutListener(row.getFirst(), true);
		}
	
		if (row.getSecond() != null) {
			// add selection listener to textfield/combobox
			EditPaneHelper.addSelectListeners(o, row.getSecond(), editPane.getAttributeRowsSelected(), editPane);
			// add shortcut listener to textfield
			editPane.addShortcutListener(row.getSecond(), true);
		}
		
		// Action rows are added last, so they follow the value field and any help text in the
		// composite.
		addActionRows(composite, nameWithNamespace);
	}	
}
