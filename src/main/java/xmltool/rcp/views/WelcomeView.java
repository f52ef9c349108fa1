/*
 * Shows one white label with the localized WELCOME_REMOVED_INFO text and sets the part title to
 * the localized WELCOME text; it holds no state except a new Operator.
 */
package xmltool.rcp.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.AppActions;

@Deprecated
public class WelcomeView extends ViewPart {

    public Operator o;

	public static final String ID = "xmltool.rcp.views.welcomeView";

    @Override
    public void createPartControl(Composite parent) {

        this.o = new Operator();

        parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        GridLayout layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 10;
        layout.numColumns = 1;
        parent.setLayout(layout);

        Label label = new Label(parent, SWT.NONE);
        label.setText(L.get("WELCOME_REMOVED_INFO"));
        label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        setPartName(L.get("WELCOME"));
    }

	@Override
	public void setFocus() {
        // Runs each time this view takes focus, the same call TemplatesView makes when it is
        // activated.
        AppActions.applyNoFileOpened();
	}

}
