/*
 * A resizable licensing dialog that shows one of two heading, text and colour variants, plus a
 * shared text. The constructor fills both variants. configureShell then advances the static
 * variant index, and createDialogArea reads that index afterwards, because a JFace window
 * configures its shell before building its contents. The chosen heading appears in a large
 * coloured font above its body text and the shared text. The button bar offers OK and an order
 * button; the order button tries to open a URL in a workbench browser and then closes the dialog
 * whether or not that worked.
 */
package xmltool.dialogs;

import java.net.MalformedURLException;
import java.net.URL;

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
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

import xmltool.lang.L;
import xmltool.misc.App;

public class LicensingDialog extends Dialog {

    /**
     * Custom button id for the order button, told apart from the standard OK id in buttonPressed.
     */
    private static final int ORDER_BUTTON_ID = 999;

    /**
     * Static, so the variant index carries over from one dialog instance to the next: starting at
     * 0, successive dialogs show variant 1, then 0, then 1, and so on.
     */
    private static int currentId = 0;

    /**
     * Parallel arrays indexed by currentId: each slot holds one variant's heading, body text and
     * heading colour.
     */
    private String [] headings = new String [2];
    private String [] texts = new String [2];
    private Color [] colors = new Color [2];
    private String commonText = L.get("LIC_TEXT1");
	
	public LicensingDialog(Shell parent) {
		super(parent);
        headings[0] = L.get("LIC_TEXT2a");
        texts[0] = L.get("LIC_TEXT2b");
        colors[0] = new Color(parent.getDisplay(), 150, 50, 50);
        headings[1] = L.get("LIC_TEXT3a");
        texts[1] = L.get("LIC_TEXT3b");
        colors[1] = new Color(parent.getDisplay(), 50, 200, 50);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
	    // The title is set only when App.licensingText is non-null.
	    if (App.licensingText!=null) {
	        newShell.setText(App.licensingText);
	    }
	    // Advance and wrap the index before createDialogArea uses it; for example, from 1 it
	    // becomes 2, which equals headings.length, so it wraps to 0.
	    currentId++;
	    if (currentId>=headings.length) {
	        currentId = 0;
	    }
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
	    Layout parentLayout = parent.getLayout();
        // Labels are added only when the parent uses a GridLayout.
        if (parentLayout instanceof GridLayout) {
            GridLayout layout = (GridLayout) parentLayout;
            layout.numColumns = 1;
            layout.marginLeft = 10;
            layout.marginRight = 10;
            layout.marginTop = 10;
    
            Label label1 = new Label(parent, SWT.NONE);
            // The heading takes the current variant's text and colour and is drawn in 15-point
            // Tahoma.
            label1.setText(headings[currentId]);
            Font font1 = new Font(App.fontDevice, new FontData("Tahoma", 15, SWT.NORMAL));
            label1.setFont(font1);
            label1.setForeground(colors[currentId]);
            Label label2 = new Label(parent, SWT.NONE);
            label2.setText(texts[currentId]);
            Label label3 = new Label(parent, SWT.NONE);
            label3.setText(commonText);
            GridData data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
        }
		return super.createDialogArea(parent);
	}

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, ORDER_BUTTON_ID, L.get("ORDER"), true);       
    }

    /**
     * OK just closes. The order button first tries to open the order URL in a browser obtained
     * from the workbench's browser support, then closes the dialog the same way OK does.
     */
    protected void buttonPressed(int buttonId) {        
        if (IDialogConstants.OK_ID==buttonId) {
            okPressed();
        } else if (ORDER_BUTTON_ID==buttonId) {
            try {
                IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
                IWebBrowser browser = browserSupport.createBrowser("bla");
                browser.openURL(new URL(L.get("URL_ORDER")));
            } catch (PartInitException e) {
                App.errorWithMessageBox(e);
            } catch (MalformedURLException e) {
                App.errorWithMessageBox(e);
            }
            okPressed();
        }
    }

	
}
