package com.obtavio.xml.undo;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import xmltool.rcp.views.UndoView;

/**
 * Extras > Undo history: undo or redo a chosen entry of the list, on the document of
 * UndoRoundTripTest. The history pointer must follow, so that Edit > Undo/Redo go on from there.
 */
public class ExtrasJobsUndoHistoryTest {

	private UndoRoundTripTest t = new UndoRoundTripTest();

	@BeforeClass
	public static void init() {
		UndoRoundTripTest.init();
	}

	@Before
	public void setUp() throws Exception {
		t.setUp();
	}

	@Test
	public void testUndoAndRedoChosenEntryKeepHistoryInStep() {
		t.m.setAttributeValue(t.root.getAttribute("a"), "10");
		String afterFirst = t.text();
		t.m.deleteContent(t.comment);
		t.m.setContentValue(t.pi, "more", -1);
		String edited = t.text();
		ArrayList<ActionPerformed> listed = new ArrayList<ActionPerformed>(t.m.getActionsPerformed());
		Assert.assertEquals(3, listed.size());

		// undoing the oldest entry undoes the later ones first
		UndoView.stepTo(t.m, listed.get(0), true);
		Assert.assertEquals(t.original, t.text());
		Assert.assertFalse(t.m.canUndo());
		Assert.assertNull(t.m.getCurrentAction());

		// with "show" ticked the undone entries are listed and can be redone up to the chosen one
		t.m.setMode(true);
		Assert.assertEquals(3, t.m.getActionsPerformed().size());
		UndoView.stepTo(t.m, listed.get(0), false);
		Assert.assertEquals(afterFirst, t.text());
		Assert.assertSame(listed.get(0), t.m.getCurrentAction());
		t.m.redo();
		t.m.redo();
		Assert.assertEquals(edited, t.text());
		Assert.assertFalse(t.m.canRedo());
	}
}
