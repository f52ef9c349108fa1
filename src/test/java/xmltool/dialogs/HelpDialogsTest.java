/*
 * Opens the System info and Welcome dialogs without blocking on a throwaway shell, then inspects
 * their widget trees. The system info test points the global installation folder elsewhere, so the
 * field initialiser saves App.currentDir and tearDown puts it back and disposes the shell. Two
 * recursive helpers walk the children depth-first: one finds the first Text, the other gathers
 * every label font that is not the system font.
 */
package xmltool.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import xmltool.misc.App;

/**
 * Help > System info: the dialog shows the system information text with the installation folder.
 */
public class HelpDialogsTest {

	/**
	 * Captured when JUnit creates the test instance, which happens before each test, so tearDown
	 * can restore the global.
	 */
	private File currentDir = App.currentDir;
	private Shell shell;

	@After
	public void tearDown() {
		App.currentDir = currentDir;
		// The shell is still null if a test failed before creating it.
		if (shell != null) shell.dispose();
	}

	/**
	 * Depth-first in child order: it returns the first Text found, descending into nested
	 * composites, and null when the tree has none.
	 */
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
		// Without this, open() would run the event loop until the dialog closed and the test would
		// hang.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The text is read before close(), because closing disposes the widgets.
		String text = findText(dialog.getShell()).getText();
		dialog.close();
		// The whole dialog text is the failure message, so a mismatch shows what was actually
		// displayed.
		Assert.assertTrue(text, text.contains("Java: " + System.getProperty("java.version")));
		Assert.assertTrue(text, text.contains("Application directory: " + App.currentDir.getAbsolutePath()));
	}

	@Test
	public void testWelcomeDialogFreesItsHeadingFonts() {
		shell = new Shell(Display.getDefault());
		WelcomeDialog dialog = new WelcomeDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Font> fonts = new ArrayList<Font>();
		// Fonts are collected while the dialog is open; after close() every one must report
		// disposed, so the dialog frees the heading fonts it made.
		findFonts(dialog.getShell(), fonts);
		dialog.close();
		// title and two subheadings
		Assert.assertEquals(3, fonts.size());
		for (Font font : fonts) Assert.assertTrue(font.isDisposed());
	}

	private static void findFonts(Composite parent, List<Font> fonts) {
		for (Control child : parent.getChildren()) {
			// The fonts are compared by identity: a label counts only when its font object is not
			// the display's system font, so it is one the dialog set itself.
			if (child instanceof Label && child.getFont() != child.getDisplay().getSystemFont()) fonts.add(child.getFont());
			if (child instanceof Composite) findFonts((Composite)child, fonts);
		}
	}
}
