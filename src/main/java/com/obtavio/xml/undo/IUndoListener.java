package com.obtavio.xml.undo;

/**
 * Told by the history (com.obtavio.xml.Xml) about recorded, undone and redone actions. canRedo is
 * asked before a new action is recorded and can veto it.
 */
public interface IUndoListener {

	public void actionPerformed();

	public void undoPerformed(ActionPerformed action, boolean updateGui);

	public void redoPerformed(ActionPerformed action, boolean updateGui);

	public boolean beforeUndo(ActionPerformed action);

	public boolean beforeRedo(ActionPerformed action);

	public boolean canRedo(ActionPerformed action);
}
