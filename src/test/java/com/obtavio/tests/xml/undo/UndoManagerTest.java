/*
 * Tests UndoManager's undoable attribute edits on the small document from createTestfile1. It
 * covers renaming an attribute, with and without a namespace prefix, and setting attribute values.
 * Each successful change must add one action to getActionsPerformed, holding the old value in
 * getValue1 and the new one in getValue2. A rejected rename must return false and add no action.
 */
package com.obtavio.tests.xml.undo;

import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.undo.attributes.AttributeNameModified;

import junit.framework.JUnit4TestAdapter;

import org.jdom2.Attribute;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UndoManagerTest extends TestEnv {

    @Before
    public void setUp() throws Exception {
        // Here attr1 is typ="rose" on the first element and attr2 is ns:farbe="rot".
        createTestfile1();
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testSetAttributeNameAndNamespace() throws Exception {
        Attribute found = null;

        Assert.assertNotNull(attr1);
        // Renames typ to hallo; this should record exactly one AttributeNameModified action.
        undoManager.setAttributeNameAndNamespace(attr1, "hallo");

        Assert.assertEquals(1, undoManager.getActionsPerformed().size());
        Assert.assertEquals(AttributeNameModified.class, undoManager.getActionsPerformed().get(0).getClass());
        // Looking the attribute up by its new name confirms the rename reached the document and
        // not just the action list.
        found = XmlUtilsCommon.getAttribute(one, "hallo");
        Assert.assertNotNull(found);

        Assert.assertEquals(1, undoManager.getActionsPerformed().size());
        Assert.assertEquals(AttributeNameModified.class, undoManager.getActionsPerformed().get(0).getClass());

        // The ns prefix resolves because createTestfile1 declared it on the root.
        undoManager.setAttributeNameAndNamespace(found, "ns:hallo");
        found = XmlUtilsCommon.getAttribute(one, "ns:hallo");
        Assert.assertNotNull(found);

        // new name with ns that does not exist
        boolean success = undoManager.setAttributeNameAndNamespace(found, "ns5:hallo");
        // The unknown prefix makes the call return false, so the attribute keeps the name
        // ns:hallo.
        Assert.assertFalse(success);
        found = XmlUtilsCommon.getAttribute(one, "ns5:hallo");
        Assert.assertNull(found);

        // Only the two successful renames were recorded; getValue2 holds each new name.
        Assert.assertEquals(2, undoManager.getActionsPerformed().size());
        Assert.assertEquals("hallo", undoManager.getActionsPerformed().get(0).getValue2());
        Assert.assertEquals("ns:hallo", undoManager.getActionsPerformed().get(1).getValue2());

    }

    @Test
    public void testSetAttributeValue() throws Exception {
        Assert.assertEquals("rose", XmlUtilsCommon.getValue(attr1));
        // The value includes a backslash, ampersand, question mark and euro sign, and must be read
        // back unchanged, without escaping.
        undoManager.setAttributeValue(attr1, "abc_?\\&_abc_€");

        Assert.assertEquals("abc_?\\&_abc_€", XmlUtilsCommon.getValue(attr1));

        Assert.assertEquals(1, undoManager.getActionsPerformed().size());
        Assert.assertEquals("rose", undoManager.getActionsPerformed().get(0).getValue1());
        Assert.assertEquals("abc_?\\&_abc_€", undoManager.getActionsPerformed().get(0).getValue2());

        // A newline inside the value must also survive the round trip.
        undoManager.setAttributeValue(attr2, "hallo\nwelt");
        Assert.assertEquals("hallo\nwelt", XmlUtilsCommon.getValue(attr2));

        Assert.assertEquals(2, undoManager.getActionsPerformed().size());
        Assert.assertEquals("rot", undoManager.getActionsPerformed().get(1).getValue1());
        Assert.assertEquals("hallo\nwelt", undoManager.getActionsPerformed().get(1).getValue2());

    }

    @Test
    public void testCleanContentSelective() throws Exception {
        Assert.assertEquals("rose", XmlUtilsCommon.getValue(attr1));
        // Runs the same edits as testSetAttributeValue on a fresh document and checks the same
        // recorded old and new values.
        undoManager.setAttributeValue(attr1, "abc_?\\&_abc_€");

        Assert.assertEquals("abc_?\\&_abc_€", XmlUtilsCommon.getValue(attr1));

        Assert.assertEquals(1, undoManager.getActionsPerformed().size());
        Assert.assertEquals("rose", undoManager.getActionsPerformed().get(0).getValue1());
        Assert.assertEquals("abc_?\\&_abc_€", undoManager.getActionsPerformed().get(0).getValue2());

        undoManager.setAttributeValue(attr2, "hallo\nwelt");
        Assert.assertEquals("hallo\nwelt", XmlUtilsCommon.getValue(attr2));

        Assert.assertEquals(2, undoManager.getActionsPerformed().size());
        // The second action belongs to attr2, so its old value is that attribute's original "rot".
        Assert.assertEquals("rot", undoManager.getActionsPerformed().get(1).getValue1());
        Assert.assertEquals("hallo\nwelt", undoManager.getActionsPerformed().get(1).getValue2());

    }

    public static junit.framework.Test suite() {
        return new JUnit4TestAdapter(UndoManagerTest.class);
    }


}
