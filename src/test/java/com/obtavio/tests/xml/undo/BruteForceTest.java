/*
 * Stress-tests the undo manager on the Internetseiten document with random edits. Each iteration
 * walks the whole tree recursively and applies a random Item to every few visited nodes. It then
 * undoes and redoes a random number of steps and requires the serialized text to be unchanged. At
 * the end it undoes every successful edit to match the original text, then redoes them all to
 * match the edited text. The counters are instance fields, so their values carry across recursion
 * and iterations.
 */
package com.obtavio.tests.xml.undo;

import com.obtavio.tests.xml.undo.items.DeleteContentItem;
import com.obtavio.tests.xml.undo.items.Item;
import com.obtavio.tests.xml.undo.items.SetContentTypeItem;
import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import junit.framework.JUnit4TestAdapter;

import org.jdom2.Content;
import org.jdom2.Element;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BruteForceTest extends TestEnv {

    /**
     * Counts the nodes visited across all iterations; an edit is only tried when it is a multiple
     * of moduloNumber.
     */
    int counter = 0;
    int typeCounter = 0;
    /**
     * Counts performs that reported success; at the end it sets how many undo and redo calls are
     * needed to walk the whole history.
     */
    int doneCounter = 0;
    int moduloNumber = 0;
    Random rnd = new Random();

    @Before
    public void setUp() throws Exception {
        this.print = false;
        this.getTestfileInternetseiten();
    }

    @After
    public void tearDown() throws Exception {
    }

    public void testBruteForce(int iterations, boolean allowTypeChange) {

        // number between 4 and 6
        moduloNumber = rnd.nextInt(3);
        // For example, nextInt returning 2 gives 6, so an edit is tried on every sixth visited
        // node.
        moduloNumber += 4;

        // Items reach the undo manager through a static field, so it must point at this instance's
        // manager before any item performs.
        Item.undoManager = undoManager;

        String docTextOrg = XmlUtilsCommon.getDocumentAsText(doc, "ISO-8859-1");
        try {
            for (int i=0; i<iterations; ++i) {
                visitContent(doc.getRootElement(), allowTypeChange);

                // now undo a random number of operations and redo them again
                int stepBack = rnd.nextInt(100);
                String currText = XmlUtilsCommon.getDocumentAsText(doc, "ISO-8859-1");

                for(int j=0; j<stepBack; ++j)
                    undoManager.undo();

                for(int j=0; j<stepBack; ++j)
                    undoManager.redo();

                String textNow = XmlUtilsCommon.getDocumentAsText(doc, "ISO-8859-1");
                // Undoing n steps and then redoing the same n must reproduce the document text
                // exactly.
                Assert.assertEquals(currText, textNow);

                if (i % 10 == 0)
                    System.out.println("done: " + i);
            }
        }
        catch (Exception e){
            // Any exception from an item or from undo/redo is printed with the document and fails
            // the test, rather than being thrown out of the test.
            e.printStackTrace();
            printDoc();
            Assert.fail();
        }
        String docText = XmlUtilsCommon.getDocumentAsText(doc, "ISO-8859-1");
        printDoc();

        // Expects each successful perform to leave one undo step, so doneCounter undos lead back
        // to the starting text.
        for(int i=0; i<doneCounter; ++i)
            undoManager.undo();

        String restored = XmlUtilsCommon.getDocumentAsText(doc, "ISO-8859-1");
        printDoc();
        Assert.assertEquals(docTextOrg, restored);

        for(int i=0; i<doneCounter; ++i)
            undoManager.redo();

        String redone = XmlUtilsCommon.getDocumentAsText(doc, "ISO-8859-1");
        Assert.assertEquals(docText, redone);
        printDoc();

        System.out.println("done: " + doneCounter);

    }
    @Test
    public void testWithoutNodeType() {
        testBruteForce(300, false);
    }

    @Test
    public void testWithNodeType() {
        testBruteForce(300, true);
    }

    private void visitContent(Content content, boolean allowTypeChange) throws Exception {

        // Counter starts at 0, so the first visited node is a candidate; with moduloNumber 5 the
        // candidates are nodes 0, 5, 10 and so on.
        if (counter % moduloNumber == 0) {

            boolean doit = true;
            Item item = Item.getRandomItem(content, allowTypeChange);
            if (item == null)
                doit = false;

            // Deletes never touch the root, and a delete otherwise goes ahead only when designator
            // is 95 to 99, 5 in 100 draws.
            if (item instanceof DeleteContentItem) {
                if (content == doc.getRootElement())
                    doit = false;
                int designator = rnd.nextInt(100);
                if (designator < 95)
                    doit = false;
            }
            // Type changes are also kept off the root, which must stay an element for the walk to
            // continue.
            if (item instanceof SetContentTypeItem) {
            	if( content == doc.getRootElement() )
            		doit = false;
            }

            if (doit) {
            	boolean done = item.perform();
                if(done){
                    doneCounter++;
                    // After a delete or type change the visited node is gone or replaced, so the
                    // walk stops here without counting it or visiting its children; because
                    // counter is not incremented, the next visited node is also a candidate.
                    if ( item instanceof DeleteContentItem || item instanceof SetContentTypeItem )
                        return;
                }

                typeCounter++;
                if( typeCounter >= 7 )
                	typeCounter = 0;

            }
        }
        counter++;

        // Only elements have children to descend into.
        if (!(content instanceof Element)) {
            return;
        }
        List<Content> children = ((Element) content).getContent();

        // make a copy since the list can change during iteration
        ArrayList<Content> copy = new ArrayList<Content>();
        copy.addAll(children);

        for (Content child : copy)
            visitContent(child, allowTypeChange);

        return;
    }

    public static junit.framework.Test suite() {
        return new JUnit4TestAdapter(BruteForceTest.class);
    }


}
