/*
 * Asks for two strings in a resizable two-column dialog and keeps what was typed for the caller.
 * Optional parts are switched on by setters that must run before the dialog is opened, because
 * createDialogArea reads them while building the widgets: an introduction line, info lines under
 * each field, a checkbox under field 1 that disables it, a disabled field 1, required-input flags
 * and a validator for field 1. On each button press buttonPressed stores the texts and the
 * checkbox state, and on OK validate picks the first failing field, which keeps the dialog open
 * with focus there.
 */
package xmltool.dialogs;

import com.obtavio.misc.Pair;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import xmltool.dialogs.validate.IInputValidation;
import xmltool.lang.L;
import xmltool.util.rcp.RcpMiscUtils;

/**
 * Dialog to input two values.
 */
public class TwoValuesInputDialog extends Dialog {

    /**
     * Codes returned by validate for the failing field; -1 means none failed.
     */
    private static final int ERROR_FIELD_1 = 1;
    private static final int ERROR_FIELD_2 = 2;
    
    private Text text1;
    private Text text2;
    
	private String value1 = null;
    private String value2 = null;
    
    private String desc1;
    private String desc2;
    private String tooltip1 = null;
    private String defaultValue1;
    private String defaultValue2;
    
    private Label label1;
    private Label label2;
    private Button check1;
    
    private String title;
    
    private IInputValidation validationField1;
    
    private boolean disableValue1 = false;
    private boolean forceValue1 = false;
    private boolean forceValue2 = false;
    
    private String introduction;    
    private String info1;
    private String info2;
    
    private boolean useValue1Checkbox = false;
    private String value1CheckboxText = null;
    /**
     * Checkbox state captured at the last button press; it stays false when no checkbox was
     * created, because check1 is then null and never read.
     */
    private boolean check1Selected = false;

	public TwoValuesInputDialog(Shell parent, String title, String desc1, String desc2, String defaultValue1,
			String defaultValue2) {
        super(parent);
        
        // Null defaults become empty strings because SWT's Text.setText rejects null.
        if( defaultValue1 == null) {
            defaultValue1 = "";
        }
        
        if( defaultValue2 == null) {
            defaultValue2 = "";
        }
        
        this.title = title;
        this.desc1 = desc1;
        this.desc2 = desc2;
        this.defaultValue1 = defaultValue1;
        this.defaultValue2 = defaultValue2;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    /**
     * Sets the tooltip of the checkbox for value 1.
     */
    public void setTt1(String tt1) {
        // The tooltip is only shown when setUseValue1Checkbox has enabled the checkbox before the
        // dialog area is built.
        tooltip1 = tt1;
    }
    
    /**
     * A forced field fails validation when its trimmed text is empty; for field 1 this applies
     * only when no validator is set.
     */
    public void setForceInput(boolean forceValue1, boolean forceValue2) {
    	this.forceValue1 = forceValue1;
    	this.forceValue2 = forceValue2;
    }
    
    public void setTexts(String introduction, String info1, String info2) {
    	this.introduction = introduction;
    	this.info1 = info1;
    	this.info2 = info2;
    }
    
	public void setValidationField1(IInputValidation validationField1) {
		this.validationField1 = validationField1;
	}
	
	/**
	 * Use this to disable value 1.
	 */
	public void disableValue1() {
	    disableValue1 = true;
	}
	
	public String getValue1() {
		return value1;
	}
	
	public String getValue2() {
		return value2;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
        newShell.setText(title);
        super.configureShell(newShell);
    }
	
	protected Control createDialogArea(Composite parent) {
		Layout l = parent.getLayout();
		if (l instanceof GridLayout) {
			GridLayout layout = (GridLayout) l;
			layout.numColumns = 2;
			layout.verticalSpacing = 6;
			layout.marginTop = 10;
			layout.marginRight = 10;
			layout.marginLeft = 10; 
			
			parent.setLayout(layout);
			
			// The introduction spans both columns, then addEmptyRow fills one whole row with two
			// blank labels as a gap.
			if( introduction != null) {
				Label introductionLabel = new Label(parent, SWT.NONE);
				introductionLabel.setText(introduction);
				GridData data = new GridData();
				data.grabExcessHorizontalSpace = true;
				data.horizontalAlignment = GridData.FILL;
				data.horizontalSpan = 2;
				introductionLabel.setLayoutData(data);
				
				// empty row
				addEmptyRow(parent);
			}
			
			label1 = new Label(parent, SWT.NONE);
			label1.setText(desc1 + ":");
			text1 = RcpMiscUtils.createText(parent, SWT.BORDER);
			text1.setText(defaultValue1);
		
			// A blank label takes the first column so the checkbox lands under the text field in
			// the second column; ticking it disables text1 and unticking enables it again.
			if( useValue1Checkbox) {
			    // dummy
			    Label labelDummy = new Label(parent, SWT.NONE);
			    labelDummy.setText("");
			    
			    check1 = new Button(parent, SWT.CHECK);
			    check1.setText(value1CheckboxText);
			    check1.setToolTipText(tooltip1);
			    
			    check1.addSelectionListener(new SelectionAdapter() {
	                public void widgetSelected(SelectionEvent e) {
	                    text1.setEnabled(!check1.getSelection());
	                }
	            });
			}
			
			// The same blank-first-column step places the info text under its field, followed by a
			// blank row before field 2.
			if( info1 != null) {
				// dummy
				Label labelDummy = new Label(parent, SWT.NONE);
				labelDummy.setText("");
				Label info1Label = new Label(parent, SWT.NONE);
				info1Label.setText(info1);
				
				// empty row
				addEmptyRow(parent);
			}
			
			label2 = new Label(parent, SWT.NONE);
			label2.setText(desc2 + ":");
			text2 = RcpMiscUtils.createText(parent, SWT.BORDER);
			text2.setText(defaultValue2);
			
			if( info2 != null) {
				// dummy
				Label labelDummy = new Label(parent, SWT.NONE);
				labelDummy.setText("");
				Label info2Label = new Label(parent, SWT.NONE);
				info2Label.setText(info2);
			}
			
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = GridData.FILL;
			text1.setLayoutData(data);
			// text2 gets a copy because SWT layout data must not be shared between controls.
			text2.setLayoutData(GridDataFactory.copyData(data));
	        
	        // disable the first textbox if requested
			if (disableValue1) {
				label1.setEnabled(false);
				text1.setEnabled(false);
			} 
		}
		return super.createDialogArea(parent);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Texts are stored untrimmed for every button, so the getters return them after Cancel
		// too; a ticked checkbox turns value1 into null.
		value1 = text1.getText();
		value2 = text2.getText();
		
		if( check1 != null) {
		    check1Selected = check1.getSelection();
		}
		
		if( check1Selected) {
		    value1 = null;
		}
		
		if (buttonId == IDialogConstants.OK_ID) {
		    // Validation works on trimmed copies: with forceValue2 set, an input of three spaces
		    // trims to an empty string and is rejected, while getValue2 would still return the
		    // spaces.
		    String input1 = text1.getText().trim();
			String input2 = text2.getText().trim();
			int fieldWithError = validate(input1, input2);
			if (fieldWithError == ERROR_FIELD_1) {
				text1.setFocus();
				return;
			} else if (fieldWithError == ERROR_FIELD_2) {
				text2.setFocus();
				return;
			}
			okPressed();
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
	}
	  
	/**
	 * Validates the input.
	 * @return Returns the field which has any error.
	 */
	private int validate(String input1, String input2) {

	    // Message boxes are parented to the active workbench window's shell.
	    IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
	    
	    // A validator takes precedence over forceValue1. While the checkbox is ticked, the
	    // validator is skipped and field 1 is not checked at all.
	    if (validationField1 != null) {
	        if( !check1Selected) {
    			Pair<String, String> error = validationField1.validate(input1);
    			if (error != null) {
    				MessageDialog.openInformation(window.getShell(), error.getFirst(), error.getSecond());
    				return ERROR_FIELD_1;
    			}
	        }
		} else {
			// Without a validator, field 1 only fails when input is required and empty; this
			// branch does not look at the checkbox.
			boolean text1Invalid = forceValue1 && input1.length() == 0;
			if( text1Invalid) {
				MessageDialog.openInformation(window.getShell(), L.get("ENTER_TEXT_TITLE"), L.get("ENTER_TEXT"));
				return ERROR_FIELD_1;
			}
		}
		
		// Field 2 is checked only after field 1 passes, so at most one message appears per OK
		// press.
		boolean text2Invalid = forceValue2 && input2.length() == 0;
		if( text2Invalid) {
			MessageDialog.openInformation(window.getShell(), L.get("ENTER_TEXT_TITLE"), L.get("ENTER_TEXT"));
			return ERROR_FIELD_2;
		}
		
		return -1;
	}

	/**
	 * Adds an empty row.
	 * @param parent The parent control.
	 */
	private void addEmptyRow(Composite parent) {
		Label dummyLabel = new Label(parent, SWT.NONE);
		dummyLabel.setText("");
		Label dummyLabel2 = new Label(parent, SWT.NONE);
		dummyLabel2.setText("");
	}
	
	/**
	 * Reflects the checkbox at the last button press, not its live state.
	 */
	public boolean getCheck1Selected() {
	    return check1Selected;
	}
	
	/**
	 * Takes effect only if called before the dialog area is built; the text becomes the checkbox
	 * label.
	 */
	public void setUseValue1Checkbox(boolean useValue1Checkbox, String value1CheckboxText) {
	    this.useValue1Checkbox = useValue1Checkbox;
	    this.value1CheckboxText = value1CheckboxText;
	}
}
