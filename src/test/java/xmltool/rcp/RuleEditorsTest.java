/*
 * Builds rule-driven field editors on a new shell for each test and inspects their SWT widgets.
 * showBook wires a ValidatedView holding one rule for book elements, an Operator and an XmlManager
 * into an EditPane that shows the root element. The tests then walk the pane's control tree. The
 * checkbox list, date picker and colour hex string are checked on their own. Disposing the shell
 * after each test releases every widget made on it.
 */
package xmltool.rcp;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xmltool.Operator;
import xmltool.XmlManager;
import xmltool.misc.AppOptions;
import xmltool.misc.Utils;
import xmltool.rcp.misc.DatePickerHandler;
import xmltool.rules.DisplayRule;
import xmltool.rules.validation.ValidatorTest.ValidatedView;

/**
 * Field editors a rule puts in the edit pane: checkbox, checkbox list, date picker, colour picker
 * value.
 */
public class RuleEditorsTest {

	private Display display;
	private Shell shell;

	@Before
	public void setUp() {
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void testCheckboxListShowsLabelsAndWhichValuesAreChecked() {
		// An empty ViewPart, needed only as the owner and input of the checkbox list.
		ViewPart part = new ViewPart() {
			public void createPartControl(Composite parent) {
			}

			public void setFocus() {
			}
		};
		// "scifi=Science fiction" shows the text after "=" for the value before it; "classic" has
		// no label and is shown as-is. scifi and new are selected.
		ArrayList<String> items = new ArrayList<String>(Arrays.asList("scifi=Science fiction", "classic", "new"));
		ArrayList<String> selected = new ArrayList<String>(Arrays.asList("scifi", "new"));
		CheckboxList list = new CheckboxList(part, shell, items, selected, ",");
		// the input the file view's site gives
		list.tableViewer.setInput(part);
		Table table = (Table) list.getControl();
		Assert.assertEquals("Science fiction", table.getItem(0).getText());
		Assert.assertEquals("classic", table.getItem(1).getText());
		// The raw pixel data is compared: checked and unchecked images must differ, while rows 0
		// and 2, both selected, must match.
		byte[] checked = table.getItem(0).getImage().getImageData().data;
		byte[] unchecked = table.getItem(1).getImage().getImageData().data;
		Assert.assertFalse(Arrays.equals(checked, unchecked));
		Assert.assertEquals(Arrays.toString(checked), Arrays.toString(table.getItem(2).getImage().getImageData().data));
		// one shared image each, not a new one per row
		Assert.assertSame(table.getItem(0).getImage(), table.getItem(2).getImage());
	}

	/** The edit pane of a file view showing the root of doc, with one rule for book elements. */
	private EditPane showBook(String onMatch, String doc) throws Exception {
		// The view's shell and rule list are filled in directly instead of through a workbench.
		ValidatedView view = new ValidatedView();
		view.shell = shell;
		// The rule has one activated hasName condition on book; the caller supplies its onMatch
		// part.
		view.displayRules.add(new DisplayRule(new SAXBuilder().build(new StringReader("<rule><condition activated='true'>"
				+ "<type>hasName</type><value1>book</value1></condition><onMatch>" + onMatch + "</onMatch></rule>")).getRootElement()));
		Operator o = new Operator();
		o.fileView = view;
		o.file = new File("book.xml");
		new XmlManager(o).setDocument(new SAXBuilder().build(new StringReader(doc)));
		// The pane starts from an empty options document, not from whatever an earlier test left
		// there.
		AppOptions.options = new Document(new Element("XMLAssistantOptions"));
		EditPane pane = new EditPane(o, shell);
		// The root of every document passed in is book, so the single rule matches it.
		pane.setElement(o.xmlManager.getDocument().getRootElement());
		return pane;
	}

	@Test
	public void testCheckboxIsCheckedForItsYesValue() throws Exception {
		// The attribute a='Yes' must come out checked against the yesValue yes, sold=no unchecked
		// and available=yes checked, in widget order.
		EditPane pane = showBook("<display/><showAsCheckbox><item name='a'><yesValue>yes</yesValue></item><item name='sold'>"
				+ "<yesValue>yes</yesValue></item><item name='available'><yesValue>yes</yesValue></item></showAsCheckbox>",
				"<book a='Yes'><sold>no</sold><available>yes</available></book>");
		List<Boolean> checked = new ArrayList<Boolean>();
		collectCheckboxes(pane.getScrolledComposite(), checked);
		Assert.assertEquals(Arrays.asList(true, false, true), checked);
	}

	@Test
	public void testPaneRowsFollowRulesAndFreeTheirFonts() throws Exception {
		String rows = "";
		// Twelve extra child rows, a to l, are added so the content outgrows the 300-pixel-high
		// shell.
		for (char c = 'a'; c < 'm'; c++) rows += "<" + c + ">1</" + c + ">";
		shell.setSize(600, 300);
		// A font def covers the title and price fields, prefixed attribute p:x gets a red
		// background, and price gets a combobox whose constant list includes an empty key.
		EditPane pane = showBook("<display><title>Books</title><fonts><fontDef><names>title\nprice</names><fontName>Arial</fontName>"
				+ "<fontSize>12</fontSize></fontDef></fonts><backgroundColors>p:x:#FF0000</backgroundColors></display>"
				+ "<showAsComboboxAndTextbox><item name='price'><type>constant</type><value>\ntrue=Always\n=Expression\n</value>"
				+ "</item></showAsComboboxAndTextbox>",
				"<book xmlns:p='urn:p' p:x='v'><title>Dune</title><price>7</price>" + rows + "</book>");

		List<Control> controls = new ArrayList<Control>();
		collectControls(pane.getScrolledComposite(), controls);
		List<Font> fonts = new ArrayList<Font>();
		int lowest = 0;
		for (Control control : controls) {
			// a prefixed attribute takes its background colour
			if (control instanceof Text && ((Text) control).getText().equals("v"))
				Assert.assertEquals(new Color(display, 255, 0, 0), control.getBackground());
			// Counted: text fields, and the Books title label, whose font is not the system font.
			if ((control instanceof Text || control instanceof Label && ((Label) control).getText().equals("Books"))
					&& control.getFont() != display.getSystemFont())
				fonts.add(control.getFont());
			lowest = Math.max(lowest, control.getBounds().y);
		}
		// the lowest rows can be scrolled to, though namespace rows come first
		Assert.assertTrue(pane.getScrolledComposite().getMinHeight() > lowest);
		// title, title field and price field
		Assert.assertEquals(3, fonts.size());
		// Showing the element again rebuilds the pane, so the fonts from the first build must now
		// be disposed.
		pane.setElement(pane.currentElement);
		for (Font font : fonts) Assert.assertTrue(font.isDisposed());
	}

	private static void collectControls(Composite parent, List<Control> controls) {
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite)
				collectControls((Composite) child, controls);
		}
	}

	private static void collectCheckboxes(Composite parent, List<Boolean> checked) {
		for (Control child : parent.getChildren()) {
			// The SWT.CHECK style bit separates checkboxes from the other buttons in the pane.
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0)
				checked.add(((Button) child).getSelection());
			if (child instanceof Composite)
				collectCheckboxes((Composite) child, checked);
		}
	}

	@Test
	public void testDatePickerLeavesValueNotInTheRuleFormatEmpty() {
		// "soon" does not parse with dd.MM.yyyy, so the combo starts empty rather than showing it.
		Assert.assertEquals("", new DatePickerHandler(shell, "soon", "dd.MM.yyyy").getDateCombo().getText());
	}

	@Test
	public void testColourPickerWritesSixHexDigits() {
		// Each component becomes two lowercase, zero-padded hex digits: 0 gives 00, 10 gives 0a,
		// 255 gives ff.
		Assert.assertEquals("000aff", Utils.getHexString(new Color(display, 0, 10, 255)));
	}
}
