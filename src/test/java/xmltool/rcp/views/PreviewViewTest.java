/*
 * Drives PreviewView without a workbench: the test sets its browser and output file directly and
 * uses App.viewSelected as the selection. It calls reloadIfOtherFile after each change and reads
 * back the written preview.htm. open() writes the XML to a temporary file and loads it through
 * FileTest.open. tearDown restores the installation folder, clears the selection and disposes the
 * shell.
 */
package xmltool.rcp.views;

import com.obtavio.appspecific.AppSpecific;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.FileTest;
import xmltool.misc.App;

/**
 * The preview: the selected file transformed with application/preview.xsl into preview.htm, and
 * again when another file is selected.
 */
public class PreviewViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Captured when JUnit creates the instance, before each test, for tearDown to restore.
	 */
	private File currentDir = App.currentDir;
	private Shell shell;

	@After
	public void tearDown() {
		App.currentDir = currentDir;
		App.viewSelected = null;
		if (shell != null) shell.dispose();
	}

	private FileView open(String xml) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		FileView view = new FileView();
		view.o = FileTest.open(file);
		return view;
	}

	private String html(PreviewView preview) throws Exception {
		// Reads the whole output file afresh as UTF-8 on every call.
		return new String(Files.readAllBytes(preview.htmlFile.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void testPreviewTransformFollowsSelectedFile() throws Exception {
		AppSpecific.initTest();
		App.currentDir = new File("../../../install");
		shell = new Shell(Display.getDefault());
		PreviewView preview = new PreviewView();
		preview.browser = new Browser(shell, SWT.NONE);
		preview.htmlFile = folder.newFile("preview.htm");

		// Backslashes become forward slashes, so the expected path matches what #IMAGEDIR# expands
		// to on any platform.
		String images = App.currentDir.getAbsolutePath().replace('\\', '/') + "/application/images";
		App.viewSelected = open("<book>#IMAGEDIR#/a.png</book>");
		preview.reloadIfOtherFile();
		String html = html(preview);
		// The transformed page must carry no XML declaration.
		Assert.assertFalse(html, html.contains("<?xml"));
		Assert.assertTrue(html, html.contains(images + "/a.png"));

		FileView other = open("<other>#IMAGEDIR#/b.png</other>");
		App.viewSelected = other;
		preview.reloadIfOtherFile();
		Assert.assertTrue(html(preview), html(preview).contains(images + "/b.png"));

		// nothing selected shows the blank page; the same file selected again is shown anew
		preview.noPreviewHtmlFile = App.getPreviewDefaultFile();
		App.viewSelected = null;
		preview.reloadIfOtherFile();
		// With nothing selected, the images path is absent, showing the blank page was written.
		Assert.assertFalse(html(preview), html(preview).contains(images));
		App.viewSelected = other;
		// The last reload showed nothing, so selecting other again counts as a change and it is
		// transformed anew.
		preview.reloadIfOtherFile();
		Assert.assertTrue(html(preview), html(preview).contains(images + "/b.png"));
	}
}
