/*
 * Shows a message with a single Close button and a checkbox for not showing it again. After the
 * dialog closes, the caller reads getDisableDialog to learn whether the checkbox was ticked.
 */
package xmltool.dialogs;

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

/**
 * Dialog mit Infotext und ohne Eingabe
 *
 */
public class InfotextDialog extends Dialog {

	/**
	 * Custom id for the only button that createButtonsForButtonBar creates; no default OK or
	 * Cancel button exists.
	 */
	int OK_BUTTON = 10001;

	String desc1,
			desc2;

	Label label1,
			label2;

	String title;

	String info;

	Button check = null;

	boolean disableDialog = false;

	public InfotextDialog(Shell parent, String title, String info) {
		super(parent);

		this.title = title;
		this.info = info;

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

		// With a single column, each control below takes its own row: a blank line, the message, a
		// blank line, then the checkbox.
		if (parentLayout instanceof GridLayout) {
			GridLayout layout = (GridLayout) parentLayout;
			layout.numColumns = 1;

		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;


		Label topSpacer = new Label(parent, SWT.NONE);
		topSpacer.setText("");

		Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setText(info);

		Label bottomSpacer = new Label(parent, SWT.NONE);
		bottomSpacer.setText("");

		check = new Button(parent, SWT.CHECK);
		check.setText(L.get("DONT_SHOW_AGAIN"));

		}

		return super.createDialogArea(parent);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK_BUTTON, L.get("CLOSE"),
				true);
	}


	/**
	 * The checkbox is read only here, before cancelPressed closes the dialog and disposes it, so
	 * open() returns CANCEL even on Close. Closing the window any other way never calls this
	 * method and leaves disableDialog false.
	 */
	protected void buttonPressed(int buttonId) {
		if (OK_BUTTON == buttonId) {
			disableDialog = check.getSelection();
			cancelPressed();
		}
	}

	protected void addEmptyRow(Composite parent) {
		Label dummyLabel = new Label(parent, SWT.NONE);
		dummyLabel.setText("");

		Label dummyLabel2 = new Label(parent, SWT.NONE);
		dummyLabel2.setText("");
	}

	public boolean getDisableDialog() {
		return disableDialog;
	}

}
