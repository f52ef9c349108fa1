/*
 * Shows a resizable information dialog with a large heading and a read-only, scrollable text
 * filled from the localized THIRD_PARTY_INFO entry, closed with a single OK button. JFace calls
 * configureShell to set the title and starting size, then createDialogArea to build the widgets,
 * then createButtonsForButtonBar.
 */
package xmltool.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.util.rcp.RcpMiscUtils;

/**
 * Dialog to mention used third party libraries.
 */
public class ThirdPartyDialog extends Dialog {

	public ThirdPartyDialog(Shell parent) {
		super(parent);
		// Adding SWT.RESIZE to the inherited style lets the user resize the window, and the text
		// grows with it because its grid data grabs spare space in both directions.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell newShell) {
		newShell.setText(L.get("MENU_THIRD"));
		newShell.setSize(700, 510);
		super.configureShell(newShell);
	}

	protected Control createDialogArea(Composite parent) {

		// Widgets are only added when the parent uses a GridLayout; with any other layout the area
		// stays empty apart from what the superclass adds.
		Layout l = parent.getLayout();
		if (l instanceof GridLayout) {
			GridLayout layout = (GridLayout) l;
			layout.numColumns = 1;
			layout.verticalSpacing = 4;
			layout.marginTop = 13;
			layout.marginRight = 10;
			layout.marginLeft = 10;

			String appTitle = L.get("MENU_THIRD");
			Label label1 = new Label(parent, SWT.NONE);
			label1.setText(appTitle);
			Font font1 = new Font(App.fontDevice, new FontData("Tahoma", 15, SWT.NORMAL));
			label1.setFont(font1);
			RcpMiscUtils.disposeWith(label1, font1);
			label1.setForeground(new Color(parent.getDisplay(), 0x40, 0x86, 0xba));

			String thirdPartyInfo = L.get("THIRD_PARTY_INFO");
			Text text = RcpMiscUtils.createText(parent, SWT.MULTI | SWT.BORDER
					| SWT.H_SCROLL | SWT.V_SCROLL);
			text.setBackground(parent.getDisplay().getSystemColor(
					SWT.COLOR_WHITE));
			text.setEditable(false);
			text.setText(thirdPartyInfo);
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = true;
			data.horizontalAlignment = GridData.FILL;
			data.verticalAlignment = GridData.FILL;
			text.setLayoutData(data);
		}
		// The superclass adds and returns its own composite under parent, so the heading and text
		// built above come first in parent's one-column grid.
		return super.createDialogArea(parent);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK is offered, in place of the inherited OK and Cancel pair.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}
}
