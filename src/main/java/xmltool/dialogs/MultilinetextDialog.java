/*
 * A resizable, read-only viewer that shows the given title and multi-line text in a scrollable box
 * with a single close button. The text box is added only when the parent uses a GridLayout. The
 * close button cancels the dialog rather than confirming it.
 */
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

import xmltool.lang.L;
import xmltool.util.rcp.RcpMiscUtils;

public class MultilinetextDialog extends Dialog {

	String title;
	String multilineInfo;
	/**
	 * Custom button id checked in buttonPressed; it is not one of the standard dialog ids.
	 */
	int OK_BUTTON = 10001;
	
	public MultilinetextDialog(Shell parent, String title, String multilineInfo) {
		super(parent);
		this.title = title;
		this.multilineInfo = multilineInfo;
		setShellStyle(getShellStyle() | SWT.RESIZE);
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
            layout.numColumns = 1;
            layout.marginLeft = 10;
            layout.marginRight = 10;
            layout.marginTop = 10;

            // An empty label leaves a blank line above the text box.
            Label label2 = new Label(parent, SWT.NONE);
            label2.setText("");
            
		    Text text = RcpMiscUtils.createText(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		    text.setEditable(false);
		    text.setText(multilineInfo);
            GridData data = new GridData();
            // Starts 400 pixels tall and fills the width, but is not set to grow vertically.
            data.heightHint = 400;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;            
		    text.setLayoutData(data);
        }
		return super.createDialogArea(parent);
	}

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OK_BUTTON, L.get("CLOSE"), true);
    }

    /**
     * Closing goes through cancelPressed, so open() returns the cancel code even though the button
     * reads as close.
     */
    protected void buttonPressed(int buttonId) {        
        if (OK_BUTTON == buttonId) {
            cancelPressed();
        } 
    }

	/**
	 * Adds two empty labels, which fill one row of a two-column grid.
	 */
	protected void addEmptyRow(Composite parent){
		Label dummyLabel = new Label(parent, SWT.NONE);
		dummyLabel.setText("");
		Label dummyLabel2 = new Label(parent, SWT.NONE);
		dummyLabel2.setText("");
	}

	
}
