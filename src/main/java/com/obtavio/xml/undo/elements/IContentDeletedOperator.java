package com.obtavio.xml.undo.elements;

/**
 * Places deleted content back into the tree when its ContentDeleted record is undone and has no
 * reference node.
 */
public interface IContentDeletedOperator {

	public void insert (ContentDeleted contentDeleted);
}
