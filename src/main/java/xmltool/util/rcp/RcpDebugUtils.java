/*
 * Prints a snapshot of the running workbench to standard output for debugging. dumpState walks
 * every workbench window and prints each window's active part. It then prints each page of that
 * window through dumpPage, which lists view references, instantiated editors, editor references
 * and the perspectives open on that page. After the windows it prints every registered
 * perspective, and then the main folder and editor area held by the Perspective class. The methods
 * only read workbench state. They need a running workbench, because PlatformUI.getWorkbench()
 * fails when none has been created.
 */
package xmltool.util.rcp;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;

import xmltool.rcp.main.Perspective;

public class RcpDebugUtils {

        /**
         * The output order is fixed: windows with their pages first, then the registered
         * perspectives, then the folder and editor area details.
         */
        public static void dumpState() {
                System.out.println( "\n-------------------- State -----------------------" );
                for (IWorkbenchWindow ww : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                        dumpWindow( ww );
                }
                dumpPerspectives();
                dumpFileFolder();
        }

        private static void dumpFileFolder() {
                // These values come from static fields on Perspective rather than from a live
                // page, so they show whatever that class last stored.
                IFolderLayout folder = Perspective.FOLDER_MAIN;
                System.out.println( " File Folder: " + folder );

                // The editor area id comes from the internal e4 compatibility layout class, so it
                // can be compared with the id from the stored page layout printed below.
                String editorArea = ModeledPageLayout.internalGetEditorArea();
                System.out.println( " EditorArea: " + editorArea );

                IPageLayout layout = Perspective.LAYOUT_MAIN;
                String editorAreaLayout = layout.getEditorArea();
                System.out.println( " EditorAreaLayout: " + editorAreaLayout );
        }

        private static void dumpWindow( IWorkbenchWindow window ) {
                IPartService partService = window.getPartService();
                IWorkbenchPart activePart = partService.getActivePart();
                IWorkbenchPartReference activePartRef = partService.getActivePartReference();
                // "none" is printed when no part is active, and the reference title is only read
                // when a part exists.
                String partInfo = "none";
                if (activePart != null) {
                        partInfo = activePart.getTitle() + ", " + activePartRef.getTitle();
                }
                System.out.println( " Window [activePart=" + partInfo + "]" );
                for (IWorkbenchPage page : window.getPages()) {
                        dumpPage( page );
                }
        }

        private static void dumpPerspectives() {
                // The cast requires the workbench registry to be the internal PerspectiveRegistry
                // implementation. getPerspectives lists every registered perspective, whether or
                // not it is open.
                PerspectiveRegistry reg = (PerspectiveRegistry)PlatformUI.getWorkbench().getPerspectiveRegistry();
                for (IPerspectiveDescriptor perspective : reg.getPerspectives()) {
                        System.out.println( " Perspectives All: " + perspective.getLabel() + ", " + perspective.getId() );
                }
        }

        private static void dumpPage( IWorkbenchPage page ) {
                String label = page.getLabel();
                IWorkbenchPart activePart = page.getActivePart();
                String activePartInfo = "none";
                if (activePart != null) {
                        activePartInfo = activePart.getTitle();
                }
                System.out.println( " Page: " + label + " [Active Part: " + activePartInfo + "]" );
                IViewReference[] views = page.getViewReferences();
                for (IViewReference view : views) {
                        String secondaryId = view.getSecondaryId();
                        // Passing false means the dump never restores a view, so printing state
                        // does not create lazily instantiated views.
                        IWorkbenchPart part = view.getPart( false );
                        // views that were not restored yet have no part
                        String partTitle = "none";
                        if (part != null) {
                                partTitle = part.getTitle();
                        }
                        System.out.println( "  View: " + view.getId() + ", " + view.getTitle() + ", secondaryId=" + secondaryId + " | part=" + partTitle + ", " );
                }
                // getEditors lists only instantiated editors, while getEditorReferences below also
                // covers editors not yet restored, so the two lists can differ in length.
                IEditorPart[] editors = page.getEditors();
                for (IEditorPart editorPart : editors) {
                        System.out.println( "  Editor: " + editorPart.getTitle() );
                }
                IEditorReference[] refs = page.getEditorReferences();
                for (IEditorReference ref : refs) {
                        System.out.println( "  Editor Ref: " + ref.getTitle() + ", " + ref.getId() );
                }
                // These are the perspectives open on this page, unlike the registry listing, which
                // includes every registered perspective.
                IPerspectiveDescriptor[] openPerspectives = page.getOpenPerspectives();
                for (IPerspectiveDescriptor perspective : openPerspectives) {
                        System.out.println( "  Perspective: " + perspective.getLabel() + ", " + perspective.getId() );
                }
        }
}
