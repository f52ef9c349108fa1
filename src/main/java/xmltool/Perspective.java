/*
 * Registers a perspective whose initial layout adds no views or editors.
 */
package xmltool;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

@Deprecated
public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
	}
}
