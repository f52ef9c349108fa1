package xmltool.rcp;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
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
import xmltool.rules.validation.RuleJobsValidationTest.ValidatedView;

/**
 * Field editors a rule puts in the edit pane: checkbox, checkbox list, date picker, colour picker
 * value.
 */
public class RuleJobsEditorsTest {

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
		ViewPart part = new ViewPart() {
			public void createPartControl(Composite parent) {
			}

			public void setFocus() {
			}
		};
		ArrayList<String> items = new ArrayList<String>(Arrays.asList("scifi=Science fiction", "classic", "new"));
		ArrayList<String> selected = new ArrayList<String>(Arrays.asList("scifi", "new"));
		CheckboxList list = new CheckboxList(part, shell, items, selected, ",");
		// the input the file view's site gives
		list.templatesTableViewer.setInput(part);
		Table table = (Table) list.getControl();
		Assert.assertEquals("Science fiction", table.getItem(0).getText());
		Assert.assertEquals("classic", table.getItem(1).getText());
		byte[] checked = table.getItem(0).getImage().getImageData().data;
		byte[] unchecked = table.getItem(1).getImage().getImageData().data;
		Assert.assertFalse(Arrays.equals(checked, unchecked));
		Assert.assertEquals(Arrays.toString(checked), Arrays.toString(table.getItem(2).getImage().getImageData().data));
	}

	@Test
	public void testCheckboxIsCheckedForItsYesValue() throws Exception {
		ValidatedView view = new ValidatedView();
		view.shell = shell;
		view.displayRules.add(new DisplayRule(new SAXBuilder().build(new StringReader("<rule><condition activated='true'>"
				+ "<type>hasName</type><value1>book</value1></condition><onMatch><display/><showAsCheckbox><item name='a'>"
				+ "<yesValue>yes</yesValue></item><item name='sold'><yesValue>yes</yesValue></item><item name='available'>"
				+ "<yesValue>yes</yesValue></item></showAsCheckbox></onMatch></rule>")).getRootElement()));
		Operator o = new Operator();
		o.fileView = view;
		o.file = new File("book.xml");
		new XmlManager(o).setDocument(new SAXBuilder().build(new StringReader("<book a='Yes'><sold>no</sold><available>yes</available></book>")));
		AppOptions.options = new Document(new Element("XMLAssistantOptions"));
		EditPane pane = new EditPane(o, shell);
		pane.setElement(o.xmlManager.getDocument().getRootElement());
		List<Boolean> checked = new ArrayList<Boolean>();
		collectCheckboxes(pane.getScrolledComposite(), checked);
		Assert.assertEquals(Arrays.asList(true, false, true), checked);
	}

	private static void collectCheckboxes(Composite parent, List<Boolean> checked) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0)
				checked.add(((Button) child).getSelection());
			if (child instanceof Composite)
				collectCheckboxes((Composite) child, checked);
		}
	}

	@Test
	public void testDatePickerLeavesValueNotInTheRuleFormatEmpty() {
		Assert.assertEquals("", new DatePickerHandler(shell, "soon", "dd.MM.yyyy").getDateCombo().getText());
	}

	@Test
	public void testColourPickerWritesSixHexDigits() {
		Assert.assertEquals("000aff", Utils.getHexString(new Color(display, 0, 10, 255)));
	}
}
