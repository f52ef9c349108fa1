/*
 * Finds views and editors in a workbench window's active page. The lookups walk the page's view or
 * editor references in page order and return the first match, or null when nothing matches.
 * getViews and getViewsCount instead gather or count over all references. Most lookups pass false
 * to getView, so views that were never restored are not created and are treated as absent.
 */
package xmltool.util.rcp;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.examples.rcp.texteditor.editors.PathEditorInput;

import xml.LogHandler;

import xmltool.rcp.views.FileView;

public class RcpQueryUtils {

	public static IViewPart getView( IWorkbenchWindow window, String id, String secId, boolean restore ) {
        IViewReference reference = getViewReference( window, id, secId );
        if (reference == null) {
            return null;
        }
        // With restore set to true, a view that is referenced but not yet created is instantiated;
        // with false, such a view yields null.
        return reference.getView( restore );
	}
	
	public static IViewPart getView( IWorkbenchWindow window, String id ) {
        IViewReference reference = getViewReference( window, id );
        if (reference == null) {
            return null;
        }
        // Uses the first reference with this id, whatever its secondary id. It never restores, so
        // an unrestored view gives null even when it is referenced.
        return reference.getView( false );
	}
	
	public static ArrayList<IViewPart> getViews( IWorkbenchWindow window, String id ) {
        ArrayList<IViewPart> found = new ArrayList<IViewPart>();
		// A missing window or active page gives an empty list rather than null.
		if (window == null || window.getActivePage() == null) {
            return found;
        }
		
        for (IViewReference view : window.getActivePage().getViewReferences()) {
            String currId = view.getId();
            if (currId.equals( id ) ) {
            	IViewPart viewPart = view.getView( false );
                if (viewPart != null) {
                	found.add( viewPart );
                    
                }
            }
        }
    	return found;
	}

	public static int getViewsCount( IWorkbenchWindow window ) {
		if (window == null || window.getActivePage() == null) {
            // Returning -1 tells a missing window or page apart from a page with no created views,
            // which returns 0.
            return -1;
        }
		int counter = 0;
        for (IViewReference viewReference : window.getActivePage().getViewReferences()) {
        	IViewPart view = viewReference.getView( false );
            if (view != null) {
            	counter++;
            }
        }
    	return counter;
	}
	
	public static IEditorReference getTexteditEditor( IWorkbenchWindow window, File file ) throws PartInitException {
        for (IEditorReference ref : window.getActivePage().getEditorReferences()) {
        	final IEditorInput editorInput = ref.getEditorInput();
        	// Only PathEditorInput inputs carry a file path here; other inputs are logged and
        	// skipped.
        	if (!(editorInput instanceof PathEditorInput)) {
				LogHandler.info( "Unknown editor input: " + editorInput );
        		continue;
        	}
    		final PathEditorInput input = (PathEditorInput)ref.getEditorInput();
			// Both sides are made absolute before comparing, so a relative file argument still
			// matches. File.equals compares path strings, so two different spellings of the same
			// file do not match.
			final File currFile = input.getPath().makeAbsolute().toFile();
        	if (currFile.equals( file.getAbsoluteFile() )) {
                return ref;
            }
        }
		return null;
	}
	
	private static IViewReference getViewReference( IWorkbenchWindow window, String id, String secId ) {
        for (IViewReference view : window.getActivePage().getViewReferences()) {
            String currId = view.getId();
            // A view without a secondary id never matches here, even when secId is null.
            if (currId.equals( id ) && view.getSecondaryId() != null && view.getSecondaryId().equals( secId )) {
                return view;
            }
        }
        return null;
    }
	
	private static IViewReference getViewReference( IWorkbenchWindow window, String id ) {
        for (IViewReference view : window.getActivePage().getViewReferences()) {
            String currId = view.getId();
            // The secondary id is ignored, so when several instances exist, the first one in page
            // order is returned.
            if (currId.equals( id )) {
                return view;
            }
        }
        return null;
    }

	public static IEditorReference[] getAllEditors(IWorkbenchPage page) {
		return page.getEditorReferences();
	}

	private static FileView getViewOfFile( IWorkbenchWindow window, File file ) {
        for (IViewReference view : window.getActivePage().getViewReferences()) {
        	if (!(view instanceof FileView)) {
        		continue;
        	}
        	final FileView v = (FileView)view;
        	final File fileOfView = v.o.file;
			if (fileOfView != null && fileOfView.equals( file ) ) {
        		return v;
        	}
        }
        return null;
	}
	
}
