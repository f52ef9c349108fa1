/*
 * Asks whether a modified file should be reloaded, showing its absolute path, and offers a
 * checkbox to keep that choice. The caller opens the dialog and then reads getReload and
 * getRememberDecision, which buttonPressed fills in before closing.
 */
package xmltool.dialogs;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

import xmltool.lang.L;

public class FileModifiedDialog extends Dialog {

	/**
	 * Custom button ids used in place of the usual OK and Cancel, which createButtonsForButtonBar
	 * never creates.
	 */
	int YES_BUTTON = 10001;
	
	int NO_BUTTON = 10002;
	
	boolean rememberDecision = false;
	
	boolean reload = false;
		
	File file = null;
	
	Button check = null;
	
	public FileModifiedDialog(Shell parent, File file) {
		super(parent);
		
		this.file = file;
		
		int shellStyle = getShellStyle();
		shellStyle = shellStyle | SWT.RESIZE;

		setShellStyle(shellStyle);
	}
	    		
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(L.get("FILE_WAS_MODIFIED"));

		super.configureShell(newShell);
	}

			
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Layout parentLayout = parent.getLayout();

		if (parentLayout instanceof GridLayout) {
			GridLayout layout = (GridLayout) parentLayout;
			layout.numColumns = 1;

		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
			
		Label topSpacer = new Label(parent, SWT.NONE);
		topSpacer.setText("");
		
		Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setText(L.get("FILE_MODIFIED_INFO", file.getAbsolutePath()));
				
		Label bottomSpacer = new Label(parent, SWT.NONE);
		bottomSpacer.setText("");
		
		check = new Button(parent, SWT.CHECK);
		check.setText(L.get("KEEP_SETTING"));

		}
			
		return super.createDialogArea(parent);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		createButton(parent, YES_BUTTON, L.get("YES"),
				true);
		createButton(parent, NO_BUTTON, L.get("NO"),
				true);
		
	}
	

	/**
	 * Both buttons close through okPressed, so open() returns OK either way and the answer is held
	 * only in reload. An unrecognised id leaves reload as it was, but the dialog still closes.
	 */
	protected void buttonPressed(int buttonId) {					
		rememberDecision = check.getSelection();
		
		if (buttonId == YES_BUTTON) {
			reload = true;			
		} else if (buttonId == NO_BUTTON) {
			reload = false;
		}
		
		okPressed();
	}	
	
	public boolean getRememberDecision() {
		return rememberDecision;
	}
	
	public boolean getReload() {
		return reload;
	}

}
