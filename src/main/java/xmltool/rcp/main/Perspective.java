/*
 * Builds the initial page layout: a folder above the editor area holding the recent and templates
 * views, each unless the user preference turns it off, plus a placeholder for file views. The
 * folder and layout are kept in static fields for later use.
 */
package xmltool.rcp.main;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

import xmltool.misc.AppOptions;

public class Perspective implements IPerspectiveFactory {

	public static IFolderLayout FOLDER_MAIN = null;
	public static IPageLayout LAYOUT_MAIN = null;
	
	private static final float FILES_FOLDER_HEIGHT = 0.25f;

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
		// The 0.75 ratio gives the folder the upper three quarters of the space held by the editor
		// area.
		IFolderLayout filesFolder = layout.createFolder("filesFolder", IPageLayout.TOP, 0.75f, editorArea);

		boolean showRecent, showTemplates;
		showRecent = AppOptions.getUserPreferenceBoolean(AppOptions.SHOW_RECENT, true);
		if (showRecent) filesFolder.addView("xmltool.rcp.views.recentView");
		showTemplates = AppOptions.getUserPreferenceBoolean(AppOptions.SHOW_TEMPLATES, true);
		if (showTemplates) filesFolder.addView("xmltool.rcp.views.templatesView");

		// The ":*" secondary id lets any number of file view instances open in this folder.
		filesFolder.addPlaceholder("xmltool.rcp.views.fileView:*");

		FOLDER_MAIN = filesFolder;
		LAYOUT_MAIN = layout;
	}

}
