/*
 * Builds the value controls for one field row of the edit pane: text fields (optionally with a
 * color-picker button), comboboxes, checkbox lists, help text and rule-driven action rows.
 * Settings come from two sources, the matching display rules and the per-field lists passed to the
 * constructor, and each lookup matches on the field's qualified name. Text fields write every edit
 * back through the Operator as attribute or content values and also receive the edit pane's shared
 * mouse and focus listeners. Fonts and images created here are handed to RcpMiscUtils.disposeWith
 * together with the widget that uses them.
 */
package xmltool.rcp.edit;

import com.obtavio.misc.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.misc.Containers;
import xmltool.misc.RuleUtils;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.CheckboxList;
import xmltool.rcp.EditPane;
import xmltool.rcp.edit.comboBox.AddCombobox;
import xmltool.rcp.edit.comboBox.AddComboboxAndTextfield;
import xmltool.rcp.misc.MultilineConfig;
import xmltool.rules.DisplayRule;
import xmltool.rules.FontDef;
import xmltool.rules.editActions.EditControlRow;
import xmltool.util.rcp.RcpMiscUtils;

public class EditRow {

	Operator o;
	EditPane editPane;

	/**
	 * Display rules whose onMatch sections are read for edit-disabled names, background colors,
	 * other labels and action rows.
	 */
	ArrayList<DisplayRule> matchingRules = new ArrayList<DisplayRule>();

	/**
	 * Searched by getMultilineConfig, where the first exact name match wins.
	 */
	List<MultilineConfig> multilineFields = new ArrayList<MultilineConfig>();
	List<String> disabledFields = new ArrayList<String>();
	/**
	 * Names whose text field gets a color-picker button next to it in addTextField.
	 */
	List<String> colorPickerFields = new ArrayList<String>();
	/**
	 * Searched by getFontDef, where the first entry whose isFor accepts the name wins.
	 */
	List<FontDef> fontDefs = new ArrayList<FontDef>();


	public EditRow(Operator o, EditPane editPane,
			ArrayList<DisplayRule> matchingRules,
			List<MultilineConfig> multilineFields,
			List<String> disabledFields, 
			List<String> colorPickerFields,
			List<FontDef> fontDefs) {

		// The lists are kept by reference, not copied, so later changes the caller makes to them
		// are seen here.
		this.o = o;
		this.editPane = editPane;
		this.matchingRules = matchingRules;
		this.multilineFields = multilineFields;
		this.disabledFields = disabledFields;
		this.colorPickerFields = colorPickerFields;
		this.fontDefs = fontDefs;
	}

	/**
	 * Selected items are the current value split by the delimiter, so "a\nb" with the default
	 * delimiter selects "a" and "b". A "values" list holding only "{templates}" or "{dialogs}" is
	 * replaced by the application's list of that kind.
	 */
	protected static CheckboxList createCheckboxList(ViewPart viewPart,
			Composite composite, Element checkboxListConfig, String value) {

		String delimiter = checkboxListConfig.getChildText("delimiter");
		// getChildText gives null when there is no "delimiter" child, so entries default to one
		// per line.
		if (delimiter == null) {
			delimiter = "\n";
		}

		ArrayList<String> values = Utils.getValues(checkboxListConfig
				.getChildText("values"));
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> selected = Utils.getValues(value, delimiter);

		// fill special placeholders
		if (values.size() == 1 && values.get(0).equals("{templates}")) {
			// The placeholder is expanded only when it is the sole value; next to other values it
			// stays as a literal item.
			items.addAll(App.getTemplateStrings());
		} else if (values.size() == 1 && values.get(0).equals("{dialogs}")) {
			items.addAll(App.getDialogs());
		} else {
			items.addAll(values);
		}

		return new CheckboxList(viewPart, composite, items, selected, delimiter);
	}

	protected Containers.ComboboxContainer addComboBox(Element comboboxConfig,
			Composite composite, Object attributeOrContent, Element parentElement,
			FontDef fontDef) {

		// Both combobox methods create a new helper on each call and pass it the same arguments.
		// They differ only in the helper class used.
		AddCombobox addCombobox = new AddCombobox(o, editPane, true);
		return addCombobox.addComboBoxCommon(comboboxConfig, composite,
				attributeOrContent, parentElement, fontDef);
	}

	protected Containers.ComboboxContainer addComboBoxAndTextfield(
			Element comboboxConfig, Composite composite,
			Object attributeOrContent, Element parentElement, FontDef fontDef) {

		AddComboboxAndTextfield addCombobox = new AddComboboxAndTextfield(o,
				editPane);
		return addCombobox.addComboBoxCommon(comboboxConfig, composite,
				attributeOrContent, parentElement, fontDef);
	}

	/**
	 * With a color picker, the text goes into a three-column wrapper together with a spacer label
	 * and a button; otherwise it goes straight into the parent. Returns the text so the caller can
	 * lay out the rest of the row.
	 */
	protected Text addTextField(Composite parent, String name, String text, boolean multiline,
			boolean wrapLines, boolean disabled, boolean hasSubelements,
			int multilineHeight, MouseListener additionalMouseListener, Attribute attribute, Content content,
			FontDef fontDef) {

		boolean hasColorPicker = colorPickerFields.contains(name);

		Composite valueComposite = null;
		if (hasColorPicker) {
			valueComposite = new Composite(parent, SWT.NONE);
			setBackground(parent, valueComposite);

			GridLayout gridLayout = new GridLayout();
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			// GridLayout's default marginHeight is 5, so these add up to 1 pixel of top and bottom
			// padding around the wrapped text.
			gridLayout.marginBottom = -4;
			gridLayout.marginTop = -4;
			gridLayout.marginLeft = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.makeColumnsEqualWidth = false;
			// The three columns hold the text, the spacer label and the color button.
			if (hasColorPicker)
				gridLayout.numColumns = 3;
			else
				gridLayout.numColumns = 1;
			valueComposite.setLayout(gridLayout);

			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.horizontalIndent = 0;
			gridData.verticalIndent = 0;
			valueComposite.setLayoutData(gridData);
		}


		// Every text field asks for a width of 300 pixels and grabs any extra width.
		GridData gridDataValue = getTextFieldGridData(300);

		Text value;

		if (multiline) {
			int style = SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;

			if (wrapLines) {
				style |= SWT.WRAP;
			}

			if (hasColorPicker) {
				value = RcpMiscUtils.createText(valueComposite, style);
			} else {
				value = RcpMiscUtils.createText(parent, style);
			}

			// Only multiline fields get a fixed height; single-line fields keep their natural
			// height.
			gridDataValue.heightHint = multilineHeight;

		} else {
			if (hasColorPicker) {
				value = RcpMiscUtils.createText(valueComposite, SWT.BORDER);
			} else {
				value = RcpMiscUtils.createText(parent, SWT.BORDER);
			}
		}

		if (disabled) {
			// setEditable keeps the control enabled, so the isEnabled checks in setBackground
			// still recolor a read-only field.
			value.setEditable(false);
		}


		gridDataValue.verticalIndent = 0;
		gridDataValue.grabExcessHorizontalSpace = true;
		gridDataValue.horizontalAlignment = SWT.FILL;

		// Leading and trailing whitespace is dropped for display, and null is shown as an empty
		// field. Because the listener below is added after setText, filling the field does not
		// write a value back.
		if (text != null)
			text = text.trim();
		value.setText(text != null ? text : "");

		value.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {

				// Attribute and content are each updated when they are non-null; content updates
				// also pass the caret position.
				if (attribute != null) {
					o.setAttributeValue(attribute, value.getText());
				}
				if (content != null) {
					o.setContentValue(content, value.getText(), value
							.getCaretPosition());
				}
			}
		});

		if (additionalMouseListener != null) {
			value.addMouseListener(additionalMouseListener);
		}
		
		if (hasColorPicker) {
			Label label_separator = new Label(valueComposite,
					SWT.NONE);
			label_separator.setText(" ");
			setBackground(valueComposite, label_separator);
			
			Button button = new Button(valueComposite, SWT.NONE);
			button.setText(L.get("SELECT_COLOR") + "...");
			button.setImage(RcpMiscUtils.getImageDescriptorApplication("color_wheel.png").createImage());
			// The image is passed to disposeWith along with the button.
			RcpMiscUtils.disposeWith(button, button.getImage());
			button.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// A cancelled picker gives null and leaves the text as it is. Otherwise
					// setText fires the modify listener, so the chosen hex color reaches the
					// document.
					Color color = Utils.showColorPicker(App.applicationShell,
							null, L.get("SELECT_COLOR"));
					if (color == null)
						return;

					String hexString = Utils.getHexString(color);
					value.setText(hexString);
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			GridData gridData = new GridData();
			// The button's height is fixed at 22 pixels and aligned to the top, whatever the
			// text's height.
			gridData.heightHint  = 22;
			gridData.verticalAlignment = SWT.TOP;
			button.setLayoutData(gridData);
		}

		applyFont(value, fontDef);

		value.setLayoutData(gridDataValue);
		// The shared edit-pane listeners are added after any additional mouse listener.
		value.addMouseListener(getFieldMouseListener());
		value.addFocusListener(getFieldFocusListener());

		if (hasSubelements) {
			setBackground(value, EditPane.COLOR_HAS_SUBELEMENTS);
		}

		return value;
	}

	protected void applyFont(Text value, FontDef fontDef) {
		if (fontDef != null) {
			// A new Font is created on each call, in plain style. A null fontDef leaves the text's
			// default font.
			Font font = new Font(App.fontDevice, new FontData(fontDef.getFontName(), fontDef.getFontSize(), SWT.NONE));
			value.setFont(font);
			RcpMiscUtils.disposeWith(value, font);
		}

	}

	/**
	 * Returns null when no configuration has exactly this qualified name.
	 */
	protected MultilineConfig getMultilineConfig(String nameWithNamespace) {

		for (MultilineConfig config : multilineFields) {
			if (config.nameWithNamespace.equals(nameWithNamespace)) {
				return config;
			}
		}

		return null;
	}

	protected void disableSecond(Pair<Control, Control> row, String nameWithNamespace) {

		// The list is read from the rules on every call (path
		// onMatch/allowedOperations/editDisabled); it is not taken from the disabledFields field.
		List<String> disabledFields = RuleUtils.getCollectedLines(matchingRules,
				new String[] { "onMatch", "allowedOperations", "editDisabled" });

		if (disabledFields.contains(nameWithNamespace)) {
			row.second.setEnabled(false);
		}
	}

	/**
	 * Each line has the form "name:color", for example "title:#FF0000" for a red background; the
	 * name may have a prefix, as in "ns:title:#FF0000". When
	 * several lines match, the last one that decodes wins. Lines that fail to decode are ignored
	 * and keep the earlier color.
	 */
	protected void applyBackgroundColors(Pair<Control, Control> row, String nameWithNamespace) {

		List<String> backgroundColors = RuleUtils.getCollectedLines(matchingRules,
				new String[] { "onMatch", "display", "backgroundColors" });

		Display display = o.fileView.getDisplay();

		for (String line : backgroundColors) {
			if (line.trim().length() == 0)
				continue;

			// The lookahead matches only a colon with no further colon after it, so
			// "ns:title:#FF0000" splits into "ns:title" and "#FF0000".
			String[] splitted = line.split(":(?=[^:]*$)");
			if (splitted.length < 2)
				continue;
			if (!nameWithNamespace.equals(splitted[0]))
				continue;

			try {
				// Color.decode reads "#", "0x" or plain decimal numbers; a malformed value throws
				// and is caught below.
				java.awt.Color awtColor = java.awt.Color.decode(splitted[1]);
				Color swtColor = new Color(display, awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue());
				row.getSecond().setBackground(swtColor);
			} catch (Exception e) {
			}
		}
	}

	protected void addHelpText(Composite composite, String helpText) {

		// The empty first label fills the left column so the help text sits in the value column.
		// The bottom spacer spans both columns and is registered with the edit pane as its
		// help-text control.
		Label first = new Label(composite, SWT.WRAP);
		first.setText("");
		setBackground(composite, first);

		Label label = new Label(composite, SWT.WRAP);
		label.setText(helpText);
		setBackground(composite, label);

		Label bottom = new Label(composite, SWT.WRAP);
		bottom.setText("");
		setBackground(composite, bottom);

		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		bottom.setLayoutData(gridData);

		editPane.setHelpTextControl(bottom);
	}

	protected MouseListener getFieldMouseListener() {
		return editPane.getFieldMouseListener();
	}

	protected FocusListener getFieldFocusListener() {
		return editPane.getFieldFocusListener();
	}

	/**
	 * Only the width is set here; callers add alignment and other settings.
	 */
	protected GridData getTextFieldGridData(int width) {
		GridData gridData = new GridData();
		gridData.widthHint = width;
		return gridData;
	}

	/**
	 * Reads the boolean display option for this file and element, using the default when it is not
	 * set. The enabled variant below reads the same way but drives setEnabled.
	 */
	protected static void updateCheckboxChecked(File file, Content elem, String optionKey,
			boolean defaultValue, Action action) {

		boolean value = AppOptions.getDisplayOptionBoolean(file, elem, optionKey,
				defaultValue);
		action.setChecked(value);
	}

	protected static void updateCheckboxEnabled(File file, Content elem, String optionKey,
			boolean defaultValue, Action action) {

		boolean value = AppOptions.getDisplayOptionBoolean(file, elem, optionKey,
				defaultValue);
		action.setEnabled(value);
	}

	protected static void setBackground(Composite parent, Control control)  {
		// Only enabled controls turn white; disabled ones keep their system background.
		if (control.isEnabled())
			control.setBackground(parent.getDisplay()
					.getSystemColor(SWT.COLOR_WHITE));
	}

	protected static void setBackground(Control control, Color color)  {
		if (control.isEnabled())
			control.setBackground(color);
	}

	protected static String getOtherLabel(ArrayList<DisplayRule> matchingRules,
			String elementName) {

		// Returns null when no rule gives showOtherLabels or when it has no entry for this element
		// name.
		String showOtherLabels = RuleUtils.getCondensedChild(matchingRules,
				"showOtherLabels");
		if (showOtherLabels == null)
			return null;

		String label = Utils.getValueOfString(showOtherLabels, elementName);
		if (label == null)
			return null;

		return label;
	}

	protected FontDef getFontDef(String nameWithNamespace) {

		for (FontDef fontDef : fontDefs) {
			if (fontDef.isFor(nameWithNamespace)) {
				return fontDef;
			}
		}

		return null;
	}

	/**
	 * Row elements are collected from onMatch/editActions/row across all matching rules. Rows
	 * without a "for" attribute, or whose "for" does not equal the name exactly, are skipped. The
	 * rest are all built first and then added to the container in the order they were collected.
	 */
	protected void addActionRows(Composite container, String nameWithNamespace) {

		List<Element> rowsElems =  RuleUtils.collectChildren(
				matchingRules, "onMatch", "editActions", "row");

		List<EditControlRow> rows = new ArrayList<EditControlRow>();

		for (Element rowElem : rowsElems) {
			String forName = XmlUtils.getAttributeValue(rowElem, "for");
			if (forName == null) {
				continue;
			}
			if (! nameWithNamespace.equals(forName)) {
				continue;
			}
			rows.add(new EditControlRow(rowElem, o));
		}

		for (EditControlRow row : rows) {
			row.addTo(container);
		}
	}

}
