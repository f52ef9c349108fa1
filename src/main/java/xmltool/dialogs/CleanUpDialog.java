/*
 * Lets the user pick which kinds of XML content a clean-up affects: attributes, elements, text,
 * comments, CDATA and processing instructions. It also asks whether the clean-up applies to child
 * elements, and whether matching items are deleted rather than only having their content removed.
 * createDialogArea builds a two-column grid of label/control rows and then loads the last saved
 * choices from the application options. On OK those choices are written back under the same keys.
 * buttonPressed copies every widget state into plain fields, which the getters return after open()
 * has returned.
 */
package xmltool.dialogs;

import com.obtavio.xml.misc.XmlUtilsCommon;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.jdom2.Element;

import xmltool.lang.L;
import xmltool.misc.AppOptions;

public class CleanUpDialog extends Dialog {
	
	Label label1; 
	Label label2;
	Label label3;
	
	String title;
	
	// checkboxes for the kinds of content to clean up
	Button checkAttributes = null;
	Button checkChildren = null;
	Button checkText = null;
	Button checkComment = null;
	Button checkCDATA = null;
	Button checkPI = null;
	
	/**
	 * Snapshots of the checkbox states, filled in buttonPressed so the getters still work after
	 * the dialog has closed and its widgets are disposed.
	 */
	boolean cleanAttributes = false;
	boolean cleanChildren = false;
	boolean cleanText = false;
	boolean cleanComment = false;
	boolean cleanCDATA = false;
	boolean cleanPI = false;
	
	Button checkWithChildren = null;
	boolean withChildren = false;
	
	// true if cleanup operation should delete objects 
	// rather than preserving the content
	boolean delete = false;
	Button radioDelete = null;
	Button radioRemoveContents = null;
	
	
	public CleanUpDialog(Shell parent, String title) {
		super(parent);
		
		this.title = title;
		
		// Adds SWT.RESIZE to the inherited style so the window can be resized; the style must be
		// set before the shell is created, which is why it happens in the constructor.
		int shellStyle = getShellStyle();
		shellStyle = shellStyle | SWT.RESIZE;

		setShellStyle(shellStyle);

	}

	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(title);

		super.configureShell(newShell);
	}	

	@Override
	protected Control createDialogArea(Composite parent) {
		Layout parentLayout = parent.getLayout();

		// Controls are built only when the dialog area uses a GridLayout; each row below adds
		// exactly two controls, one per column, so labels and their controls stay paired.
		if (parentLayout instanceof GridLayout) {
			GridLayout layout = (GridLayout) parentLayout;
			layout.numColumns = 2;

			layout.marginLeft = 10;
			layout.marginRight = 10;
			layout.marginTop = 10;
			
			
			/*** Action ***/				
			
			Label actionLabel = new Label(parent, SWT.NONE);
			actionLabel.setText(L.get("REMOVE_CONTENT_ACTION"));		

			radioRemoveContents = new Button(parent, SWT.RADIO);
			radioRemoveContents.setText(L.get("REMOVE_CONTENT"));

			
			// Empty first cell so the delete radio button lands in column two, directly under the
			// remove-contents button.
			Label actionSpacer = new Label(parent, SWT.NONE);
			actionSpacer.setText(""); // spacer
			
			radioDelete = new Button(parent, SWT.RADIO);
			radioDelete.setText(L.get("DELETE_CONTENT"));

			// Both radio buttons get the same handling, which keeps the delete field in step with
			// whichever button is selected.
			addRadioButtonListener(radioDelete);
			addRadioButtonListener(radioRemoveContents);
						
			/*** Auswahlfelder: ***/
						
			addEmptyRow(parent);
			
			checkAttributes = addRow(parent, L.get("REMOVE_CONTENT_FOR"), L.get("ATTRIBUTES"));
			
			// Rows after the first pass an empty label, so only the first checkbox row carries the
			// column heading.
			checkChildren = addRow(parent, "", L.get("ELEMENTS"));
			
			checkText = addRow(parent, "", L.get("TEXT"));
			
			checkComment = addRow(parent, "", L.get("COMMENT"));
			
			checkCDATA = addRow(parent, "", L.get("CDATA"));
			
			checkPI = addRow(parent, "", L.get("PROCESSING_INSTRUCTION"));						


			addEmptyRow(parent);
			
			Label titleSpacer = new Label(parent, SWT.NONE);
			titleSpacer.setText(""); // spacer
			
			Label titleLabel = new Label(parent, SWT.NONE);
			titleLabel.setText(L.get("REMOVE_CONTENT_TITLE"));										
			
			
			addEmptyRow(parent);
			
			Label recursiveLabel = new Label(parent, SWT.NONE);								
			recursiveLabel.setText(L.get("REMOVE_CONTENT_RECURSIVE2"));					
						
			
			checkWithChildren = new Button(parent, SWT.CHECK);			
			checkWithChildren.setText(L.get("REMOVE_CONTENT_RECURSIVE"));
			
		}
		
		// Runs after all widgets exist, because it sets their selection from the stored options.
		applyDefaults();
		
		return super.createDialogArea(parent);
	}

	private void addEmptyRow(Composite parent) {
		Label spacerLabel = new Label(parent, SWT.NONE);
		spacerLabel.setText("");
		
		Label spacerLabel2 = new Label(parent, SWT.NONE);
		spacerLabel2.setText("");			
	}
	
	private void addTextRow(Composite parent, String text) {
		Label label0 = new Label(parent, SWT.NONE);
		label0.setText(text);
		
		// add data to span two columns
		GridData data = new GridData();
		data.horizontalSpan =2;
		label0.setLayoutData(data);
	}

	
	/**
	 * The handler derives delete from radioDelete's state rather than from the button that fired,
	 * so the result is the same whichever of the two buttons reports the change.
	 */
	private void addRadioButtonListener(Button button) {
		// add listeners so that only one radio button can be active
		button.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioDelete.getSelection()) {
					delete = true;
				} else {
					delete = false;
				}
				updateButtonSelected();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});		
	}
	
	/**
	 * Clears the radio button that does not match delete: with delete true the remove-contents
	 * button is deselected, otherwise the delete button is.
	 */
	private void updateButtonSelected() {			
		if (delete == true) {
			radioRemoveContents.setSelection(false);
		} else {
			radioDelete.setSelection(false);
		}
	}


	/**
	 * Adds one grid row with a label in column one and a checkbox in column two, and returns the
	 * checkbox so the caller can keep it in a field.
	 */
	private Button addRow(Composite parent, String labelText, String checkText) {
		Label rowLabel = new Label(parent, SWT.NONE);
		rowLabel.setText(labelText);

		Button button = new Button(parent, SWT.CHECK);
		button.setText(checkText);
		
		return button;
	}
	
	/**
	 * Reads the saved choices from the cleanupDialog child of the defaults options element,
	 * creating that child if it is missing. Each content checkbox and the children checkbox
	 * default to checked when no value is stored. Delete defaults to false, which selects the
	 * remove-contents radio button instead.
	 */
	private void applyDefaults() {
		Element defaultsElement = AppOptions.getMainElement("defaults");
		Element cleanUpElement = XmlUtilsCommon.getElementOrCreate(defaultsElement, "cleanupDialog");
		
		checkAttributes.setSelection(AppOptions.getBooleanValue(cleanUpElement, "cleanAttributes", true));
		checkChildren.setSelection(AppOptions.getBooleanValue(cleanUpElement, "cleanChildren", true));
		checkText.setSelection(AppOptions.getBooleanValue(cleanUpElement, "cleanText", true));
		checkComment.setSelection(AppOptions.getBooleanValue(cleanUpElement, "cleanComment", true));
		checkCDATA.setSelection(AppOptions.getBooleanValue(cleanUpElement, "cleanCDATA", true));
		checkPI.setSelection(AppOptions.getBooleanValue(cleanUpElement, "cleanPI", true));
		
		checkWithChildren.setSelection(AppOptions.getBooleanValue(cleanUpElement, "withChildren", true));								
		
		boolean deleteOn = AppOptions.getBooleanValue(cleanUpElement, "delete", false);
		if (deleteOn) {
			radioDelete.setSelection(true);
		} else {
			radioRemoveContents.setSelection(true);
		}
		
	}

	// store state of checkboxes in defaults
	private void storeDefaults() {
		// Writes under the same element and keys that applyDefaults reads; renaming a key in one
		// method but not the other would lose the saved value.
		Element defaultsElement = AppOptions.getMainElement("defaults");
		Element cleanUpElement = XmlUtilsCommon.getElementOrCreate(defaultsElement, "cleanupDialog");
		
		AppOptions.setOption(cleanUpElement, "cleanAttributes", checkAttributes.getSelection());
		AppOptions.setOption(cleanUpElement, "cleanChildren", checkChildren.getSelection());
		AppOptions.setOption(cleanUpElement, "cleanText", checkText.getSelection());
		AppOptions.setOption(cleanUpElement, "cleanComment", checkComment.getSelection());
		AppOptions.setOption(cleanUpElement, "cleanCDATA", checkCDATA.getSelection());
		AppOptions.setOption(cleanUpElement, "cleanPI", checkPI.getSelection());
		
		AppOptions.setOption(cleanUpElement, "withChildren", checkWithChildren.getSelection());
		
		// Only radioDelete is stored; on load, a false value selects the remove-contents button in
		// its place.
		AppOptions.setOption(cleanUpElement, "delete", radioDelete.getSelection());
				
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Widget states are copied for every button, before okPressed or cancelPressed closes the
		// dialog and disposes the widgets; the getters read these fields afterwards.
		cleanAttributes = checkAttributes.getSelection();
		cleanChildren = checkChildren.getSelection();
		cleanText = checkText.getSelection();
		cleanComment = checkComment.getSelection();
		cleanCDATA = checkCDATA.getSelection();
		cleanPI = checkPI.getSelection();
		
		withChildren = checkWithChildren.getSelection();
		
		delete = radioDelete.getSelection();
		
		// Defaults are saved only on OK, so cancelling leaves the stored choices unchanged; any
		// other button id is ignored and the dialog stays open.
		if (buttonId == OK) {
			storeDefaults();						
			
			okPressed();
		} else if (CANCEL == buttonId) {
			cancelPressed();
		}
	}
	
	public boolean getCleanText() {
		return cleanText;
	}
	
	public boolean getCleanComment() {
		return cleanComment;
	}
	
	public boolean getCleanAttributes() {
		return cleanAttributes;
	}
	
	public boolean getCleanChildren() {
		return cleanChildren;
	}
	
	public boolean getCleanCDATA() {
		return cleanCDATA;
	}
	
	public boolean getCleanPI() {
		return cleanPI;
	}
	
	public boolean getWithChildren() {
		return withChildren;
	}
	
	/**
	 * 
	 * @return true if cleanup operation should delete objects rather than preserving the content
	 */
	public boolean getDelete() {
		return delete;
	}

}
