/*
 * Applies bulk changes to the Eclipse workbench: it resets, closes or reverts the perspectives of
 * every page in every workbench window, and closes editors. Each method gathers the windows from
 * PlatformUI and loops over their pages. revertAllPerspectives also goes through the workbench's
 * internal PerspectiveRegistry to revert each registered perspective. restorePart logs view
 * lookups, then adds a folder to the layout held in Perspective.LAYOUT_MAIN.
 */
package xmltool.util.rcp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;

import xmltool.rcp.main.Perspective;

public class RcpUpdateUtil
{
	public static void resetAllPerspectives()
	{
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		
		for (IWorkbenchWindow window : windows)
		{	
			IWorkbenchPage[] pages = window.getPages();
			
			for (IWorkbenchPage page : pages)
			{
				page.resetPerspective();
			}
		}
	}
	
	
	public static void closeAllPerspectives()
	{
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		
		for (IWorkbenchWindow window : windows)
		{	
			IWorkbenchPage[] pages = window.getPages();
			
			for (IWorkbenchPage page : pages)
			{
				// Passes saveEditors false and closePage true, so editors are closed without
				// saving and each page is closed along with its perspectives.
				page.closeAllPerspectives(false, true);
			}
		}
	}
	
	
	
	/**
	 * Casting to the internal PerspectiveRegistry gives access to revertPerspective, which is not
	 * on the public registry interface.
	 */
	public static void revertAllPerspectives()
	{
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		PerspectiveRegistry reg = (PerspectiveRegistry) PlatformUI.getWorkbench().getPerspectiveRegistry();

		for (IWorkbenchWindow window : windows)
		{	
			IWorkbenchPage[] pages = window.getPages();
			
			for (IWorkbenchPage page : pages)
			{
				IPerspectiveDescriptor perspective = page.getPerspective();
				
				if (perspective != null)
					reg.revertPerspective(perspective);
			}
		}
				
		// Copies the registry's descriptors first, so the reverting loop works on a fixed snapshot
		// of them.
		List<IPerspectiveDescriptor> perspectives = new ArrayList<IPerspectiveDescriptor>();
		
		for (IPerspectiveDescriptor perspective : reg.getPerspectives())
		{
			perspectives.add(perspective);
		}
		
		for (IPerspectiveDescriptor perspective : perspectives)
		{
			reg.revertPerspective(perspective);
		}
	}
	
	
	
	public static void closeAllEditors(IWorkbenchWindow window)
	{
		IWorkbenchPage[] pages = window.getPages();
		
		for (IWorkbenchPage page : pages)
		{
			// false means editors with unsaved changes are closed without a save prompt.
			page.closeAllEditors(false);
		}
	}
	
	
		
	
	
	@Deprecated
	public static void restorePart()
	{
		String viewId = "xmltool.rcp.views.recentView";
		
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();

		for (IWorkbenchWindow window : windows)
		{
			// Windows with no active page are only logged, and the layout step below runs in
			// either case.
			IWorkbenchPage activePage = window.getActivePage();
			
			if (activePage == null)
			{
				System.out.println("(No active page)");
			}
			else
			{
				IViewPart viewPart = activePage.findView(viewId);
				IViewReference viewRef = activePage.findViewReference(viewId);

				System.out.println(" Found: " + viewPart + ", " + viewRef);
			}
		}
		
		int folderPos = IPageLayout.TOP;
		float folderWidth = 0.5F;
		// Relies on Perspective.LAYOUT_MAIN having been assigned before this method is called.
		IPageLayout layout = Perspective.LAYOUT_MAIN;
		String editorArea = layout.getEditorArea();
		IFolderLayout filesFolder = layout.createFolder("filesFolder", folderPos, folderWidth, editorArea);
		// The ":*" suffix lets the placeholder match the file view under any secondary id.
		filesFolder.addPlaceholder("xmltool.rcp.views.fileView:*");
	}
}
