/*
 * Hides toolbar contributions that other Eclipse plug-ins add to the cool bar. hidePluginIcons
 * checks every ToolBarContributionItem. When an item's id is in TOOLBAR_ITEMS_REMOVED, it empties
 * that item's toolbar manager and refreshes it. All other items are left unchanged.
 */
package xmltool.util.rcp;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;

public class RcpResetUtils {

	/**
	 * Ids are compared exactly; adding an id here hides that contribution too.
	 */
	private static final Set<String> TOOLBAR_ITEMS_REMOVED = new HashSet<String>();
	
	static {
		TOOLBAR_ITEMS_REMOVED.add( "org.eclipse.ui.edit.text.actionSet.annotationNavigation" );
		TOOLBAR_ITEMS_REMOVED.add( "org.eclipse.ui.edit.text.actionSet.navigation" );
	}
			

    /**
     * Removes undesired icons from the toolbar,
     * which are added by other eclipse plugins.
     */
    public static void hidePluginIcons(ICoolBarManager coolBarManager) {
    	// A null manager is tolerated and leaves nothing to do.
    	if (coolBarManager == null) {
    		return;
    	}
    	for (IContributionItem item : coolBarManager.getItems()) {
    		if (item instanceof ToolBarContributionItem) {
    			final ToolBarContributionItem toolbarItem = (ToolBarContributionItem)item;
    			final String id = toolbarItem.getId();
    			final IToolBarManager itemToolBarManager = toolbarItem.getToolBarManager();
        		if (id != null && TOOLBAR_ITEMS_REMOVED.contains( id )) {    			
        			// removeAll only changes the manager's contents, and update(false) then
        			// applies those pending changes to the toolbar widget without forcing a full
        			// rebuild.
        			itemToolBarManager.removeAll();
        			itemToolBarManager.update( false );
        		}
    		}
    	}
    }
}
