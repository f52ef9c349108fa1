/*
 * Static actions for opening, saving and renaming in the workbench, and for checking whether open
 * files have unsaved changes. Opening works in two steps: a method first sets the shared
 * App.nextRulesetToOpen field, to null, to a ruleset element from an AppOptions rules document, or
 * to the result of RuleUtils.getRuleset, and then calls App.openFile with a file-type constant.
 * The field must therefore be set before the open call. Both rename actions follow one pattern: a
 * name dialog checked by NameValidation, an early return on cancel or null input, then the change
 * through the view's o object, with an error dialog on failure.
 */
package xmltool.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.jdom2.Attribute;
import org.jdom2.Content;

import xmltool.Operator;
import xmltool.dialogs.OneValueInputDialog;
import xmltool.dialogs.validate.NameValidation;
import xmltool.lang.L;
import xmltool.rcp.main.ApplicationActionBarAdvisor;
import xmltool.rcp.views.FileView;
import xmltool.util.rcp.RcpQueryUtils;

public class AppActions {
    public static void startNewFile(IWorkbenchWindow window) {
         // Resets the shared ruleset field before opening, so a ruleset left there by an earlier
         // action is not carried over to the new empty file.
         App.nextRulesetToOpen = null;
         App.openFile(window, new File(App.currentDir, "application/empty.xml"), Operator.FILE_TYPE_NEW);
    }

    public static void editRules(IWorkbenchWindow window) {
        // Takes the first "ruleset" child of the root of rulesRulesDocument; getChild gives null
        // when there is none.
        App.nextRulesetToOpen = AppOptions.rulesRulesDocument.getRootElement().getChild("ruleset");
        App.openFile(window, App.getRulesFile(), Operator.FILE_TYPE_RULES);
    }

    public static void openOptions(IWorkbenchWindow window) {
        App.nextRulesetToOpen = AppOptions.preferencesRulesDocument.getRootElement().getChild("ruleset");
        App.openFile(window, App.getPreferencesFile(), Operator.FILE_TYPE_PREFERENCES);
    }

    public static void openRecent(IWorkbenchWindow window) {
        GuiActions.showView(window, "xmltool.rcp.views.recentView");
    } 

    /**
     * Uses the active workbench window and does nothing when there is none; FileDialog.open
     * returns null when the user cancels, which also ends the action.
     */
    public static void openFile() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            FileDialog fileChooser = new FileDialog(window.getShell(), SWT.OPEN);
            fileChooser.setText(L.get("OPEN_XML"));
            // The extension and name arrays are matched by index, so a filter added to one array
            // needs its entry at the same position in the other.
            fileChooser.setFilterExtensions(new String[] {"*.xml", "*.xsd", "*.xsl", "*.*"});
            fileChooser.setFilterNames(new String[] {L.get("FILE_TYPE_XML"), L.get("FILE_TYPE_XSD"), L.get("FILE_TYPE_XSL"), L.get("FILE_TYPE_ALL")});
            String filename = fileChooser.open();
            if (filename != null) {
                File file = new File(filename);
                App.openFile(window, file, Operator.FILE_TYPE_NORMAL);
            }
        }
    }

    public static void openFile(IWorkbenchWindow window, File file, String ruleset) {
        App.nextRulesetToOpen = RuleUtils.getRuleset(ruleset);
        App.openFile(window, file, Operator.FILE_TYPE_NORMAL);
    }

    public static void saveFile() {
        // Nothing is saved when no view is selected or the selected view has no o object.
        if (App.viewSelected == null || App.viewSelected.o == null) return;
        App.viewSelected.o.saveToFile(false);
    }

    public static void applyNoFileOpened() {
        ApplicationActionBarAdvisor.inst.setIsFileOpened(false);
        ApplicationActionBarAdvisor.inst.saveAction.setToolTipText(L.get("CANNOT_SAVE"));
    }

    public static void renameAttribute(FileView fileView, Attribute attribute, String defaultValue) {
        final OneValueInputDialog dialog = new OneValueInputDialog(fileView.window.getShell(), L.get("RENAME"), null,
                L.get("ENTER_NAME"), defaultValue);
        dialog.setValidationField1(NameValidation.INSTANCE);

        final int returnCode = dialog.open();
        if (returnCode != Window.OK) return; // cancelled is possible return code
        final String input = dialog.getValue1();
        if (input == null) return;

        // On failure an error dialog is shown; on success nothing further happens here.
        boolean success = fileView.o.setAttributeNameAndNamespace(attribute, input);
        if (!success) {
            MessageDialog.openError(fileView.getSite().getShell(), L.get(
                    "RENAME_FAILED_TITLE"), L.get("RENAME_FAILED"));
            return;
        }
    }

    public static void renameContent(final FileView fileView, ArrayList<Content> elements, String defaultValue) {
        final OneValueInputDialog dialog = new OneValueInputDialog(fileView.window.getShell(), L.get("RENAME"), null,
                L.get("ENTER_NAME"), defaultValue);
        dialog.setValidationField1(NameValidation.INSTANCE);

        final int returnCode = dialog.open();
        if (returnCode != Window.OK) return; // cancelled is possible return code
        final String input = dialog.getValue1();
        if (input == null) return;

        // Items are renamed in list order. The first failure shows a single error and stops, so
        // earlier items keep the new name and later ones are not tried. An empty list does nothing
        // once the dialog has closed.
        Iterator<Content> iterator = elements.iterator();
        while (iterator.hasNext()) {
            Content curr = iterator.next();
            boolean success = fileView.o.renameContent(curr, input);
            if (!success) {
                MessageDialog.openError(fileView.getSite().getShell(), L.get(
                        "RENAME_FAILED_TITLE"), L.get("RENAME_FAILED"));
                return;
            }
        }
    }

    /**
     * Returns false at the first FileView that reports dirty. Views with this id that are not
     * FileView instances are skipped, and a window with no such views gives true.
     */
    public static boolean ensureAllFilesSaved(IWorkbenchWindow window) {
        ArrayList<IViewPart> views = RcpQueryUtils.getViews(window, "xmltool.rcp.views.fileView");
        for (IViewPart view : views) {
            if (!(view instanceof FileView)) continue;
            FileView fileView = (FileView) view;
            if (fileView.isDirty()) return false;
        }
        return true;
    }
}
