/*
 * Shows a resizable start-up dialog on a white background: a large heading and greeting, two
 * sections that each have a heading, a text and a button, a checkbox deciding whether the dialog
 * appears at start, and a single OK button. createDialogArea builds a one-column content composite
 * inside the superclass's area and places the checkbox panel below it. The checkbox state is
 * written to the preferences store on every toggle and again in close, so the stored flag matches
 * the box whenever the dialog closes.
 */
package xmltool.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppActions;
import xmltool.misc.PreferencesUtil;
import xmltool.util.rcp.RcpMiscUtils;

/**
 * Welcome dialog for the start of the program.
 */
public class WelcomeDialog extends Dialog {

	/**
	 * Created once when the class loads and shared by every instance.
	 */
	private static final Color COLOR_BLUE = RcpMiscUtils.getColor(0x40, 0x88, 0xb8);
	private static final Color COLOR_WHITE = RcpMiscUtils.getColor(0xff, 0xff, 0xff);
	
	/**
	 * Vertical indent in pixels above each section heading, separating it from the previous
	 * section's button.
	 */
	private static final int MARGIN_SUBHEADER = 6;
	
	private static final int FONT_SIZE_SUBHEADER = 10;
	
	private Button checkShow;

	public WelcomeDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell newShell) {
		newShell.setText(L.get("WELCOME"));
		super.configureShell(newShell);
	}

	protected Control createDialogArea(Composite parent) {

		// The superclass composite is the area that is returned; content goes into a child
		// composite with its own grid, while the checkbox panel is added directly to the area,
		// below content.
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		Composite content = new Composite(dialogArea, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginRight = 10;
		layout.marginLeft = 8;
		layout.marginTop = 4;
		layout.marginBottom = 0;
		layout.verticalSpacing = 6;
		layout.horizontalSpacing = 0;
		
		content.setLayout(layout);
		
		addTitle(content);
		addContentTutorial(content);
		addContentExample(content);
		addShowCheckbox(dialogArea);
		
		setColor(content);
		setColor(dialogArea);
		
		return dialogArea;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		return super.createContents(parent);
	}
	
	private void addTitle(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(L.get("WELCOME_TITLE"));
		
		Label labelText = new Label(parent, SWT.NONE);
		labelText.setText(L.get("WELCOME_TEXT"));
		
		RcpMiscUtils.setFont(label, 20, true);
		
		label.setForeground(COLOR_BLUE);
		
		setColor(label);
		setColor(labelText);
	}
	
	private void addContentTutorial(Composite parent) {
		
		Label header = new Label(parent, SWT.NONE);
		header.setText(L.get("WELCOME_HEADER2"));
		
		Label labelText = new Label(parent, SWT.NONE);
		labelText.setText(L.get("WELCOME_INFO2"));
		
		Button button = new Button(parent, SWT.NONE);
		button.setText(L.get("WELCOME_OPEN2"));
		
		RcpMiscUtils.setFont(header, FONT_SIZE_SUBHEADER, true);
		header.setForeground(COLOR_BLUE);
		
		// The heading gets a vertical indent of MARGIN_SUBHEADER, 6 pixels, while otherwise
		// keeping SWT's default grid data.
		GridDataFactory.swtDefaults().indent(0, MARGIN_SUBHEADER).applyTo(header);
		
		setColor(header);
		setColor(labelText);
		
		button.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Opens the address stored under the localized URL_ASSISTANT key through
				// RcpMiscUtils.openUrl.
				RcpMiscUtils.openUrl(L.get("URL_ASSISTANT"));
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
	private void addContentExample(Composite parent) {

		Label header = new Label(parent, SWT.NONE);
		header.setText(L.get("WELCOME_HEADER1"));
		
		Label labelText = new Label(parent, SWT.NONE);
		labelText.setText(L.get("WELCOME_INFO1"));
		
		Button button = new Button(parent, SWT.NONE);
		button.setText(L.get("WELCOME_OPEN1"));
		
		RcpMiscUtils.setFont(header, FONT_SIZE_SUBHEADER, true);
		header.setForeground(COLOR_BLUE);
		
		setColor(header);
		setColor(labelText);
		
		GridDataFactory.swtDefaults().indent(0, MARGIN_SUBHEADER).applyTo(header);
		
		button.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Resolves the localized example path with App.getApplicationFile and opens it in
				// the main window together with the localized ruleset name.
				AppActions.openFile(App.window, App.getApplicationFile(L.get("EXAMPLE_1_PATH")), L.get("EXAMPLE_1_RULESET"));
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
	/**
	 * Adds the check "Show this welcome dialog on application start".
	 * @param parent The parent.
	 */
	private void addShowCheckbox(Composite parent) {
		
		// The checkbox starts from the stored flag, which defaults to true when nothing has been
		// saved yet.
		boolean showWelcome = PreferencesUtil.getBoolean("com.xmlassistant", "show_welcome", true);
		
		// The panel uses right-to-left orientation and fills the width, so the checkbox is placed
		// from the right edge.
		Composite panel = new Composite(parent, SWT.RIGHT_TO_LEFT);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginTop = 4;
		layout.marginBottom = 0;
		layout.marginRight = 0;
		layout.marginLeft = 20;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		
		panel.setLayout(layout);
		
		checkShow = new Button(panel, SWT.CHECK);
		checkShow.setText(L.get("SHOW_WELCOME"));
		checkShow.setSelection(showWelcome);
		
		checkShow.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				onCheckShowSelected();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				onCheckShowSelected();
			}
		});
		
		GridData data = new GridData();
		data.horizontalIndent = 0;
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		
		panel.setLayoutData(data);
		
		setColor(panel);
		setColor(checkShow);
	}
	
	/**
	 * Saves whether the welcome dialog is shown on application start.
	 */
	private void onCheckShowSelected() {
		// Uses the same preference node and key that addShowCheckbox reads, so the next start sees
		// the new value.
		PreferencesUtil.setBoolean("com.xmlassistant", "show_welcome", checkShow.getSelection());
	}
	
	private void setColor(Control control) {
		control.setBackground(COLOR_WHITE);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		// Called while the superclass builds the button bar; parent is the bar composite and its
		// parent holds both the area and the bar, and both are painted white so the area behind
		// the OK button matches.
		setColor(parent.getParent());
		setColor(parent);
	}
	
	@Override
	public boolean close() {
		// ensure the settings are saved
		onCheckShowSelected();
		// The state is saved before the superclass closes the window and disposes checkShow, so it
		// is written even if the box was never toggled.
		return super.close();
	}
}
