/*
 * Tests the XML editor's document support in two parts. `setupDocument` splits text into tag,
 * comment and default partitions, and a quoted `>` in an attribute value or a `>` inside a comment
 * must not end the partition early. The second test opens a file declared as ISO-8859-1 through
 * `XMLDocumentProvider` and checks its text. It then opens the same file through
 * `SimpleDocumentProvider`, saves changed text and checks the bytes on disk.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.examples.rcp.texteditor.editors.PathEditorInput;
import org.eclipse.ui.examples.rcp.texteditor.editors.SimpleDocumentProvider;
import org.junit.Assert;
import org.junit.Test;

public class XMLDocumentProviderTest
{
	@Test
	public void testPartitionsTagsCommentsAndText() throws Exception
	{
		// The '>' inside the quoted value checks that the tag partition does not end there.
		String tag = "<a x=\"1>2\">";
		String comment = "<!-- c > d -->";
		IDocument doc = new Document(tag + "text" + comment + "</a>");
		new XMLDocumentProvider(null).setupDocument(doc);

		// The '>' inside the quoted value does not end the tag, nor does the one in the comment.
		Assert.assertEquals("__xml_tag", doc.getContentType(0));
		// The tag is 11 characters, so the first partition has length 11.
		Assert.assertEquals(tag.length(), doc.getPartition(0).getLength());
		Assert.assertEquals(IDocument.DEFAULT_CONTENT_TYPE, doc.getContentType(tag.length()));
		// "text" is 4 characters, so the comment starts at 11 + 4 = 15.
		int c = tag.length() + 4;
		Assert.assertEquals("__xml_comment", doc.getContentType(c));
		Assert.assertEquals(comment.length(), doc.getPartition(c).getLength());
		// The closing "</a>" after the comment is a tag partition again.
		Assert.assertEquals("__xml_tag", doc.getContentType(c + comment.length()));
	}

	@Test
	public void testReadsAndWritesFileInDeclaredEncoding() throws Exception
	{
		File file = File.createTempFile("editor", ".xml");
		file.deleteOnExit();
		String text = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<a>Grüße</a>";
		// In ISO-8859-1 each of ü and ß is one byte, so reading these bytes as UTF-8 would not
		// give the same text.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		Path path = new Path(file.getAbsolutePath());

		// Reading runs setupDocument, so getMydoc is the connected document.
		XMLDocumentProvider xmlProvider = new XMLDocumentProvider(null);
		// `connect` reads the file into a document for this input.
		xmlProvider.connect(new PathEditorInput(path));
		Assert.assertSame(xmlProvider.getDocument(new PathEditorInput(path)), xmlProvider.getMydoc());
		Assert.assertEquals(text, xmlProvider.getMydoc().get());

		SimpleDocumentProvider provider = new SimpleDocumentProvider();
		provider.connect(new PathEditorInput(path));
		IDocument doc = provider.getDocument(new PathEditorInput(path));
		String changed = text.replace("Grüße", "Änderung");
		doc.set(changed);
		// `changed` still declares ISO-8859-1, and the save has to write it in that encoding.
		provider.saveDocument(new NullProgressMonitor(), new PathEditorInput(path), doc, true);
		// Ä is a single byte in ISO-8859-1, so a save in UTF-8 would fail this byte comparison.
		Assert.assertArrayEquals(changed.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(file.toPath()));
	}
}
