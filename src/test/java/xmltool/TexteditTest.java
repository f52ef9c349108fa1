/*
 * Tests the model behind the text editor. A string is parsed with setTextAsNewDocument and must
 * replace the current document, except when parsing fails. A parsed document is then written back
 * to indented text, and broken text yields an error message in place of a document. The indent
 * test sets the indent preference before formatting, so the expected text depends on that shared
 * setting.
 */
package xmltool;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.misc.Pair;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xmltool.misc.AppOptions;
import xmltool.misc.XmlUtils;

/**
 * The model side of the XML text editor's actions: "apply changes" (XMLEditor.applyChangesNow through
 * Operator.setTextAsNewDocument) and "indent".
 */
public class TexteditTest {

	@Before
	public void setUp() {
		// Runs before each test, so both tests start from the same app-specific setup.
		AppSpecific.initTest();
	}

	@Test
	public void testApplyChangesRebuildsDocumentAndKeepsItOnParseError() throws Exception {
		XmlManager m = new XmlManager(new Operator());
		m.setTextAsNewDocument("<a><b x=\"1\"/></a>");
		Document applied = m.getDocument();
		Assert.assertEquals("1", applied.getRootElement().getChild("b").getAttributeValue("x"));

		try {
			// The b element is never closed, so the parse must throw JDOMException into the catch;
			// reaching Assert.fail means the broken text was accepted.
			m.setTextAsNewDocument("<a><b></a>");
			Assert.fail();
		}
		catch (JDOMException e) {
			// the editor keeps its text; the tree keeps the last applied document
		}
		// assertSame, not assertEquals: the very Document object from the first parse must still
		// be the current one.
		Assert.assertSame(applied, m.getDocument());
	}

	@Test
	public void testIndentReformatsTextInEncodingOrReportsParseError() {
		String nl = System.lineSeparator();
		// The [tab] placeholder becomes a tab character in the written text, as the expected
		// string shows.
		AppOptions.setUserPreference("output.indentString", "[tab]");
		// The whitespace-only text between a and b does not appear in the formatted output; each
		// child gets its own tab-indented line.
		Document doc = XmlUtils.getTextAsDocument("<a>   <b>x</b><c/></a>").getSecond();
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + nl + "<a>" + nl + "\t<b>x</b>" + nl
				+ "\t<c />" + nl + "</a>" + nl, XmlUtils.getDocumentAsText(doc, "ISO-8859-1"));

		// On a parse error the pair holds a message first and a null document second.
		Pair<String, Document> invalid = XmlUtils.getTextAsDocument("<a>");
		Assert.assertNull(invalid.getSecond());
		Assert.assertNotNull(invalid.getFirst());
	}
}
