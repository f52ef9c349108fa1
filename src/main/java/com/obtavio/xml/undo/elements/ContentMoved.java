/*
 * Records moving a node one step up or down among its siblings. Redo moves it in the recorded
 * direction and undo in the opposite one, both through moveContent. That method picks the nearest
 * visible sibling as the neighbour and hands the swap to MoveContentUtils. A dummy action keeps
 * its place in the history but changes nothing. Both directions report success even when the move
 * was refused with a warning.
 */
package com.obtavio.xml.undo.elements;

import com.obtavio.consumer.Global;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.raw.content.MoveContentUtils;
import com.obtavio.xml.undo.ActionPerformed;

import java.util.List;

import org.jdom2.Content;
import org.jdom2.Element;

import xml.LogHandler;

public class ContentMoved extends ContentAction {

	Element parent = null;

	private boolean down = false;
	/**
	 * When true, undo and redo do nothing and still return true.
	 */
	private boolean isDummy = false;

	public ContentMoved (final Content node, final boolean down) {
		super (node);
		this.parent = node.getParentElement ();
		this.down = down;
	}

	public void setIsDummy (final boolean isDummy) {
		this.isDummy = isDummy;
	}

	@Override
	public boolean redo () {
		if (this.isDummy) {
			return true;
		}
		this.moveContent (this.down);
		return true;
	}

	@Override
	public boolean undo () {
		if (this.isDummy) {
			return true;
		}
		this.moveContent (! this.down);
		return true;
	}

	/**
	 * Skips non-visible content
	 * 
	 * @param down true to move towards the end of the parent's content
	 */
	private void moveContent (final boolean down) {
		// Works from the node's current parent, not the one stored at construction; a detached
		// node is left alone.
		final Element parent = this.content.getParentElement ();
		if (parent == null) {
			return;
		}
		
		// Starts from the node's own position; each pass of the loop steps one place in the chosen
		// direction.
		int index = parent.indexOf (this.content);
		
		final List<Content> children = parent.getContent ();
		
		Content otherContent = null;
		while (otherContent == null) {
			
			Content current = null;
			
			if (down) {
				index ++;
			} else {
				index --;
			}
			
			// Moving up past the first child stops the move; for example, a node at index 0 moved
			// up reaches -1.
			if (index < 0) {
				LogHandler.warn ("Invalid move operation1: " + down + ", " + parent + ", " + this.content);
				return;
			}
			
			// Past the end, the last child becomes the candidate. For example, index 4 with 4
			// children selects child 3. If that child is not real content, or is the moved content
			// itself, the loop ends with a warning.
			if (index < children.size ()) {
				current = children.get (index);
			} else {
				current = children.get (children.size () - 1);
			}
			
			boolean ok = ContentUtils.isRealContent (current);

			// Skipping the node itself matters when the end-of-list case falls back to the last
			// child, which may be the node being moved.
			if (ok && current != this.content) {
				otherContent = current;
			} else {
				if (index < children.size ()) {
					continue; // ignore non-visible elements
				} else {
					LogHandler.warn ("Invalid move operation2: " + down + ", " + parent + ", " + this.content);
					return;
				}
			}
		}
		
		MoveContentUtils.moveContent (this.content, otherContent, down);
	}

	@Override
	public String toString () {
		return this.getClass () + ": content=" + this.content + ", " + super.toString ();
	}

	@Override
	public String getNewValueLabel () {
		if (this.down) {
			return Global.appSpecific.getLangString ("MOVED_DOWN");
		}
		return Global.appSpecific.getLangString ("MOVED_UP");
	}

	@Override
	public String getOldValueLabel () {
		return "-";
	}

	@Override
	public boolean add (final ActionPerformed other) {
		return false;
	}

	@Override
	public String getValue2 () {
		throw new RuntimeException ("not supported");
	}

	@Override
	public String getValue1 () {
		throw new RuntimeException ("not supported");
	}

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("ELEMENT_MOVED");
	}

	public boolean getDown () {
		return this.down;
	}
}
