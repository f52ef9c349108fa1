/*
 * Drives the validation of an Operator against a ruleset whose single rule matches book elements.
 * The rule limits isbn to the characters [0-9]- and shelf to the pattern [A-Z][0-9]+, and asks for
 * a message before title is edited; the global check covers repeated isbn values in the file.
 * setUp joins the operator, a ValidatedView that hands out this ruleset and the test shell, and
 * the parsed library document, then keeps the rules that match the first book. Each check runs
 * through dialogs, so a test asserts how many warnings a call opened.
 */
package xmltool.rules.validation;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xmltool.Operator;
import xmltool.XmlManager;
import xmltool.misc.Utils;
import xmltool.rcp.views.FileView;
import xmltool.rules.DisplayRule;

/**
 * Warnings of the selected ruleset when a field of the edit pane is left or entered; the dialogs
 * they open are counted and closed.
 */
public class ValidatorTest {

	private static final String RULESET = "<ruleset name='Library'><globalsettings><check><ensureUniqueFile><name>isbn</name>"
			+ "<errorMessage>twice</errorMessage></ensureUniqueFile></check></globalsettings>"
			+ "<rule><condition activated='true'><type>hasName</type><value1>book</value1></condition><onMatch><display/>"
			+ "<validation><valueRestrictions><item name='isbn'><charactersAllowedForValue>[0-9]-</charactersAllowedForValue>"
			+ "<errorMessage>digits</errorMessage></item><item name='shelf'><regexForValue>[A-Z][0-9]+</regexForValue></item>"
			+ "</valueRestrictions><onEdit><item name='title'><messageBeforeEdit>careful</messageBeforeEdit></item></onEdit>"
			+ "</validation></onMatch></rule></ruleset>";

	/**
	 * The first book passes every restriction, and its isbn 1-2 is the value the uniqueness test
	 * repeats.
	 */
	private static final String DOC = "<library><book id='b1'><title>Dune</title><isbn>1-2</isbn><shelf>A1</shelf></book>"
			+ "<book id='b2'><isbn>3</isbn></book></library>";

	private Display display;
	private Shell shell;
	private Operator o;
	private Element first, second;
	private ArrayList<DisplayRule> rules;

	/** The file view of the edited file, as far as the validation and the edit pane ask it. */
	public static class ValidatedView extends FileView {
		public Element ruleset;
		public Shell shell;

		@Override
		public Element getRulesetSelected() {
			return ruleset;
		}

		@Override
		public IWorkbenchPartSite getSite() {
			// Every method but getShell answers null, so only the shell lookup works on this site;
			// a method with a primitive return type would fail on unboxing.
			return (IWorkbenchPartSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkbenchPartSite.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							return "getShell".equals(method.getName()) ? shell : null;
						}
					});
		}
	}

	@Before
	public void setUp() throws Exception {
		display = Display.getDefault();
		shell = new Shell(display);
		ValidatedView view = new ValidatedView();
		view.shell = shell;
		view.ruleset = parse(RULESET).getRootElement();
		o = new Operator();
		o.fileView = view;
		new XmlManager(o).setDocument(parse(DOC));
		first = o.xmlManager.getDocument().getRootElement().getChildren().get(0);
		second = o.xmlManager.getDocument().getRootElement().getChildren().get(1);
		rules = new ArrayList<DisplayRule>();
		rules.add(new DisplayRule(view.ruleset.getChild("rule")));
		// The list is filtered by the first book. The second element is also a book, so the same
		// list serves for its fields.
		rules = Utils.getMatchingDisplayRules(rules, first);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	private static Document parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	/** Runs the call and returns how many dialogs it opened on the shell. */
	private int dialogs(Runnable call) {
		final int[] count = { 0 };
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell dialog : shell.getShells()) {
					count[0]++;
					dialog.close();
				}
			}
		};
		// The closer fires after 300 ms only if events are dispatched in the meantime, as a
		// dialog's own loop does, and then closes every child shell open. Cancelling it afterwards
		// keeps a call that opened nothing from having the closer run later.
		display.timerExec(300, closer);
		call.run();
		display.timerExec(-1, closer);
		return count[0];
	}

	private int leave(final Element field) {
		return dialogs(new Runnable() {
			public void run() {
				o.validation.validationOnFocusLost(null, null, null, field, rules);
			}
		});
	}

	@Test
	public void testValueRestrictionWarnsOnLeavingTheEditedField() {
		// leaving a field without restriction first must not use up the check
		Assert.assertEquals(0, dialogs(new Runnable() {
			public void run() {
				o.validation.validationOnFocusLost(null, null, first.getAttribute("id"), null, rules);
			}
		}));
		Element isbn = first.getChild("isbn");
		Assert.assertEquals(0, leave(isbn));
		isbn.setText("1-2x");
		// 1-2x holds an x, which is outside [0-9]-, so leaving the field warns once.
		Assert.assertEquals(1, leave(isbn));
		// warned once until the pane is rebuilt
		Assert.assertEquals(0, leave(isbn));
		o.validation.resetChecks();
		first.getChild("shelf").setText("a1");
		// After resetChecks the shelf can warn again; a1 fails [A-Z][0-9]+ because of its
		// lowercase letter.
		Assert.assertEquals(1, leave(first.getChild("shelf")));
	}

	@Test
	public void testRepeatedUniqueValueWarnsAndPointsToTheRepeat() {
		final Element isbn = second.getChild("isbn");
		final Element[] found = new Element[1];
		Runnable leave = new Runnable() {
			public void run() {
				found[0] = o.validation.validationOnFocusLost(null, null, null, isbn, rules);
			}
		};
		// a repeat of another value than the edited one is no warning
		second.addContent(new Element("isbn").setText("1-2"));
		// The file now holds 1-2 twice, but the edited field still holds 3, so no warning is given
		// and null is returned.
		Assert.assertEquals(0, dialogs(leave));
		Assert.assertNull(found[0]);
		isbn.setText("1-2");
		// 1-2 now occurs three times, the edited field included, and the returned element is that
		// field itself.
		Assert.assertEquals(1, dialogs(leave));
		Assert.assertSame(isbn, found[0]);
	}

	@Test
	public void testMessageBeforeEditShownOnce() {
		final boolean[] shown = new boolean[3];
		Assert.assertEquals(1, dialogs(new Runnable() {
			public void run() {
				shown[0] = o.validation.validationOnFocusGained(null, first.getChild("shelf"), rules, null, display);
				shown[1] = o.validation.validationOnFocusGained(null, first.getChild("title"), rules, null, display);
				shown[2] = o.validation.validationOnFocusGained(null, first.getChild("title"), rules, null, display);
			}
		}));
		// shelf has no onEdit item, so it shows no message. The first focus on title shows careful
		// and the second shows none, which makes one dialog in all.
		Assert.assertFalse(shown[0]);
		Assert.assertTrue(shown[1]);
		Assert.assertFalse(shown[2]);
	}
}
