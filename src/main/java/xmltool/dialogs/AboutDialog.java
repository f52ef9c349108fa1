package xmltool.dialogs;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.misc.LicenseConstants;
import com.obtavio.misc.LicenseHelper;
import com.obtavio.misc.LicenseInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

import xml.LogHandler;

import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.misc.LicenseChecker;
import xmltool.util.rcp.RcpMiscUtils;

public class AboutDialog extends Dialog {

  /**
   * Width hint for the title label, which sets the width of the dialog's content column.
   */
  private int WIDTH_WINDOW = 560;
  private int HEIGHT_TEXTAREA = 140;
  private int WIDTH_TEXTAREA = 500;

  /**
   * Layout data of the two license composites, kept so refreshContent can exclude whichever one is
   * hidden from the layout.
   */
  private GridData gridDataInfo;
	private GridData gridDataApply;
	private Composite compositeInfo;
	private Composite compositeApplyLicense;
  private Text textLicense;
  private Button buttonApply;
  private Button buttonDelete;
  private Label name1;
  private Label name2;
  private Label name3;
  private Label date;
  private Label count;
  private Label licensePath;
  /**
   * Blue link color created in createDialogArea and shared by the home page link and the license
   * path label.
   */
  private Color colorLink = null;

  public AboutDialog(Shell inShell) {
    super(inShell);

    // Adds SWT.RESIZE to the default style so the user can resize the dialog.
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  @Override
  protected void configureShell(Shell newShell) {

    newShell.setText(L.get("ABOUT_TITLE"));
    super.configureShell(newShell);
  }

  /**
   * All content is added inside the GridLayout check; refreshContent must run after both license
   * composites exist, because it uses their labels, buttons and layout data.
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    colorLink = new Color(parent.getDisplay(), 0, 0, 204);

    Layout parentLayout = parent.getLayout();
    if (parentLayout instanceof GridLayout) {
      GridLayout layout = (GridLayout) parentLayout;
      layout.numColumns = 1;
      layout.verticalSpacing = 4;
      layout.marginTop = 13;
      layout.marginLeft = 10;
      layout.marginRight = 10;

      // A customized application title in the options overrides the localized one.
      String appTitle = L.get("APP_TITLE");
      String customizedAppTitle = AppOptions.getCustomizedOption(
          "misc", "applicationTitle"
      );
      if (customizedAppTitle != null) {
        appTitle = customizedAppTitle;
      }

      // Application name
      Label softwareName = new Label(parent, SWT.NONE);
      softwareName.setText(appTitle);
      Font font = new Font(App.fontDevice, new FontData("Tahoma", 15, SWT.NORMAL));
      softwareName.setFont(font);
      RcpMiscUtils.disposeWith(softwareName, font);
      softwareName.setForeground(new Color(parent.getDisplay(), 64, 134, 186));
      GridData data = new GridData();
      // The title label carries the width hint for the whole column.
      data.widthHint = WIDTH_WINDOW;
      softwareName.setLayoutData(data);

      // Copyright and home page link
      Label copyright = new Label(parent, SWT.NONE);
      copyright.setText(L.get("COPYRIGHT"));

      // Reads like a link: blue, with a smaller font and a tooltip, and opens the home page on
      // mouse down.
      Label url = new Label(parent, SWT.NONE);
      url.setText(L.get("URL_HOME"));
      url.setForeground(colorLink);

      url.setToolTipText(L.get("CLICK_TO_OPEN"));

      font = new Font(App.fontDevice, new FontData("Tahoma", 8, SWT.NORMAL));
      url.setFont(font);
      RcpMiscUtils.disposeWith(url, font);
      url.addMouseListener(new MouseListener() {
        @Override
        public void mouseDoubleClick(MouseEvent e) {

        }

        @Override
        public void mouseDown(MouseEvent e) {

          try {
            // Opens the home page in a browser from the workbench's browser support; an invalid
            // URL or a browser that cannot start is only logged.
            IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench()
                .getBrowserSupport();

            IWebBrowser browser = browserSupport
                .createBrowser("mybrowserwindow");
            browser.openURL(new URL(L.get("URL_HOME")));
          } catch (PartInitException ex) {
            LogHandler.error(ex);
          } catch (MalformedURLException ex) {
            LogHandler.error(ex);
          }
        }

        @Override
        public void mouseUp(MouseEvent e) {

        }
      });

      // Both license composites are created here; refreshContent then hides one of them.
      compositeInfo = addLicenseInfo(parent);
      compositeApplyLicense = addApplyLicense(parent);

      addOpenUserDir(parent);

      refreshContent();
    }

    return super.createDialogArea(parent);
  }

  /**
   * One-column form with a short message, a multi-line text box and an apply button.
   */
  private Composite addApplyLicense(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout tableLayout = new GridLayout(1, false);
    tableLayout.horizontalSpacing = 7;
    tableLayout.verticalSpacing = 6;
    tableLayout.marginTop = 10;
    composite.setLayout(tableLayout);

    Label label = new Label(composite, SWT.NONE);
    label.setText(L.get("LICENSE_MISSING_INFO"));

    textLicense = RcpMiscUtils.createText(composite, SWT.BORDER | SWT.MULTI);
    // The apply button is enabled only while the text box is not empty; buttonApply is assigned
    // below, before any user edit can run this listener.
    textLicense.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        buttonApply.setEnabled(! textLicense.getText().isEmpty());
      }
    });

    GridData data = new GridData();
    data.heightHint = HEIGHT_TEXTAREA;
    data.widthHint = WIDTH_TEXTAREA;
    textLicense.setLayoutData(data);

    buttonApply = new Button(composite, SWT.PUSH);
    buttonApply.setEnabled(false);
    buttonApply.setText(L.get("LICENSE_APPLY_BUTTON"));
    buttonApply.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onApplyLicense();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });


    // Stored so refreshContent can set exclude and free the space while the form is hidden.
    gridDataApply = new GridData();

    composite.setLayoutData(gridDataApply);

    return composite;
  }

  /**
   * Adds the license information.
   * 
   * @param parent
   *          The parent.
   * @return The composite holding the license information.
   */
  private Composite addLicenseInfo(Composite parent) {
    // Two columns: each row pairs a caption with a value label that refreshContent fills.
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout tableLayout = new GridLayout(2, false);
    tableLayout.horizontalSpacing = 7;
    tableLayout.verticalSpacing = 6;
    tableLayout.marginTop = 10;
    composite.setLayout(tableLayout);

    Label label;

    label = new Label(composite, SWT.NONE);
    label.setText(L.get("LICENSED_FOR"));
    name1 = new Label(composite, SWT.NONE);

    // Empty captions keep the left column aligned, so the second and third name lines sit under
    // the first.
    label = new Label(composite, SWT.NONE);
    label.setText("");
    name2 = new Label(composite, SWT.NONE);

    label = new Label(composite, SWT.NONE);
    label.setText("");
    name3 = new Label(composite, SWT.NONE);

    label = new Label(composite, SWT.NONE);
    label.setText(L.get("DATE_OF_LICENSING"));
    date = new Label(composite, SWT.NONE);

    label = new Label(composite, SWT.NONE);
    label.setText(L.get("NUMBER_OF_LICENSES"));
    count = new Label(composite, SWT.NONE);

    // Two empty labels form a blank row before the storage path section.
    label = new Label(composite, SWT.NONE);
    label.setText("");
    label = new Label(composite, SWT.NONE);
    label.setText("");

    label = new Label(composite, SWT.NONE);
    label.setText(L.get("LICENSE_STORAGE_PATH"));
    gridSpan2(label);

    // The path label spans both columns, so the delete button below it starts a new row.
    licensePath = new Label(composite, SWT.NONE);
    licensePath.setForeground(colorLink);
    buttonDelete = new Button(composite, SWT.NONE);
    buttonDelete.setText(L.get("LICENSE_DELETE"));
    
    buttonDelete.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onRemoveLicense();
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    // Clicking the path opens the folder that holds the license file; nothing happens while
    // App.licensePath is null.
    licensePath.addMouseListener(new MouseAdapter() {
      public void mouseDown(MouseEvent e) {

        if (App.licensePath == null) {
          return;
        }

        File file = new File(App.licensePath);
        file = file.getParentFile();

        try {
          Desktop desktop = Desktop.getDesktop();
          desktop.open(file);
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    });
    gridSpan2(licensePath);
    
    gridDataInfo = new GridData();
    
    composite.setLayoutData(gridDataInfo);

    return composite;
  }

  /**
   * When licensed, App.licensingName must contain at least three parts split by "<br>":
   * "A<br>B<br>C" fills name1 with A, name2 with B and name3 with C. Without a license all value
   * labels are cleared.
   */
  private void refreshContent() {
  	
  	String[] nameLines = {};
    if (! App.unregistered) {
      nameLines = App.licensingName.split("<br>");
    }
    
    name1.setText("[" + L.get("NOT_LICENZED") + "]");

    boolean hasLicense = ! App.unregistered;
    
    if (hasLicense) {
	    name1.setText(nameLines[0]);
	    name2.setText(nameLines[1]);
	    name3.setText(nameLines[2]);
	    date.setText(App.licensingDate);
	    count.setText(App.licensingCount);
	    licensePath.setText(App.licensePath);
    } else {
	    name1.setText("");
	    name2.setText("");
	    name3.setText("");
	    date.setText("");
	    count.setText("");
	    licensePath.setText("");
    }
    
    // The tooltip explains why the path cannot be used to delete the license; it is empty when
    // deletion is allowed.
    if (App.canDeleteLicense) {
    	licensePath.setToolTipText("");
    }
    else {
    	licensePath.setToolTipText(L.get("LICENSE_CANNOT_DELETE"));
    }
    
    compositeInfo.setVisible(hasLicense);
    compositeApplyLicense.setVisible(! hasLicense);
    
    // Along with setVisible, exclude keeps the hidden composite from taking space in the
    // GridLayout.
    gridDataInfo.exclude = ! hasLicense;
    gridDataApply.exclude = hasLicense;
    buttonDelete.setEnabled(App.canDeleteLicense);
    // Lays out the shell again for the two changed composites so the switch between them shows at
    // once.
    getShell().layout(new Control[] {compositeInfo, compositeApplyLicense});
  }

  /**
   * An empty spacer label, then two link labels that open the user configuration directory and the
   * application directory with Desktop.open; an IOException is only printed.
   */
  private void addOpenUserDir(Composite parent) {
    Label label = new Label(parent, SWT.NONE);
    label.setText(" ");

    Label user = new Label(parent, SWT.NONE);
    user.setText("Browse: User Configuration Directory");
    user.setForeground(new Color(parent.getDisplay(), 0, 0, 204));

    user.setToolTipText(L.get("CLICK_TO_OPEN"));

    Font font = new Font(App.fontDevice, new FontData("Tahoma", 8, SWT.NORMAL));
    user.setFont(font);
    RcpMiscUtils.disposeWith(user, font);
    user.addMouseListener(new MouseListener() {
      @Override
      public void mouseDoubleClick(MouseEvent e) {

      }

      @Override
      public void mouseDown(MouseEvent e) {

        try {
        	Desktop.getDesktop().open(AppSpecific.getConfigDir());
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }

      @Override
      public void mouseUp(MouseEvent e) {

      }
    });

    user = new Label(parent, SWT.NONE);
    user.setText("Browse: Application Directory");
    user.setForeground(new Color(parent.getDisplay(), 0, 0, 204));

    user.setToolTipText(L.get("CLICK_TO_OPEN"));

    font = new Font(App.fontDevice, new FontData("Tahoma", 8, SWT.NORMAL));
    user.setFont(font);
    RcpMiscUtils.disposeWith(user, font);
    user.addMouseListener(new MouseListener() {
      @Override
      public void mouseDoubleClick(MouseEvent e) {

      }

      @Override
      public void mouseDown(MouseEvent e) {

        try {
        	Desktop.getDesktop().open(AppSpecific.getApplicationDir());
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }

      @Override
      public void mouseUp(MouseEvent e) {

      }
    });
  }

  /**
   * The code is decoded with readLicenseFromEncryptedBase64; a null result means it is not valid,
   * so an error dialog is shown and nothing is written.
   */
  private void onApplyLicense() {
    String code = textLicense.getText();
    LicenseInfo info = LicenseHelper.readLicenseFromEncryptedBase64(code, false);

    if (info == null) {
      MessageDialog.openError(getShell(),
          L.get("ERROR_INVALID_LICENSE_TITLE"), L.get("ERROR_INVALID_LICENSE"));
      return;
    }
    
    // The license is written before LicenseChecker.readLicense runs, and refreshContent runs after
    // it and reads the App fields.
    File licenseFile = LicenseConstants.licenseCodeFileAssistant;
    LicenseHelper.writeLicense(info, licenseFile);
    LicenseChecker.readLicense();
    
    refreshContent();
    
    MessageDialog.openInformation(getShell(),
        L.get("LICENSE_THANKS"), L.get("VALID_LICENSE_ENTERED"));
  }
  
  /**
   * After the user confirms, the license file is deleted and the license is read again, so
   * refreshContent shows the entry form.
   */
  private void onRemoveLicense() {
  	
  	boolean ok = MessageDialog.openConfirm(getShell(), L.get("CONFIRM"), L.get("LICENSE_DELETE_CONFIRM"));
  	
  	if (! ok) {
  		return;
  	}
  	
  	File licenseFile = LicenseConstants.licenseCodeFileAssistant;
  	licenseFile.delete();
  	LicenseChecker.readLicense();
  	refreshContent();
  }

  /**
   * Lets a control's layout data span two columns.
   * 
   * @param c
   *          The control.
   */
  private void gridSpan2(Control c) {
    GridData gd = new GridData();
    gd.horizontalSpan = 2;
    c.setLayoutData(gd);
  }

  /**
   * The single OK button is created as the default button.
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {

    // only an OK button
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
        true);
  }

}
