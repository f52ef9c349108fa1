/*
 * Helpers for SWT/JFace dialogs in the workbench: a save-as file chooser and a family of error,
 * warning and information message boxes. Depending on the overload, the parent shell comes from
 * the active workbench window, a FileView's site, an Operator's file view or App.applicationShell.
 * Overloads taking codes look up title and text through L.get. The ...WithTexts variants show
 * strings as given, or read them from the errorMessage and errorMessageTitle children of an XML
 * element.
 */
package xmltool.misc;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.rcp.views.FileView;

public class RcpStuff
{
	public static Shell getGlobalShell()
	{
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * Returns null when there is no active window, when the dialog is cancelled, or when the user
	 * declines to overwrite an existing file. Otherwise it returns the chosen file, with .xml
	 * appended when the name has no dot.
	 */
	public static File showSaveAsDialog()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		if (window != null)
		{
			FileDialog fileChooser = new FileDialog(window.getShell(), SWT.SAVE);
			fileChooser.setText(L.get("SAVE_XML"));
			fileChooser.setFilterExtensions(new String[]
			{
					"*.xml",
					"*.*" });
			fileChooser.setFilterNames(new String[]
			{
					L.get("FILE_TYPE_XML"),
					L.get("FILE_TYPE_ALL") });

			// No file selected when dialog aborted
			String filename = fileChooser.open();
			if (filename == null)
				return null;
			else
			{
				// Add ending if none given
				if (new File(filename).getName().indexOf(".") == -1)
				{
					filename = filename + ".xml";
				}
				File newFile = new File(filename);
				// The existence check runs after the extension was added, so the confirm dialog
				// refers to the file that is actually returned.
				if (newFile.exists())
				{
					boolean overwrite = MessageDialog.openConfirm(window.getShell(),
							L.get("FILE_EXISTS"),
							L.get("FILE_EXISTS_OVERWRITE2", newFile.getAbsolutePath()));
					if (overwrite == false)
						return null;
				}
				return newFile;
			}
		}
		return null;
	}

	/**
	 * Prints the stack trace, then shows the textCode message with the exception's short text as
	 * its parameter; without a file view the dialog has no parent shell.
	 */
	public static void showErrorWithException(FileView fileView, String titleCode, String textCode,
			Exception exception)
	{
		exception.printStackTrace();

		Shell shell = null;
		if (fileView != null)
			shell = fileView.getSite().getShell();
		MessageDialog.openError(shell, L.get(titleCode), L.get(textCode,
				com.obtavio.misc.Utils.getExceptionShortText(exception)));
	}

	/**
	 * Needs a non-null operator with a file view, whose site shell becomes the dialog's parent.
	 */
	public static void showGenericError(Operator o, Exception e)
	{
		e.printStackTrace();
		MessageDialog.openError(o.fileView.getSite().getShell(), L.get("ERROR"), L.get(
				"ERROR_OCCURED", com.obtavio.misc.Utils.getExceptionShortText(e)));
	}

	/**
	 * Relies on an active workbench window being present to get the parent shell.
	 */
	public static void showGenericError(Exception e)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		e.printStackTrace();
		MessageDialog.openError(window.getShell(), L.get("ERROR"), L.get("ERROR_OCCURED",
				com.obtavio.misc.Utils.getExceptionShortText(e)));
	}

	public static void showError(FileView fileView, String titleCode, String textCode)
	{
		Shell shell = null;
		if (fileView != null)
			shell = fileView.getSite().getShell();
		MessageDialog.openError(shell, L.get(titleCode), L.get(textCode));
	}

	public static void showError(String titleCode, String textCode)
	{
		MessageDialog.openError(App.applicationShell, L.get(titleCode), L.get(textCode));
	}

	public static void showErrorWithTexts(String title, String text)
	{
		MessageDialog.openError(App.applicationShell, title, text);
	}

	/**
	 * pre and inter fill the two parameters of the textCode resource.
	 */
	public static void showError(FileView fileView, String titleCode, String textCode, String pre, String inter)
	{
		Shell shell = null;
		if (fileView != null)
			shell = fileView.getSite().getShell();
		MessageDialog.openError(shell, L.get(titleCode), L.get(textCode, pre, inter));
	}

	/**
	 * titleCode and textCode are shown verbatim rather than looked up through L.get; a null
	 * operator gives a dialog without a parent shell.
	 */
	public static void showErrorWithTexts(Operator o, String titleCode, String textCode)
	{
		MessageDialog.openError(o != null ? o.fileView.getSite().getShell() : null, titleCode, textCode);
	}

	/**
	 * Both strings come from child elements of element, not from language resources.
	 */
	public static void showErrorWithTexts(Operator o, Element element)
	{
		String text = XmlUtilsCommon.getChildValue(element, "errorMessage");
		String titleText = XmlUtilsCommon.getChildValue(element, "errorMessageTitle");
		MessageDialog.openError(o.fileView.getSite().getShell(), titleText, text);
	}

	public static void showWarningWithTexts(Operator o, Element element)
	{
		String text = XmlUtilsCommon.getChildValue(element, "errorMessage");
		String titleText = XmlUtilsCommon.getChildValue(element, "errorMessageTitle");
		MessageDialog.openWarning(o.fileView.getSite().getShell(), titleText, text);
	}

	/**
	 * pre and suffix fill the two parameters of the textCode resource.
	 */
	public static void showWarning(FileView fileView, String titleCode, String textCode, String pre, String suffix)
	{
		Shell shell = null;
		if (fileView != null)
			shell = fileView.getSite().getShell();
		MessageDialog.openWarning(shell, L.get(titleCode), L.get(textCode, pre, suffix));
	}

	public static void showInformationWithTexts(Operator o, String title, String text)
	{
		MessageDialog.openInformation(o.fileView.getSite().getShell(), title, text);
	}

	public static void showWarningWithTexts(Operator o, String title, String text)
	{
		MessageDialog.openWarning(o.fileView.getSite().getShell(), title, text);
	}

	public static void showWarning(String titleCode, String textCode)
	{
		MessageDialog.openWarning(App.applicationShell, L.get(titleCode), L.get(textCode));
	}

	/**
	 * p1 is the single parameter of the textCode resource.
	 */
	public static void showWarning(Operator o, String titleCode, String textCode, String p1)
	{
		MessageDialog.openWarning(o.fileView.getSite().getShell(), L.get(titleCode), L.get(textCode, p1));
	}
}
