package xmltool.dialogs;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import xmltool.misc.App;

/**
 * Help > System info: the dialog shows the system information text with the installation folder.
 */
public class ExtrasJobsHelpDialogsTest {

	private File currentDir = App.currentDir;
	private Shell shell;

	@After
	public void tearDown() {
		App.currentDir = currentDir;
		if (shell != null) shell.dispose();
	}

	private static Text findText(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) return (Text)child;
			if (child instanceof Composite) {
				Text found = findText((Composite)child);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void testSystemInfoShowsJavaAndInstallationFolder() {
		App.currentDir = new File("../../../install");
		shell = new Shell(Display.getDefault());
		SystemInfoDialog dialog = new SystemInfoDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		String text = findText(dialog.getShell()).getText();
		dialog.close();
		Assert.assertTrue(text, text.contains("Java: " + System.getProperty("java.version")));
		Assert.assertTrue(text, text.contains("Application directory: " + App.currentDir.getAbsolutePath()));
	}
}
