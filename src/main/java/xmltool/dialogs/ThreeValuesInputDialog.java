/*
 * Asks for three strings in a resizable dialog of label and text rows and keeps what was typed for
 * the caller to read after the dialog closes. The caller sets the title, the three labels and the
 * three starting texts in the constructor and may attach validators for the first two fields
 * before opening. When a button is pressed, buttonPressed copies all three texts into value1 to
 * value3, and on OK it runs validate, which reports the first failing field so the dialog stays
 * open with focus there.
 */
package xmltool.dialogs;

import com.obtavio.misc.Pair;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import xmltool.dialogs.validate.IInputValidation;
import xmltool.util.rcp.RcpMiscUtils;

/**
 * Dialog to input three values.
 */
public class ThreeValuesInputDialog extends Dialog {

    /**
     * Codes returned by validate for the failing field; -1 means no field failed.
     */
    private static final int ERROR_FIELD_1 = 1;
    private static final int ERROR_FIELD_2 = 2;
    
    private Text text1;
    private Text text2;
    private Text text3;
    
    /**
     * Null until the first button press.
     */
    private String value1 = null;
    private String value2 = null;
    private String value3 = null;
    private String desc1;
    private String desc2;
    private String desc3;
    private String defaultValue1;
    private String defaultValue2;
    private String defaultValue3;
    private String title;
    
    private IInputValidation validationField1;
    private IInputValidation validationField2;
    
	public ThreeValuesInputDialog(Shell parent, String title, String desc1, String desc2, String desc3, String defaultValue1, String defaultValue2, String defaultValue3) {
        super(parent);
        this.title = title;
        this.desc1 = desc1;
        this.desc2 = desc2;
        this.desc3 = desc3;
        this.defaultValue1 = defaultValue1;
        this.defaultValue2 = defaultValue2;
        this.defaultValue3 = defaultValue3;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

	
	public String getValue1() {
		return value1;
	}
	
	public String getValue2() {
		return value2;
	}
	
	public String getValue3() {
		return value3;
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
			
			Label label1 = new Label(parent, SWT.NONE);
			label1.setText(desc1 + ":");
			text1 = RcpMiscUtils.createText(parent, SWT.BORDER);
			// The defaults must not be null, because SWT's Text.setText rejects a null argument.
			text1.setText(defaultValue1);
			
			Label label2 = new Label(parent, SWT.NONE);
			label2.setText(desc2 + ":");
			text2 = RcpMiscUtils.createText(parent, SWT.BORDER);
			text2.setText(defaultValue2);
			
			Label label3 = new Label(parent, SWT.NONE);
			label3.setText(desc3 + ":");
			text3 = RcpMiscUtils.createText(parent, SWT.BORDER);
			text3.setText(defaultValue3);
			
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = GridData.FILL;
			text1.setLayoutData(data);
			// Each text gets its own copy of the grid data, since SWT layout data must not be
			// shared between controls.
			text2.setLayoutData(GridDataFactory.copyData(data));
			text3.setLayoutData(GridDataFactory.copyData(data));
		}
		return super.createDialogArea(parent);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Values are taken before the button is checked, so the getters return the raw, untrimmed
		// texts even when the dialog was cancelled.
		value1 = text1.getText();
		value2 = text2.getText();
		value3 = text3.getText();
		
		if (buttonId == IDialogConstants.OK_ID) {
			// A failing field keeps the dialog open: focus moves to that field and okPressed is
			// not reached. Field 3 has no validator and never blocks OK.
			int fieldWithError = validate(value1, value2);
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
	
	public void setValidationField1(IInputValidation validationField1) {
		this.validationField1 = validationField1;
	}
	
	public void setValidationField2(IInputValidation validationField2) {
		this.validationField2 = validationField2;
	}
	
	/**
	 * Validates the input.
	 * @return Returns the field which has any error.
	 */
	private int validate(String input1, String input2) {

	    // The message boxes are parented to the active workbench window's shell, not to this
	    // dialog.
	    IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
	    
		// Field 1 is checked first, so if both fields fail only field 1's message is shown. A null
		// Pair from a validator means valid; otherwise its first part becomes the message title
		// and its second the message text.
		if (validationField1 != null) {
			Pair<String, String> error = validationField1.validate(input1);
			if (error != null) {
				MessageDialog.openInformation(window.getShell(), error.getFirst(), error.getSecond());
				return ERROR_FIELD_1;
			}
		}
		
		if (validationField2 != null) {
			Pair<String, String> error = validationField2.validate(input2);
			if (error != null) {
				MessageDialog.openInformation(window.getShell(), error.getFirst(), error.getSecond());
				return ERROR_FIELD_2;
			}
		}
		
		return -1;
	}
}
