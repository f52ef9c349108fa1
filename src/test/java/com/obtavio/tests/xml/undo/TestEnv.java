/*
 * Shared base for the XML and undo tests. It holds an UndoManager wired to a listener that counts
 * actions, undos and redos, plus the loaded document and fields that point at specific elements,
 * attributes, a text node and a comment in it. Subclasses call createTestfile1 or
 * getTestfileInternetseiten from setUp to fill these fields; any field the chosen method does not
 * set stays null. The print flag controls whether the output helpers write anything.
 */
package com.obtavio.tests.xml.undo;

import com.obtavio.appspecific.AppSpecific;
import com.obtavio.consumer.Global;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.undo.ActionPerformed;
import com.obtavio.xml.undo.IUndoListener;
import com.obtavio.xml.undo.UndoManager;
import com.obtavio.xml.undo.attributes.AttributeDeleted;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.junit.Assert;
import org.junit.BeforeClass;

public class TestEnv {

    /**
     * The listener is an inner class, so its callbacks increment this instance's counters; JUnit 4
     * makes a new instance per test, so each test gets a fresh manager and counters at zero.
     */
    protected UndoManager undoManager = new UndoManager(new Listener());
    public Document doc = null;
    public Element one = null; // Seite
    public Element two = null; // Seite zwei
    public Element three = null; // Seite drei
    /**
     * Raised by Listener.actionPerformed; undoCounter and redoCounter below are raised by the
     * matching undo and redo callbacks.
     */
    public int actionCounter = 0;
    public int undoCounter = 0;
    public int redoCounter = 0;

    protected Attribute attr1 = null;
    protected Attribute attr2 = null;
    protected Attribute attr3 = null;
    protected Element adresse = null;
    protected Element kategorie = null;
    protected Element verantwortlich = null;
    protected Element sonstiges = null;
    protected Element land = null;
    protected Element titel = null;
    protected Text textAdresse = null;
    protected boolean ok = false;
    protected boolean print = false;

    protected Comment comment1 = null;

    @BeforeClass
    public static void init() {
        // Runs once per test class, before any fixture is built, so Global.appSpecific is set when
        // the tests start.
        Global.appSpecific = new AppSpecific();
    }

    public class Listener implements IUndoListener {
        @Override
        public void actionPerformed() {
            ++actionCounter;
        }
        @Override
        public void redoPerformed(ActionPerformed action, boolean updateGui) {
            ++redoCounter;
        }
        @Override
        public void undoPerformed(ActionPerformed action, boolean updateGui) {
            ++undoCounter;
        }
        @Override
        public boolean beforeUndo(ActionPerformed action) {
            // Returning true from beforeUndo, beforeRedo and canRedo means the listener never
            // blocks an undo or redo step.
            return true;
        }
        @Override
        public boolean beforeRedo(ActionPerformed action) {
            return true;
        }
        @Override
        public boolean canRedo(ActionPerformed action) {
            return true;
        }
    }

    protected void printDoc(){
        // Output is off unless a test sets print to true, so stress runs do not flood the console.
        if(print == false)
            return;
        System.out.println(XmlUtilsCommon.getDocumentAsText(doc, "ISO-8859-1"));
    }

    protected void print(Element element){
        if(print == false)
            return;
        try {
            System.out.println(XmlUtilsCommon.getAsText(element, "ISO-8859-1"));
        } catch (Exception e) {
            // A failure to serialize is printed, not rethrown, so printing cannot fail a test.
            e.printStackTrace();
        }
    }

    protected void assertClass(ActionPerformed action, Class clazz){
        Assert.assertEquals(clazz, action.getClass());
    }

    protected void assertAttrDeleted(ActionPerformed action){
        Assert.assertEquals(AttributeDeleted.class, action.getClass());
    }

    /**
     * Returns the element's content in order, leaving out only text nodes that are empty or
     * whitespace after trimming; comments and elements are kept.
     */
    protected List<Content> getNonEmptyContent(Element element){
        List<Content> contents = element.getContent();
        ArrayList<Content> result = new ArrayList<Content>();

        for(Content content : contents){
            // skip whitespace-only text nodes
            if( XmlUtilsCommon.isText(content) && XmlUtilsCommon.getValueOrFirstChild(content).trim().length() == 0){

            }
            else
                result.add(content);
        }
        return result;
    }

    public void createTestfile1() throws Exception {

        AppSpecific.initTest();
        doc = XmlUtilsCommon.createEmptyDocument("testdoc");
        // Declaring ns on the root lets the "ns:farbe" attribute below resolve its prefix.
        XmlUtilsCommon.ensureNamespaceExists(doc.getRootElement(), "ns", "http://www.sample-app.example");
        one = XmlUtilsCommon.addElementNoNamespace(doc.getRootElement(), "eins", null);
        two = XmlUtilsCommon.addElementNoNamespace(doc.getRootElement(), "zwei", null);
        three = XmlUtilsCommon.addElementNoNamespace(doc.getRootElement(), "drei", null);
        // attributes
        attr1 = XmlUtilsCommon.setAttribute(one, "typ", "rose" );
        attr2 = XmlUtilsCommon.setAttribute(one, "ns:farbe", "rot" ); // with namespace farbe = rot
        attr3 = XmlUtilsCommon.setAttribute(two, "typ", "lilie" );
        // The third element's attribute is not stored in a field; tests reach it through three.
        XmlUtilsCommon.setAttribute(three, "typ", "enzian" );

    }

    public void getTestfileInternetseiten(){

        AppSpecific.initTest();

        // The path is relative to the working directory, so tests must run from a directory that
        // has ../Common beside it.
        doc = XmlUtilsCommon.getDocumentMustExist(new File("../Common/Internetseiten.xml"));
        // The file must contain at least three Seite children, or the get calls throw
        // IndexOutOfBoundsException.
        List<Element> children = doc.getRootElement().getChildren("Seite");
        one = children.get(0);
        two = children.get(1);
        three = children.get(2);

        attr1 = one.getAttribute("id");
        attr2 = two.getAttribute("id");
        adresse = one.getChild("Adresse");
        kategorie = one.getChild("Kategorie");
        verantwortlich = one.getChild("Verantwortlich");
        sonstiges = one.getChild("Sonstiges");
        // Needs Verantwortlich to exist in the first Seite, or this call throws
        // NullPointerException.
        land = verantwortlich.getChild("Land");
        // Titel is in the ns1 namespace, which JDOM's plain getChild(name) does not match, so the
        // prefixed lookup goes through XmlUtilsCommon.
        titel = XmlUtilsCommon.getChild(one, "ns1:Titel");
        // Content index 1 of the first Seite must be a Comment, or the cast throws
        // ClassCastException.
        comment1 = (Comment) one.getContent().get(1);
        // Adresse's first content must be a Text node.
        textAdresse = (Text)adresse.getContent(0);

    }

    protected void assertAreInNs(String prefix, String uri, Element ... elements) {
		// Checks the prefix and URI of each element given; with no elements it checks nothing.
		for( Element curr : elements ) {
			Assert.assertEquals(prefix, curr.getNamespacePrefix());
			Assert.assertEquals(uri, curr.getNamespaceURI());
		}

	}

    public TestEnv(){
    }

}
