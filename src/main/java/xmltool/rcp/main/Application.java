/*
 * Runs the workbench until it closes and maps a restart request to EXIT_RESTART and any other
 * return code to EXIT_OK.
 */
package xmltool.rcp.main;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Entry point named in plugin.xml: runs the workbench with the program's advisor.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// Disposed even if the workbench throws.
			display.dispose();
		}
	}

	public void stop() {
	}
}
