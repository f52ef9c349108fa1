package com.obtavio.xml.undo;

/**
 * One entry of the undo history. undo and redo return false when the change cannot be applied.
 * Typing into one field is merged into one entry through updateValueIfNew.
 */
public abstract class ActionPerformed {

	private boolean dirty = false;
	private long lastMod = 0;
	/**
	 * Caret position after the edit, -1 when unknown.
	 */
	private int position = -1;

	public abstract boolean undo();

	public abstract boolean redo();

	/**
	 * Returns true when the other action was merged into this one.
	 */
	public abstract boolean add(ActionPerformed other);

	public abstract String getNewValueLabel();

	public abstract String getOldValueLabel();

	public abstract String getTypeString();

	public abstract String getValue1();

	public abstract String getValue2();

	/**
	 * Sets the new side of the action (getValue2).
	 */
	public void setNewText(String newText) {
		throw new RuntimeException("not supported");
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void updateLastMod() {
		this.lastMod = System.currentTimeMillis();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Returns true when newText is a new edit. Otherwise it continues this one (one character typed
	 * or deleted, at an adjacent caret position when both are known), is taken over as the new
	 * text, and false is returned.
	 */
	protected boolean updateValueIfNew(String newText, int newPosition) {
		if (isOneCharEdit(getValue2(), newText) == false) {
			return true;
		}
		if (position >= 0 && newPosition >= 0 && Math.abs(newPosition - position) > 1) {
			return true;
		}
		setNewText(newText);
		position = newPosition;
		updateLastMod();
		return false;
	}

	private static boolean isOneCharEdit(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		String longer = (a.length() > b.length()) ? a : b;
		String shorter = (longer == a) ? b : a;
		if (longer.length() != shorter.length() + 1) {
			return false;
		}
		int i = 0;
		while (i < shorter.length() && shorter.charAt(i) == longer.charAt(i)) {
			i++;
		}
		return longer.substring(i + 1).equals(shorter.substring(i));
	}

	@Override
	public String toString() {
		return ", position=" + position + ", dirty=" + dirty + ", lastMod=" + lastMod;
	}
}
