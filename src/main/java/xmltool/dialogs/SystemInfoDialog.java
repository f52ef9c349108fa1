/*
 * A resizable dialog that shows a system-information report. A coloured 15-point heading sits
 * above a read-only, scrollable white text box filled from SystemUtils.getSystemInformation for
 * App.currentDir. Controls are added only when the parent uses a GridLayout, and the button bar
 * holds just OK.
 */
package xmltool.dialogs;

import com.obtavio.misc.SystemUtils;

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

public class SystemInfoDialog extends Dialog {

	public SystemInfoDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(L.get("MENU_SYSTEM_INFO"));
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
	    
	    Layout parentLayout = parent.getLayout();
        if (parentLayout instanceof GridLayout) {
            GridLayout layout = (GridLayout) parentLayout;
            layout.numColumns = 1;
            layout.verticalSpacing = 4;
            layout.marginTop = 13;
            layout.marginRight = 10;
            layout.marginLeft = 10;
    
            // The heading uses the same key as the window title.
            String appTitle = L.get("MENU_SYSTEM_INFO"); 
            Label label1 = new Label(parent, SWT.NONE);
            label1.setText(appTitle);
            
            Font font1 = new Font(App.fontDevice, new FontData("Tahoma",15,SWT.NORMAL));
            label1.setFont(font1);
            RcpMiscUtils.disposeWith(label1, font1);
            label1.setForeground(new Color(parent.getDisplay(),64,134,186));
            
            // The string built from the false flag and App.currentDir goes into the text box
            // unchanged.
            String systemInformation = SystemUtils.getSystemInformation(false, App.currentDir);
            Text text = RcpMiscUtils.createText(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
            // The background is forced to white while the box stays read-only.
            text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            text.setEditable(false);
            text.setText(systemInformation);

            GridData data = new GridData();
            // Starts 450 pixels tall and grows in both directions when the dialog is resized.
            data.heightHint = 450;
    		data.grabExcessHorizontalSpace = true;
            data.grabExcessVerticalSpace = true;

            data.horizontalAlignment = GridData.FILL;
    		data.verticalAlignment = GridData.FILL;
    		text.setLayoutData(data);        
        }
		return super.createDialogArea(parent);
	}
	
	/**
	 * Only OK is offered, and Dialog's own buttonPressed handling closes the dialog through
	 * okPressed when it is pressed.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}

	
}
