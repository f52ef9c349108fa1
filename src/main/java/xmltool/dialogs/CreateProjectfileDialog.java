package xmltool.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Generic Dialog that shows a label and a text field.
 * Can used e.g. to enter an identifier or search a Suchwort.
 *
 */
public class CreateProjectfileDialog extends Dialog {
						
	String title,
			promptText;
	
	Text textField;
		
	String textEntered;
			
	/**
	 * The prompt becomes the label in front of the single text field.
	 */
	public CreateProjectfileDialog(Shell parent, String title, String promptText) {
		super(parent);

		this.title = title;
		this.promptText = promptText;
		
		int shellStyle = getShellStyle();
		shellStyle = shellStyle | SWT.RESIZE;

		setShellStyle(shellStyle);
	}
    /**
     * Configures the given shell in preparation for opening this dialog.
     * Sets the text for the title bar of the shell 
     */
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

			layout.verticalSpacing = 4;
			layout.marginTop = 13;
			layout.marginLeft = 10;
			layout.marginRight = 10;
									
			Label promptLabel = new Label(parent, SWT.NONE);
			promptLabel.setText(promptText);
			
			
			// Lets the text field take all remaining width in column two when the dialog is
			// resized.
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			
			// The field exists only when the parent uses a GridLayout. buttonPressed reads it on
			// OK.
			textField = new Text(parent, SWT.NONE);			
			textField.setLayoutData(data);

		}
		
		return super.createDialogArea(parent);
	}
	
	

	/**
	 * Called when a button in the dialog's button bar has been pressed by the user.
	 */
	@Override
	protected void buttonPressed(int buttonId) {				
		
		if (buttonId == OK) {
			
			// Captured only on OK. After Cancel, textEntered keeps its initial null.
			textEntered = textField.getText();
						
			okPressed();
		} else if (CANCEL == buttonId) {
			cancelPressed();
		}
	}	
	
	/**
	 * Returns null unless the dialog was closed with OK.
	 */
	public String getTextEntered() {
		return textEntered;
	}

}
