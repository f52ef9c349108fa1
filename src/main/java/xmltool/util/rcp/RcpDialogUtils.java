/*
 * Thin wrappers around JFace and SWT dialogs that turn each dialog's outcome into a plain return
 * value. Cancelling or closing is reported as null by the input dialog, the directory picker and
 * the three-way question, while showConfirmDialog returns a plain boolean. The dialogs open on the
 * given window's shell, except pickDirectory, which uses the active workbench window.
 */
package xmltool.util.rcp;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import xmltool.lang.L;

public class RcpDialogUtils {

        public static String showInputDialog( IWorkbenchWindow window, String title, String text ) {
                // Delegates with a null default value, so the text field starts empty.
                return showInputDialog( window, title, text, null );
        }

        public static String showInputDialog( IWorkbenchWindow window, String title, String text, String defaultValue ) {
                // The null validator accepts any text. Only Window.OK returns the entered value,
                // so Cancel or closing the dialog yields null.
                InputDialog inputDialog = new InputDialog( window.getShell(), title, text, defaultValue, null );
                int result = inputDialog.open();
                if (result == Window.OK) {
                        return inputDialog.getValue();
                }
                return null;
        }

        public static boolean showConfirmDialog( IWorkbenchWindow window, String title, String message ) {
                return MessageDialog.openConfirm( window.getShell(), title, message );
        }

        /**
         * @return true - yes, false - no, null - cancel
         */
        public static Boolean showConfirmDialogYesNo( IWorkbenchWindow ww, String title, String message ) {
                // Button indices follow the label array order: 0 is Yes, 1 is No and 2 is Cancel.
                // The final 0 makes Yes the default button.
                MessageDialog dialog = new MessageDialog( ww.getShell(), title, null, message,
                                MessageDialog.QUESTION_WITH_CANCEL, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0 );
                int result = dialog.open();
                switch (result) {
                case 0:
                        return true;
                case 1:
                        return false;
                case 2:
                        return null;
                // Any other index, such as when the dialog is closed without pressing a button, is
                // treated like Cancel.
                default:
                        return null;
                }
        }

        public static File pickDirectory() {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                DirectoryDialog fileChooser = new DirectoryDialog( window.getShell(), SWT.OPEN );
                fileChooser.setText( L.get( "OPEN_DIRECTORY" ) );

                // open blocks until the user picks a directory or cancels, and it returns null on
                // cancel.
                String filename = fileChooser.open();
                if (filename != null) {
                        return new File( filename );
                }
                return null;
        }
}
