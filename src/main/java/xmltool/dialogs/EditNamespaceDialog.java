package xmltool.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Namespace;

import xmltool.lang.L;
import xmltool.util.rcp.RcpMiscUtils;

/**
 * Dialog to edit namespace
 *
 */
public class EditNamespaceDialog extends Dialog {
	
	Text prefixText,
		uriText;
	
	String value1 = null, 
			value2 = null; 
	
	String desc1,
			desc2;
	
	Label prefixLabel,
			uriLabel,
			updateLabel;
	
	Button applyToChildrenButton;
	
	String title;
			
	boolean disableValue1 = false;
	
	// whether namespace prefix should be applied to child elements
	boolean applyToChildren = true;
	
	Namespace namespace = null;
	
	String orgPrefix = null;
	
	/**
	 * namespace must not be null. Its prefix is kept here so edits can be compared against the
	 * original.
	 */
	public EditNamespaceDialog(Shell parent, Namespace namespace, String title, 
			String desc1, String desc2) {
		super(parent);
		
		this.namespace = namespace;
		this.title = title;
		this.desc1 = desc1;
		this.desc2 = desc2;
		
		orgPrefix = namespace.getPrefix();
		
		int shellStyle = getShellStyle();
		shellStyle = shellStyle | SWT.RESIZE;

		setShellStyle(shellStyle);

	}

	/**
	 * Must be called before open(), because the flag is read while the dialog area is built.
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
	
	/**
	 * Configures the given shell in preparation for opening this dialog.
	 * Sets the text for the title bar of the shell 
	 */
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(title);

		super.configureShell(newShell);
	}	
	
	/**
	 * Enables the child checkbox only while the edited prefix differs from the original.
	 */
	private void refreshCheckbox() {
		applyToChildrenButton.setEnabled(! orgPrefix.equals(prefixText.getText()));
	}
		
	@Override
	protected Control createDialogArea(Composite parent) {		

		Layout parentLayout = parent.getLayout();

		if (parentLayout instanceof GridLayout) {
			GridLayout layout = (GridLayout) parentLayout;
			layout.numColumns = 2;

			layout.verticalSpacing = 6;
			layout.horizontalSpacing = 15;
			layout.marginLeft = 10;
			layout.marginRight = 10;
			layout.marginTop = 10;

			prefixLabel = new Label(parent, SWT.NONE);
			prefixLabel.setText(desc1 + ":");
									
			prefixText = RcpMiscUtils.createText(parent, SWT.BORDER);
			prefixText.setText(namespace.getPrefix());

			// keyPressed fires before the typed character reaches the field, so keyReleased
			// repeats the check with the updated text.
			prefixText.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent e) {
					refreshCheckbox();
				}	
				public void keyPressed(KeyEvent e) {
					refreshCheckbox();
				}
			});
			
			uriLabel = new Label(parent, SWT.NONE);
			uriLabel.setText(desc2 + ":");
			
			uriText = RcpMiscUtils.createText(parent, SWT.BORDER);
			uriText.setText(namespace.getURI());
			
			// Both text fields grow to fill column two, each with its own copy of the GridData.
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			
			prefixText.setLayoutData(data);			
			uriText.setLayoutData(GridDataFactory.copyData(data));

			// disable entry for prefix
			if (disableValue1) {
				prefixLabel.setEnabled(false);
				prefixText.setEnabled(false);				
			}
			
			updateLabel = new Label(parent, SWT.NONE);
			updateLabel.setText(L.get("UPDATE_CHILD_NS"));
			
			applyToChildrenButton = new Button(parent, SWT.CHECK);
			// Starts ticked, matching the initial applyToChildren value of true.
			applyToChildrenButton.setSelection(true);
			applyToChildrenButton.setText(L.get("UPDATE_CHILD_NS_DESC"));
			applyToChildrenButton.setToolTipText(L.get("APPLY_TO_CHILDREN_TT"));
			// Must come after applyToChildrenButton is created, because refreshCheckbox
			// dereferences it.
			refreshCheckbox();
		}
				
		return super.createDialogArea(parent);
	}
	
	

	/**
	 * Called when a button in the dialog's button bar has been pressed by the user.
	 */
	@Override
	protected void buttonPressed(int buttonId) {				
		// Copied on every button, including Cancel. Callers should check the return code of open()
		// before using the values.
		value1 = prefixText.getText();
		value2 = uriText.getText();
		applyToChildren = applyToChildrenButton.getSelection();
		
		if (buttonId == OK) {									
			okPressed();
		} else if (CANCEL == buttonId) {
			cancelPressed();
		}
	}	

	public boolean getApplyToChildren() {
		return applyToChildren;
	}


}
