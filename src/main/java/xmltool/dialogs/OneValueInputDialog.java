/*
 * A resizable dialog that asks for one text value: an optional introduction line sits above a
 * labelled input field prefilled with a default. On OK the entry is trimmed and passed to an
 * optional IInputValidation. If that returns an error pair, an information box shows it and the
 * dialog stays open with focus on the field. Callers read the result with getValue1 after open
 * returns.
 */
package xmltool.dialogs;

import com.obtavio.misc.Pair;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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

public class OneValueInputDialog extends Dialog {

    /**
     * Returned by validate to name the failing field; -1 means no error.
     */
    private static final int ERROR_FIELD_1 = 1;
    
	private Text text1;
	private String introduction;
	private String desc1 = null;
	private String value1 = null;
	/**
	 * Never null, because the constructor turns a null default into an empty string before it
	 * reaches the text field.
	 */
	private String defaultValue1;
	private Label label1;
	private String title;
	/**
	 * Optional; while unset, any input is accepted.
	 */
	private IInputValidation validationField1;

	public OneValueInputDialog(Shell parent, String title,
			String introduction, String desc1, String defaultValue1) {
		super(parent);
		if (defaultValue1 == null){
			defaultValue1 = "";
		} 
		this.title = title;
		this.introduction = introduction;
		this.desc1 = desc1;
		this.defaultValue1 = defaultValue1;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	public void setValidationField1(IInputValidation validationField1) {
        this.validationField1 = validationField1;
    }

    public String getValue1() {
		return value1;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(title);
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Layout parentLayout = parent.getLayout();
		if (parentLayout instanceof GridLayout) {
    		GridLayout layout = (GridLayout) parentLayout;
    		layout.numColumns = 2;
    		layout.verticalSpacing = 6;
    		layout.marginTop = 10;
    		layout.marginRight = 10;
    		layout.marginLeft = 10;

    		parent.setLayout(layout);
    
    		// The introduction spans both columns and is followed by a blank row, so the label and
    		// field below keep their columns.
    		if (introduction != null) {
    			Label introductionLabel = new Label(parent, SWT.NONE);
    			introductionLabel.setText(introduction);
    			GridData data = new GridData();
    			data.grabExcessHorizontalSpace = true;
    			data.horizontalAlignment = GridData.FILL;
    			data.horizontalSpan = 2;
    			introductionLabel.setLayoutData(data);
    			addEmptyRow(parent);
    		}
    
    		label1 = new Label(parent, SWT.NONE);
    		label1.setText(desc1 + ":");
    		text1 = RcpMiscUtils.createText(parent, SWT.BORDER);
    		text1.setText(defaultValue1);
    		GridData data = new GridData();
    		data.grabExcessHorizontalSpace = true;
    		data.horizontalAlignment = GridData.FILL;
    		text1.setLayoutData(data);
    	}
		return super.createDialogArea(parent);
	}

	protected void buttonPressed(int buttonId) {
		// value1 is captured untrimmed on every press, cancel included, and only validation sees
		// the trimmed text; typing " a " stores " a " but validates "a".
		value1 = text1.getText();
		if (IDialogConstants.OK_ID == buttonId) {
		    
			String input1 = text1.getText().trim();
            int fieldWithError = validate(input1);

            // Returning without okPressed keeps the dialog open so the entry can be corrected.
            if (fieldWithError == ERROR_FIELD_1) {
                text1.setFocus();
                return;
            }
			
			okPressed();
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
	}

	private void addEmptyRow(Composite parent) {
		Label dummyLabel = new Label(parent, SWT.NONE);
		dummyLabel.setText("");
		Label dummyLabel2 = new Label(parent, SWT.NONE);
		dummyLabel2.setText("");
	}

	private int validate(String input1){
		
		// The error box is parented to the active workbench window's shell, not to this dialog's
		// shell.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();			
		if (validationField1!=null){
            // A null result means the input passed; otherwise getFirst becomes the box title and
            // getSecond the message.
            Pair<String, String> error = validationField1.validate(input1);
            if (error!=null){
                MessageDialog.openInformation(window
                        .getShell(), error.getFirst(), error.getSecond());
                return ERROR_FIELD_1;
            }
		}
		return -1;
	}

	
}
