/*
 * Tests files on the model side with real files in a temporary folder. `write` encodes text into a
 * new file, and `open` builds an `Operator` with that file and reads it through a new
 * `XmlManager`, which the tests then reach as the operator's `xmlManager`. One test sets output
 * preferences and checks the saved bytes together with the operator's last-modified time. The last
 * test opens the outside-change dialog without blocking, finds its check box and a button by its
 * data, and clicks that button.
 */
package xmltool;

import com.obtavio.appspecific.AppSpecific;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jdom2.JDOMException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.dialogs.FileModifiedDialog;
import xmltool.helpers.CheckModifiedThread;
import xmltool.misc.AppOptions;
import xmltool.misc.Utils;

/**
 * Files on the model side: open a file in its encoding, save it pretty-printed, save it
 * in another encoding, and the answer to an outside change.
 */
public class FileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		AppSpecific.initTest();
	}

	private File write(String text, String encoding) throws Exception {
		// `newFile()` without a name gives each call its own file.
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes(encoding));
		return file;
	}

	public static Operator open(File file) throws Exception {
		Operator o = new Operator();
		// The file is set before reading, so it is already known while the manager reads.
		o.file = file;
		new XmlManager(o).readFile(file);
		return o;
	}

	@Test
	public void testOpenUtf16AndSaveInChosenEncoding() throws Exception {
		// Java's UTF-16 encoder writes a byte-order mark, and U+263A has no code in ISO-8859-1,
		// which the later save needs.
		File file = write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n<a>Grüße \u263a</a>", "UTF-16");
		XmlManager m = open(file).xmlManager;
		Assert.assertEquals("UTF-16", m.getEncoding());
		Assert.assertEquals("Grüße \u263a", m.getDocument().getRootElement().getText());

		// File > Encoding, then Save: declaration and bytes follow the new encoding
		m.setEncoding("ISO-8859-1");
		m.saveToFile();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		Assert.assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
		// The character missing from ISO-8859-1 is written as a hexadecimal character reference.
		Assert.assertTrue(text, text.contains("<a>Grüße &#x263a;</a>"));
		XmlManager reopened = open(file).xmlManager;
		Assert.assertEquals("ISO-8859-1", reopened.getEncoding());
		// Reopening turns the reference back into the original character.
		Assert.assertEquals("Grüße \u263a", reopened.getDocument().getRootElement().getText());
		// opened by the file constructor, the operator can pass edits on to a text editor
		Operator byFile = new Operator(file, null);
		Assert.assertEquals("Grüße \u263a", byFile.xmlManager.getDocument().getRootElement().getText());
		byFile.updateTextedit();
	}

	@Test
	public void testSmallFileReadInGivenEncoding() throws Exception {
		// as language.cfg: text in ISO-8859-15, whatever the platform's own encoding
		Assert.assertEquals("\u20ac de", Utils.getFile(write("\u20ac de", "ISO-8859-15"), "ISO-8859-15"));
	}

	@Test
	public void testOpenNotWellFormedFails() throws Exception {
		try {
			// `</a>` closes `<a>` while `<b>` is still open, so parsing throws a `JDOMException`
			// out of `open`.
			open(write("<a><b>x</a>", "UTF-8"));
			Assert.fail("expected a parse error");
		} catch (JDOMException e) {
			// App.openFile shows it as the open-failed message and opens no view
		}
	}

	@Test
	public void testSaveUsesOptionsAndIsNoOutsideChange() throws Exception {
		AppOptions.setUserPreference("output.indentString", "[tab]");
		// The expected output below uses a tab for each indent and "\r\n" at every line end.
		AppOptions.setUserPreference("output.lineSeparator", "windows");
		File file = write("<a><b>x</b></a>", "UTF-8");
		// Dated a minute back, so the save below gets a later time even on coarse file-system
		// timestamps.
		file.setLastModified(file.lastModified() - 60000);
		Operator o = open(file);
		o.updateFileLastModified();
		long opened = o.fileLastModified;

		o.xmlManager.saveToFile();
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<a>\r\n\t<b>x</b>\r\n</a>\r\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// the watcher compares against the time of this save, so the own save asks nothing
		Assert.assertTrue(o.fileLastModified > opened);
		// After the save, the stored time equals the file's new modification time.
		Assert.assertEquals(file.lastModified(), o.fileLastModified);
		Assert.assertTrue(CheckModifiedThread.doCheck);
	}

	@Test
	public void testFileModifiedDialogKeepSetting() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			// With the box ticked, the first button gives reload and remember. Without the tick,
			// the second gives neither.
			FileModifiedDialog dialog = answer(shell, 10001, true);
			Assert.assertTrue(dialog.getReload());
			Assert.assertTrue(dialog.getRememberDecision());

			dialog = answer(shell, 10002, false);
			Assert.assertFalse(dialog.getReload());
			Assert.assertFalse(dialog.getRememberDecision());
		} finally {
			shell.dispose();
		}
	}

	private static FileModifiedDialog answer(Shell shell, int buttonId, boolean keep) {
		FileModifiedDialog dialog = new FileModifiedDialog(shell, new File("a.xml"));
		// Not blocking lets `open` return, so the test can reach the buttons and click.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Button[] found = new Button[2];
		find(dialog.getShell(), buttonId, found);
		found[0].setSelection(keep);
		// Sends a selection event, as a click would, to the button found by its id.
		found[1].notifyListeners(SWT.Selection, new Event());
		return dialog;
	}

	private static void find(Composite parent, int buttonId, Button[] found) {
		for (Control child : parent.getChildren()) {
			// A check-style button is taken as the remember box. If there are several, the last
			// one found wins.
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0) found[0] = (Button) child;
			if (child instanceof Button && Integer.valueOf(buttonId).equals(child.getData())) found[1] = (Button) child;
			// The search recurses into nested composites, since buttons can sit inside composites
			// within the dialog shell.
			if (child instanceof Composite) find((Composite) child, buttonId, found);
		}
	}
}
