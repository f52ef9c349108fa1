/*
 * Assorted SWT and workbench helpers: loading icons from the xmltool plug-in, creating fonts,
 * colors, combos and text fields, stretching a table column, opening a URL in the workbench
 * browser, and building a two-pane FormLayout split by a draggable sash. Fonts created here are
 * tied to their control through disposeWith, so they are freed when the control is disposed.
 * Colors from getColor are not tied to anything, and the caller owns them. createSash puts a
 * FormLayout on the parent, and applySashLeft and applySashRight then attach the panes to the sash
 * it returned.
 */
package xmltool.util.rcp;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.commands.Command;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import xmltool.lang.L;
import xmltool.misc.App;

public class RcpMiscUtils {

	public static ImageDescriptor getImageDescriptor( String relativePath ) {
		// The path resolves to icons/ plus the relative path inside the bundle with id xmltool.
		// imageDescriptorFromPlugin returns null when the bundle or the file cannot be found.
		final String iconPath = "icons/"; //$NON-NLS-1$
		return AbstractUIPlugin.imageDescriptorFromPlugin(
				"xmltool", iconPath + relativePath ); //$NON-NLS-1$
	}
	
	public static ImageDescriptor getImageDescriptorApplication( String relativePath ) {
		// Works like getImageDescriptor but looks under the application/ folder; for example,
		// "x.png" becomes application/x.png.
		final String iconPath = "application/"; //$NON-NLS-1$
		return AbstractUIPlugin.imageDescriptorFromPlugin(
				"xmltool", iconPath + relativePath ); //$NON-NLS-1$
	}
	
	/**
	 * Disposes the font or image together with the widget that shows it.
	 */
	public static void disposeWith( Widget widget, final Resource resource ) {
		// Ties the resource's lifetime to the widget: the resource stays usable while the widget
		// exists and is freed in the widget's dispose event.
		widget.addDisposeListener( new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				resource.dispose();
			}
		});
	}

	public static void setBold( Control control ) {
		Font font = control.getFont();
		FontData[] fontDataArr = font.getFontData();
		// Only the first FontData entry is used, for its name and height, so any italic style on
		// the current font is replaced by plain bold.
		FontData fontData = fontDataArr[0];
		// The font is created on App.fontDevice rather than on the control's display. Each call
		// makes a new font, and each one is freed when the control is disposed.
		font = new Font(App.fontDevice, fontData.getName(), fontData.getHeight(), SWT.BOLD );
		control.setFont( font );
		disposeWith( control, font );
	}
	
	public static void setFont( Control control, int height, boolean bold ) {
		Font font = control.getFont();
		FontData[] fontDataArr = font.getFontData();
		FontData fontData = fontDataArr[0];
		// Style 0 equals SWT.NORMAL, so bold=false produces a regular font at the given height.
		int style = 0;
		if (bold) {
			style = SWT.BOLD;
		}
		font = new Font(App.fontDevice, fontData.getName(), height, style );
		control.setFont( font );
		disposeWith( control, font );
	}

    /**
     * Creates a combo with the language-dependent style settings applied.
     */
    public static Combo createCombo( Composite parent, int style ) {
        return new Combo( parent, L.applyLangSettings( style ) );
    }

    /**
     * Creates a text field with the language-dependent style settings applied.
     */
    public static Text createText( Composite parent, int style ) {
        return new Text( parent, L.applyLangSettings( style ) );
    }


	public static void applyTableFullWidth(final TableViewer viewer, final TableViewerColumn column) {
		viewer.getControl().addControlListener( new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
          		// This runs on every resize, so the column keeps spanning the table's client area.
          		// A zero width, which can occur during layout, is skipped so the column is not
          		// shrunk to nothing.
          		final Rectangle rect = viewer.getTable().getClientArea();
          		if (rect.width > 0) {
          			column.getColumn().setWidth(rect.width);
          		}
            }
			
			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
	}
	
	public static Color getColor(int r, int g, int b) {
		// Each call allocates a new Color on the current display. Display.getCurrent() is only
		// non-null on the UI thread, and the caller must dispose the color.
		return new Color(Display.getCurrent(), new RGB(r, g, b));
	}
	
	public static void openUrl( String url ) {
		// A fixed browser id lets the workbench reuse the same browser on later calls instead of
		// opening a new one each time.
		String myId = "nobrowserid";
		try {
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			IWebBrowser browser = browserSupport.createBrowser(myId);
			browser.openURL(new URL(url));
		} catch (PartInitException e) {
			// Both failures, a browser that cannot open and a malformed URL string, are reported
			// to the user through App rather than thrown.
			App.errorWithMessageBox(e);
		} catch (MalformedURLException e) {
			App.errorWithMessageBox(e);
		}
	}
	
	@Deprecated
    public static Sash createSash( final Composite parent ) {
    	// This replaces any layout the parent already has, so the parent's other children need
    	// FormData, such as that set by applySashLeft and applySashRight.
    	final FormLayout form = new FormLayout();
        parent.setLayout(form);
        final Sash sash = new Sash( parent, SWT.VERTICAL );
        final int limit = 20;
        final int percent = 50;
        final FormData sashFormData = new FormData();
        // The sash starts at 50% of the parent's width and spans its full height.
        sashFormData.left = new FormAttachment(percent, 0);
        sashFormData.top = new FormAttachment(0, 0);
        sashFormData.bottom = new FormAttachment(100, 0);
        sash.setLayoutData(sashFormData);
        
        final Color colorSash = RcpMiscUtils.getColor(220, 233, 247);
        sash.addMouseTrackListener( new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// A null background restores the default color when the pointer leaves. colorSash
				// is only applied on enter.
				sash.setBackground( null );
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				sash.setBackground( colorSash );
			}
        	
        } );
        
        sash.addListener(SWT.Selection, new Listener() {
            
        	@Override
			public void handleEvent(Event e) {
				Rectangle sashRect = sash.getBounds();
                Rectangle shellRect = parent.getClientArea();
                // Clamps the dragged position to the range from limit to width minus sash width
                // minus limit. For example, a 400-pixel area with a 4-pixel sash allows x from 20
                // to 376, so a drag to 390 is set back to 376. Writing e.x back also moves the
                // drag feedback to the clamped spot.
                final int right = shellRect.width - sashRect.width - limit;
                e.x = Math.max(Math.min(e.x, right), limit);
                if (e.x != sashRect.x)  {
                    // The attachment switches from a percentage to a fixed pixel offset, so after
                    // the first drag the sash no longer moves proportionally when the parent is
                    // resized.
                    sashFormData.left = new FormAttachment(0, e.x);
                    parent.layout();
                }
			}
        });
        
        return sash;
    }

	public static void applySashLeft( Sash sash, Composite left ) {
        final FormData formInfo = new FormData();
        formInfo.left = new FormAttachment(0, 0);
        // The left pane's right edge is attached to the sash, so it follows every sash move.
        formInfo.right = new FormAttachment(sash, 0);
        formInfo.top = new FormAttachment(0, 0);
        formInfo.bottom = new FormAttachment(100, 0);
        left.setLayoutData(formInfo);
	}
	
	public static void applySashRight( Sash sash, Composite right ) {
        final FormData formInfo = new FormData();
        // The right pane's left edge is attached to the sash, and its right edge sticks to the
        // parent's right side.
        formInfo.left = new FormAttachment(sash, 0);
        formInfo.right = new FormAttachment(100, 0);
        formInfo.top = new FormAttachment(0, 0);
        formInfo.bottom = new FormAttachment(100, 0);
        right.setLayoutData(formInfo);
	}
	
	private static Command getCommand(IWorkbenchPartSite site, String commandId) {
    	final ICommandService cmdService = site.getService( ICommandService.class );
		return cmdService.getCommand( commandId );
	}

    
}
