/*
 * Tests file opening, character ranges in serialized text, path steps and paste parsing, all
 * through the `XmlUtils` facade. `TestEnv` supplies the sample document and its elements (`doc`,
 * `one`, `two`), and each test first runs `AppSpecific.initTest`. `write` turns a string into file
 * bytes in a chosen encoding, so the opening tests control exactly which bytes the parser sees.
 */
package com.obtavio.xml.misc;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.misc.Pair;
import com.obtavio.misc.PathSteps;
import com.obtavio.tests.xml.undo.TestEnv;
import com.obtavio.xml.exception.EncodingNotSupportedException;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.misc.XmlUtils;

/**
 * File I/O, text ranges and paths of the XML library, used through xmltool.misc.XmlUtils.
 */
public class XmlUtilsCommonIoTest extends TestEnv {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		AppSpecific.initTest();
	}

	private File write(String name, String text, String encoding) throws Exception {
		File file = folder.newFile(name);
		// The bytes come from the given charset rather than the platform default.
		Files.write(file.toPath(), text.getBytes(Charset.forName(encoding)));
		return file;
	}

	@Test
	public void testOpenWithoutDeclarationUsesDefaultEncoding() throws Exception {
		// No XML declaration. Reading the umlauts back intact shows the UTF-8 bytes were decoded
		// as UTF-8, the encoding also returned as the pair's first value.
		File file = write("plain.xml", "<a>Grüße</a>", "UTF-8");
		Pair<String, Document> opened = XmlUtils.openFile(file, null);
		Assert.assertEquals("UTF-8", opened.getFirst());
		Assert.assertEquals("Grüße", opened.getSecond().getRootElement().getText());
	}

	@Test
	public void testOpenUnsupportedEncoding() throws Exception {
		// The bytes are plain ASCII, so the parser can read the declaration. The error must then
		// carry the declared charset name as written.
		File file = write("odd.xml", "<?xml version=\"1.0\" encoding=\"X-NO-SUCH-CHARSET\"?>\n<a/>", "US-ASCII");
		try {
			XmlUtils.openFile(file, null);
			Assert.fail("expected EncodingNotSupportedException");
		} catch (EncodingNotSupportedException e) {
			Assert.assertEquals("X-NO-SUCH-CHARSET", e.encodingString);
		}
	}

	@Test
	public void testStringRangesInSerializedText() {
		getTestfileInternetseiten();
		String text = XmlUtils.getDocumentAsText(doc, "UTF-8");
		Element adresse = two.getChild("Adresse");
		PathSteps steps = XmlUtils.getPathSteps(adresse, null);

		// The offsets index the serialized string with an exclusive end. The two-argument form
		// spans the element from its start tag to its end tag.
		Pair<Integer, Integer> range = XmlUtils.getStringRangeElement(steps, text);
		Assert.assertEquals("<Adresse ns2:geprueft=\"ja\">www.nachrichten.example</Adresse>",
				text.substring(range.getFirst(), range.getSecond()));
		// With false, only the element's text between the tags is covered.
		range = XmlUtils.getStringRangeElement(steps, text, false);
		Assert.assertEquals("www.nachrichten.example", text.substring(range.getFirst(), range.getSecond()));

		Attribute attribute = adresse.getAttributes().get(0);
		// With true, the range covers the qualified attribute name; with false, only the value
		// without its quotes.
		range = XmlUtils.getStringRangeAttribute(steps, text, attribute, true);
		Assert.assertEquals("ns2:geprueft", text.substring(range.getFirst(), range.getSecond()));
		range = XmlUtils.getStringRangeAttribute(steps, text, attribute, false);
		Assert.assertEquals("ja", text.substring(range.getFirst(), range.getSecond()));
	}

	@Test
	public void testPathStepsOfNestedSameNamedSiblings() {
		Document doc = XmlUtils.getTextAsDocument("<item><item/><item><item/><item>x</item></item></item>").getSecond();
		// Root, then its second child, then that child's second child: the `item` holding "x".
		Element inner = doc.getRootElement().getChildren().get(1).getChildren().get(1);
		PathSteps steps = XmlUtils.getPathSteps(inner, null);
		// The indices are zero-based among siblings of the same name: the root is 0, and both
		// later steps pick the second `item`, so 1.
		Assert.assertEquals("item[0]/item[1]/item[1]", steps.getPathStringWithIndicesFull());
		Assert.assertSame(inner, XmlUtils.getElement(doc.getRootElement(), steps, false));

		String text = XmlUtils.getDocumentAsText(doc, "UTF-8");
		// The search must skip the earlier, empty `item` elements of the same name and land on the
		// one holding "x".
		Pair<Integer, Integer> range = XmlUtils.getStringRangeElement(steps, text, false);
		Assert.assertEquals("x", text.substring(range.getFirst(), range.getSecond()));
	}

	@Test
	public void testPasteWithPrefixOfDestinationScope() {
		// the prefix is declared only in the file, so the paste is parsed in place via the text range
		getTestfileInternetseiten();
		String fullText = XmlUtils.getDocumentAsText(doc, "UTF-8");
		Document pasted = XmlUtils.tryToParseTextForPaste(null, "<ns1:Neu>x</ns1:Neu>", "UTF-8", one, fullText, false);
		// The parsed nodes come back as children of the returned document's root, so the pasted
		// element is its first child.
		Element neu = pasted.getRootElement().getChildren().get(0);
		Assert.assertEquals(Namespace.getNamespace("ns1", "http://www.demo-site.example"), neu.getNamespace());
		Assert.assertEquals("x", neu.getText());
	}
}
