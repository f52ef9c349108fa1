/*
 * Attaches mouse and key listeners to controls on the edit page. addDrillDownListeners shows a
 * hand cursor on the file view's shell while Ctrl or Alt is held over the control. A matching
 * click selects the given element in the file tree. addSelectListeners keeps a set of selected
 * entries, keyed by editPane.getFirst, and calls editPane.updateSelection after each left or right
 * click.
 */
package xmltool.rcp;

import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.widgets.Control;
import org.jdom2.Element;

import xmltool.Operator;

/**
 * For Control's, used within an element or attribute entry on edit page.
 */
public class EditPaneHelper {
	public static void addDrillDownListeners(final Operator o, Control control, final Element element) {
		control.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				// stateMask gives the modifiers held during the move, so the cursor follows Ctrl
				// or Alt even when no key event reaches the control.
				boolean ctrl = (e.stateMask & SWT.CTRL) != 0;
				boolean alt = (e.stateMask & SWT.ALT) != 0;
				if (!ctrl && !alt) {
					o.fileView.getSite().getShell().setCursor(null);
				} else {
					o.fileView.getSite().getShell().setCursor(o.fileView.getSite().getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				}
			}
		});
		control.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
			}

			public void mouseExit(MouseEvent e) {
				// The cursor is reset on exit so the hand does not remain once the pointer leaves
				// the control.
				o.fileView.getSite().getShell().setCursor(null);
			}

			public void mouseHover(MouseEvent e) {
			}
		});
		control.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// A modifier press shows the hand at once, without waiting for the mouse to move.
				if (e.keyCode == SWT.CTRL || e.keyCode == SWT.ALT) {
					o.fileView.getSite().getShell().setCursor(o.fileView.getSite().getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				}
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CTRL || e.keyCode == SWT.ALT) {
					o.fileView.getSite().getShell().setCursor(null);
				}
			}
		});
		control.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				boolean ctrl = (e.stateMask & SWT.CTRL) != 0;
				boolean alt = (e.stateMask & SWT.ALT) != 0;
				// Because && binds tighter than ||, this reads (right button with Ctrl) or (Alt
				// with any button). So Alt with a left click drills down, while Ctrl with a left
				// click does not.
				if (e.button == 3 && ctrl || alt) {
					o.fileView.getFileTree().selectNode(element, false);
					o.fileView.getSite().getShell().setCursor(null);
				}
			}

			public void mouseUp(MouseEvent e) {
			}
		});
	}

	public static void addSelectListeners(final Operator o, final Control control, final HashSet<Control> destination, final EditPane editPane) {
		// destination holds the selected controls
		control.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				boolean ctrlPressed = (e.stateMask & SWT.CTRL) != 0;

				// getFirst maps any control of an entry to one representative, so clicking any
				// part of an entry toggles the same set member.
				Control first = editPane.getFirst(control);
				if (e.button == 1) {
					// A left click with Ctrl toggles this entry in the selection; a left click
					// without Ctrl replaces the selection with this entry alone.
					if (ctrlPressed) {
						if (destination.contains(first)) {
							destination.remove(first); // deselect
						} else {
							destination.add(first); // add to selection
						}
						o.fileView.getSite().getShell().setCursor(null);
					} else {
						editPane.resetSelection();
						destination.add(first);
					}
					editPane.updateSelection();
				}
				if (e.button == 3) {
					// A right-click on an entry that is already selected leaves a multi-selection
					// intact; a right-click elsewhere replaces the selection with this entry.
					if (!destination.contains(first)) {
						editPane.resetSelection(); // clear selection
						destination.add(first); // new selection
					}
					editPane.updateSelection();
				}
			}

			public void mouseUp(MouseEvent e) {
			}
		});
	}
}
