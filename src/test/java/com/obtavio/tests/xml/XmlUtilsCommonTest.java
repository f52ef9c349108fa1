/*
 * Checks XmlUtilsCommon helpers against the Internetseiten fixture that TestEnv loads. It covers
 * reading an element's value, deciding which strings are legal XML node names, and listing the
 * namespaces declared directly on an element. One test first changes those declarations through
 * the inherited undo manager, so it also checks that the list follows undoable edits. JUnit runs
 * setUp before each test, so every test starts from a freshly loaded document and never sees
 * another test's changes.
 */
package com.obtavio.tests.xml;

import com.obtavio.tests.xml.undo.TestEnv;
import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;

import junit.framework.JUnit4TestAdapter;

import org.jdom2.Namespace;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class XmlUtilsCommonTest extends TestEnv {

    @Before
    public void setUp() throws Exception {
        // Reloading here matters because testGetNamespaceDeclarations2 adds and removes namespaces
        // on the shared fields one and the root.
        getTestfileInternetseiten();
        // Keeps the print(one) calls in the namespace test silent; set it to true to see the
        // element before and after the removal.
        print = false;
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testGetEmptyElementValue() {
        // Verantwortlich holds a Land child element (see TestEnv), yet the expected value is an
        // empty string, so a child element's text does not count as this element's value.
        String value = XmlUtilsCommon.getValueOrFirstChild(verantwortlich);
        Assert.assertEquals("", value);
    }

    @Test
    public void testGetValidElementValue() {
        // Kategorie's text content is expected back exactly, without trimming or other changes.
        String value = XmlUtilsCommon.getValueOrFirstChild(kategorie);
        Assert.assertEquals("Suchmaschine", value);
    }

    @Test
    public void testIsValidNodeName() {
        // Accepted names: letters including umlauts and accented letters, digits after the first
        // character, and the separators underscore, hyphen, colon and period; a leading underscore
        // is also allowed, as "_4-lane" shows.
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("hallo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("hal_lo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("hal-lo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("ha:llo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("hal.lo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("hal324324lo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("haläöüÄÖÜo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("ha.llo"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("Drivers_License_Number"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("month-day-year"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("first_name"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("_4-lane"));
        Assert.assertTrue(XmlUtilsCommon.isValidNodeName("téléphone"));

        // Rejected names: backslash, slash, brackets, quotes, most punctuation and symbols,
        // superscript digits, degree sign and space, plus names that start with a digit, hyphen or
        // period.
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("\\hallo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("h\\allo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hall/o"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal<lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal>lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal|lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal;lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal'lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha#llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha~llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal+lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal*lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal´lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal`lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha?llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha}llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha{llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha[llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hal]lo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("hall(o"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha)llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha&llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha%llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha$llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha§llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha\"llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha³llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha²llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha!llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("ha°llo"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("Driver's_License_Number"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("month/day/year"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("first name"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("4-lane"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName("-lane"));
        Assert.assertFalse(XmlUtilsCommon.isValidNodeName(".lane"));

    }

    @Test
    public void testGetNamespaceDeclarations1() {
        ArrayList<Namespace> namespaces;
        // The fixture's root declares exactly one namespace, ns1.
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(doc.getRootElement());
        Assert.assertEquals(1, namespaces.size());
        Assert.assertEquals("ns1", namespaces.get(0).getPrefix());

        // The first Seite declares nothing of its own.
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(one);
        Assert.assertEquals(0, namespaces.size());

        // The second Seite declares its own ns2.
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(two);
        Assert.assertEquals(1, namespaces.size());
        Assert.assertEquals("ns2", namespaces.get(0).getPrefix());

        // Titel lives in ns1 but only its ancestor declares it, so the list holds declarations
        // made on the element itself, not inherited ones.
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(titel);
        Assert.assertEquals(0, namespaces.size());
    }

    @Test
    public void testGetNamespaceDeclarations2() {
        ArrayList<Namespace> namespaces;
        // start with one namespace "ns1"
        undoManager.addDefaultNamespace(doc.getRootElement(), "abc");
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(doc.getRootElement());
        // The default namespace (empty prefix) is listed before ns1, so later code can address
        // each one by index.
        Assert.assertEquals(2, namespaces.size());
        Assert.assertEquals("", namespaces.get(0).getPrefix());
        Assert.assertEquals("abc", namespaces.get(0).getURI());
        Assert.assertEquals("ns1", namespaces.get(1).getPrefix());
        Assert.assertEquals("http://www.demo-site.example", namespaces.get(1).getURI());

        undoManager.addDefaultNamespace(one, "xxx");
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(one);
        Assert.assertEquals(1, namespaces.size());
        Assert.assertEquals("", namespaces.get(0).getPrefix());
        Assert.assertEquals("xxx", namespaces.get(0).getURI());
        // A second default namespace on the same element replaces the first rather than adding to
        // it, so the count stays at 1 and the URI is now "yyy".
        undoManager.addDefaultNamespace(one, "yyy");
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(one);
        Assert.assertEquals(1, namespaces.size());
        Assert.assertEquals("", namespaces.get(0).getPrefix());
        Assert.assertEquals("yyy", namespaces.get(0).getURI());

        print(one);
        // Removes the default namespace through the undo manager, passing the Namespace object
        // that getNamespaceDeclarations returned.
        undoManager.removeNamespace(one, namespaces.get(0));
        print(one);
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(one);
        Assert.assertEquals(0, namespaces.size());

        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(doc.getRootElement());
        // Index 1 is ns1, since the default namespace sorts first; removing it leaves only the
        // "abc" default.
        undoManager.removeNamespace(doc.getRootElement(), namespaces.get(1));
        namespaces  = XmlUtilsCommon.getNamespaceDeclarations(doc.getRootElement());
        Assert.assertEquals(1, namespaces.size());
        Assert.assertEquals("", namespaces.get(0).getPrefix());
        Assert.assertEquals("abc", namespaces.get(0).getURI());

    }

    /**
     * Wraps the JUnit 4 class so JUnit 3 style runners can run it.
     */
    public static junit.framework.Test suite() {
        return new JUnit4TestAdapter(XmlUtilsCommonTest.class);
    }

}
