/*
 * refreshToolbar forces an update of the shared static toolbar manager and does nothing while that
 * reference is null.
 */
package xmltool.rcp.views.tools;

import org.eclipse.jface.action.IToolBarManager;

public class FileViewToolbarHelper{
	
	private static IToolBarManager toolbarManager=null;
	
	public static void addToolbarItems(IToolBarManager _toolbarManager){		
	}
	
	public static void refreshToolbar(){
		if( toolbarManager!=null )
			toolbarManager.update(true);
	}
	
}
