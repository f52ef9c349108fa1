/*
 * Builds one two-column row of the edit pane for a single XML content node. The first control is
 * the element name, shown as an editable text field or a read-only label, or a kind label for
 * text, comment and CDATA nodes. The second control edits the value and is picked from the
 * matching display rules in a fixed priority: checkbox, combobox, combobox with textbox, checkbox
 * list, image list, date, and otherwise a text field. Edits go back through the Operator. Each
 * control is registered with the EditPane for content mapping, context menus, selection,
 * drill-down and shortcuts.
 */
package xmltool.rcp.edit;

import com.gface.date.DatePickerCombo;
import com.obtavio.misc.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.jdom2.Content;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.misc.Containers;
import xmltool.misc.RuleUtils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.CheckboxList;
import xmltool.rcp.EditPane;
import xmltool.rcp.EditPaneHelper;
import xmltool.rcp.ImageList;
import xmltool.rcp.misc.DatePickerHandler;
import xmltool.rcp.misc.MultilineConfig;
import xmltool.rules.DisplayRule;
import xmltool.rules.FontDef;
import xmltool.util.rcp.RcpMiscUtils;

//-----------------------------------------------------------------------------
// EditContentRow
//-----------------------------------------------------------------------------

public class EditContentRow extends EditRow
	{
	//--- constructor ---------------------------------------------------------
	
	public EditContentRow (Operator o, EditPane editPane, ArrayList<DisplayRule>matchingRules, List<MultilineConfig> multilineFields, List<String> disabledFields, List<String> colorPickerFields, List<FontDef> fontDefs)
		{
		super (o, editPane, matchingRules, multilineFields, disabledFields, colorPickerFields, fontDefs);
		} // EditContentRow()
	
	//--- addContentRow() -----------------------------------------------------
	
	public void addContentRow (Composite composite, final Content content, boolean hasName, boolean showOrgNameAsTooltip, boolean dynamicMultiline)
		{		
		// First holds the name control and second holds the value control. The pair is final so
		// that anonymous listeners, such as the Tab handler below, can read the second control,
		// which is only set later in this method.
		final Pair <Control,Control> row = new Pair ();
		String orgName = XmlUtils.getNameWithoutNamespace (content);
		String orgNameWithNamespace = XmlUtils.getNameWithNamespace (content);
		final String orgValue = XmlUtils.getValueOrFirstChild (content);
		
		// Each lookup takes the last matching rule config for the name without namespace. At most
		// one of them is used, in the order of the if/else chain below.
		Element ruleCheckBox= RuleUtils.getLastCheckboxConfig (matchingRules, orgName);
		Element ruleCombobox= RuleUtils.getLastComboboxConfig (matchingRules, orgName);
		Element ruleComboboxAndTextbox= RuleUtils.getLastComboboxAndTextboxConfig (matchingRules, orgName);
		Element ruleCheckboxList= RuleUtils.getLastCheckboxListConfig (matchingRules, orgName);
		Element ruleImageList= RuleUtils.getLastImageListConfig (matchingRules, orgName);
		Element ruleDate= RuleUtils.getLastDateConfig (matchingRules, orgName);
		boolean has_subelements= XmlUtils.hasSubelements (content);

		if (hasName == true)
			{			
			final Control label;
			final GridData gridData;
			// Names are editable unless the condensed rule option turns this off; the default is
			// true.
			boolean editable = RuleUtils.getCondensedOption (matchingRules, "elementNamesEditable", true);
			
			if (editable == true)
				{
				final Text name = RcpMiscUtils.createText (composite, SWT.BORDER | SWT.WRAP);
				name.setText (orgNameWithNamespace);
				name.addKeyListener (new KeyListener()
					{
					public void keyPressed (KeyEvent e)
						{
						// Tab moves focus from the name field straight to this row's value
						// control, and doit=false suppresses SWT's normal traversal.
						if (e.keyCode == SWT.TAB)
							{
							editPane.selectControl (row.getSecond()); // NOTE: getSecond() is the data field, e.g. a text field
							e.doit= false;
							}
						}
					public void keyReleased (KeyEvent e) {}
					});
				name.addModifyListener (new ModifyListener()
					{
					public void modifyText (@SuppressWarnings("unused") ModifyEvent event)
						{
						// Every modification renames the node, so the name and namespace prefix
						// are taken from the current text as typed.
						o.setContentNameAndNamespace (content, name.getText());
						}
					});	
				label= name;
				gridData= getTextFieldGridData (200);
				editPane.addControlContentMapping (name, content);	
				name.addMouseListener (getFieldMouseListener());
				editPane.registerContextMenuContentName (name);		
				
				name.addFocusListener (getFieldFocusListener());
					
				row.setFirst (name);
				}
			else
				{
				String tooltip= null;
				String label_text = orgNameWithNamespace;

				// A rule-supplied label replaces the shown name, and the real name becomes the
				// tooltip. Without such a label the tooltip stays null, and it is only applied
				// when showOrgNameAsTooltip is set.
				String other_label= getOtherLabel (matchingRules, orgNameWithNamespace);
				if (other_label != null)
					{
					tooltip= orgNameWithNamespace;
					label_text= other_label;
					}
				
				final Label label2= new Label (composite, SWT.WRAP);
				label2.setText (label_text + ":");
				setBackground (composite, label2);
				label2.setForeground (EditPane.BLUE);
				if (showOrgNameAsTooltip == true) label2.setToolTipText (tooltip);
				label= label2;
				gridData= new GridData();
				label2.addMouseListener (new MouseListener()
					{					
					@Override
					public void mouseDown (MouseEvent event)
						{
						// Clicking the read-only label selects the same node in the text editor
						// view.
						o.fileView.selectContentInTextedit (content, true);
						}
					
					public void mouseUp (@SuppressWarnings("unused") MouseEvent e) {}						
					public void mouseDoubleClick (@SuppressWarnings("unused") MouseEvent e) {}
					});
				editPane.addControlContentMapping (label2, content);
				label2.addMouseListener (getFieldMouseListener());
				editPane.registerContextMenuContentLabel (label2);	
				
				row.setFirst (label2);
				}
			gridData.verticalAlignment= 8;				
			label.setLayoutData (gridData);
						
			// Only the editable text field gets the has-subelements background; a Label keeps the
			// composite background set above.
			if (has_subelements == true)
				{
				if (label instanceof Text)
					setBackground (label, EditPane.COLOR_HAS_SUBELEMENTS);
				}
			}
		else
			{
			Label label= new Label (composite, SWT.WRAP);

			String text=null;
			if (XmlUtils.isText (content) == true)
				{
				// Rule labels are looked up under the pseudo-names "(text)", "(comment)" and
				// "(cdata)", and override the localized default for that node kind.
				String other_label= getOtherLabel (matchingRules, "(text)");	
				text= (other_label != null) ? other_label : L.get ("TEXT");
				}
			else if (XmlUtils.isComment (content) == true)
				{
				String other_label= getOtherLabel (matchingRules, "(comment)");	
				text= (other_label != null) ? other_label : L.get ("COMMENT");
				}
			else if (XmlUtils.isCDATA (content) == true)
				{
				String other_label= getOtherLabel (matchingRules, "(cdata)");	
				text= (other_label != null) ? other_label : L.get ("CDATA");
				}
			label.setText (text + ":");
			setBackground (composite, label);		
			label.setForeground (EditPane.BLUE);

			editPane.addControlContentMapping (label, content);						
			label.addMouseListener (getFieldMouseListener());	
			editPane.registerContextMenuContentLabel (label);	
			
			row.setFirst (label);
			}
		
		if (ruleCheckBox != null)
			{
			final Button button= new Button (composite, SWT.CHECK);
			
			final String yesFinal, noFinal;
			String yesValue= ruleCheckBox.getChildText ("yesValue");
			// Missing yesValue and noValue default to "true" and "false". The box is checked only
			// when the trimmed value equals the yes value exactly, so " true " checks it and
			// "TRUE" does not.
			String noValue= ruleCheckBox.getChildText ("noValue");
			String text= ruleCheckBox.getChildText ("text");
			if (text == null) text= L.get ("YES_LOWER");
			button.setText (text); 
			
			if (yesValue == null) yesValue= "true";
			if (noValue == null) noValue= "false";			
			yesFinal= yesValue; noFinal= noValue;	
			button.setSelection (XmlUtils.getValueOrFirstChild (content).trim().equals (yesFinal));
				
			button.addSelectionListener (new SelectionListener()
				{
				public void widgetDefaultSelected (@SuppressWarnings("unused") SelectionEvent e) {}
					
				public void widgetSelected (@SuppressWarnings("unused") SelectionEvent e)
					{
					// Selection of this node is requested before its value is written; the written
					// value is always exactly one of the two configured strings.
					o.selectContentAfterRefresh (content);
					if (button.getSelection())
						{
						o.setContentValue (content, yesFinal);
						}
					else
						{
						o.setContentValue (content, noFinal);						
						}
					}
				});
						
			row.setSecond (button);
			}
		else
			{
			if (ruleCombobox != null)
				{
				FontDef fontDef= getFontDef (orgNameWithNamespace);
				
				Containers.ComboboxContainer container= addComboBox (ruleCombobox, composite, content, content.getParentElement(), fontDef);
				
				// The row uses the text part when the container has one, else the combobox, so Tab
				// from the name lands on the typed part.
				row.setSecond (container.text == null ? container.combobox : container.text);
				}
			else if (ruleComboboxAndTextbox != null)
				{
				FontDef fontDef= getFontDef (orgNameWithNamespace);
				
				Containers.ComboboxContainer container= addComboBoxAndTextfield (ruleComboboxAndTextbox, composite, content, content.getParentElement(), fontDef);
								
				row.setSecond (container.text == null ? container.combobox : container.text);
				}
			else if (ruleCheckboxList != null)
				{
				CheckboxList list = createCheckboxList (o.fileView, composite, ruleCheckboxList, orgValue);
				list.setContent (o, content);				
				row.setSecond (list.getControl());
				}
			else if (ruleImageList != null)
				{				
				ImageList imageList = new ImageList (composite, o.fileView, content, o);
				
				// The image directory is the rule's "subdir" child, appended to the application
				// directory path.
				String pfad = App.getApplicationDir().getAbsolutePath() + "/" + ruleImageList.getChildText ("subdir");
				File f = new File (pfad);
				imageList.reloadEntries(f);		
				row.setSecond (imageList.getControl());
				}
			else if (ruleDate != null)
				{
				DatePickerHandler dateHandler= new DatePickerHandler (composite, orgValue, ruleDate.getChildText ("dateFormat"));
				dateHandler.setContent (o, content);
				
				final DatePickerCombo comboBox= dateHandler.getDateCombo();
				
				comboBox.addModifyListener (new ModifyListener()
					{
					public void modifyText (@SuppressWarnings("unused") ModifyEvent event)
						{
						// The caret position, taken as the x of the combo's selection, is passed
						// along with the new text.
						o.setContentValue (content, comboBox.getText(), comboBox.getSelection().x);
						}
					});	
				
				row.setSecond (comboBox);
				
				GridData gridData = getTextFieldGridData (100);
				comboBox.setLayoutData (gridData);
				editPane.addControlContentMapping (comboBox, content);
				comboBox.addFocusListener (getFieldFocusListener());
				}
			else
				{
				// Multiline and height are decided in steps. With dynamicMultiline, a value with
				// embedded newlines is multiline at 20 pixels per line with a floor of 150: 12
				// lines give 240, and 3 lines give 60, raised to 150. split drops trailing empty
				// strings, so "a\nb\n" counts 2 lines.
				final int MULTILINE_HEIGHT_DEFAULT= 150;
				
				String value= XmlUtils.getValueOrFirstChild (content);
				boolean multiline= false;
				int multilineHeight = MULTILINE_HEIGHT_DEFAULT;

				multiline = AppOptions.getDisplayOptionBoolean (o.file, content, "isMultiline", false);
		
				if (dynamicMultiline == true && value.contains ("\n") == true)
					{
					multiline = true;
					String[] lines = value.split ("\n");
					multilineHeight = 20 * lines.length;
					if (multilineHeight < MULTILINE_HEIGHT_DEFAULT) multilineHeight = MULTILINE_HEIGHT_DEFAULT;
					}

				if (multiline == true)
					{
					// When already multiline, the stored valueHeight display option overrides the
					// computed height. Otherwise a multiline config for this name can switch it on
					// with its own height.
					multilineHeight = AppOptions.getDisplayOptionInt (o.file, content, "valueHeight", multilineHeight);
					}				
				else
					{
					// check for multiline, as specified in config
					MultilineConfig config= getMultilineConfig (orgName);
					if (config != null)
						{
						multiline= true;
						multilineHeight = config.height;
						}
					}
			
				// if the contents include a line separator, treat the value as multi-line, regardless
				// the [isMultiline] setting
				multiline = (multiline || XmlUtils.isMultiline (content));
				
				boolean wrapLines = AppOptions.getDisplayOptionBoolean (o.file, content, "wrap", true);
			
				// Fields are disabled by their name without namespace.
				final boolean disabled= disabledFields.contains (orgName);			
			
				// Clicking the field syncs the pane's isMultiline and wrap toggles with this
				// node's stored options. The wrap action is enabled according to isMultiline.
				MouseListener mouseListener= new MouseListener()
					{
					public void mouseDown (@SuppressWarnings("unused") MouseEvent e)
						{
						updateCheckboxChecked (o.file, content, "isMultiline", false, editPane.getIsMultilineAction());			
						updateCheckboxChecked (o.file, content, "wrap", true, editPane.getWrapAction());
						updateCheckboxEnabled (o.file, content, "isMultiline", false,  editPane.getWrapAction());
						}
					public void mouseUp (@SuppressWarnings("unused") MouseEvent e) {}						
					public void mouseDoubleClick (@SuppressWarnings("unused") MouseEvent e) {}					
					};
				
				FontDef fontDef= getFontDef (orgNameWithNamespace);
				
				final Text text = addTextField (composite, orgNameWithNamespace, value, multiline, wrapLines, disabled, has_subelements, multilineHeight, mouseListener, null, content, fontDef);
				
				// A non-null validation result is shown as red text in labels added after the
				// value field.
				String errorText= o.validation.validate (content);
				if (errorText != null)
					{
					Label label = new Label (composite, SWT.NONE);
					label = new Label (composite, SWT.NONE);
					label.setForeground (new Color (App.applicationShell.getDisplay(), 255, 0, 0));
					label.setText (errorText);
					}
				
				editPane.registerContextMenuContentValue (text);	
				editPane.addControlContentMapping (text, content);
				
				row.setSecond (text);
				}
			}			
	
		// Background colors and disabling are applied by name to the finished pair before it is
		// registered with the pane.
		applyBackgroundColors (row, orgName);
		disableSecond (row, orgName);
		
		editPane.addContentRow (row);
					
		// Help text, when any rule provides it, is added below the row.
		String helpText= RuleUtils.getCondensedHelpText (matchingRules, orgName);
		if (helpText != null) addHelpText (composite, helpText);						
		
		/*
		 * add listeners that allow to zoom into the structure with double-clicking or
		 * shift-clicking on a row
		 */
		if (has_subelements == true)
			{
			// The cast to Element is only reached when the node has sub-elements; double-click or
			// shift-click on either control drills down into it.
			if (row.getFirst() != null) EditPaneHelper.addDrillDownListeners (o, row.getFirst(), (Element) content);						
			if (row.getSecond() != null) EditPaneHelper.addDrillDownListeners (o, row.getSecond(), (Element) content);	
			}
		
		/*
		 * add listeners that handle the selection of one or more rows
		 */
		if (row.getFirst() != null)
			{
			// Both controls share the pane's list of selected content rows, so selecting either
			// one selects the row.
			EditPaneHelper.addSelectListeners (o, row.getFirst(), editPane.getContentRowsSelected(), editPane);
			editPane.addShortcutListener (row.getFirst(), false);
			}

		if (row.getSecond() != null)
			{
			EditPaneHelper.addSelectListeners (o, row.getSecond(), editPane.getContentRowsSelected(), editPane);
			editPane.addShortcutListener (row.getSecond(), false);
			}
		
		} // addContentRow()
	
	//-------------------------------------------------------------------------
	} // class EditContentRow
