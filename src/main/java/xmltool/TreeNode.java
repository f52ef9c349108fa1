package xmltool;

import java.util.ArrayList;

import org.jdom2.Element;

import xmltool.misc.XmlUtils;

/**
 * One node of the file tree. Wraps an element; the invisible root holds null. Equality is by
 * identity, because the tree is rebuilt with new nodes.
 */
public class TreeNode {

	private Element element;
	private TreeNode parent = null;
	private ArrayList<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public TreeNode getParent() {
		return parent;
	}

	/**
	 * A copy in document order, so callers may remove children while looping over it.
	 */
	public TreeNode[] getChildren() {
		return children.toArray(new TreeNode[children.size()]);
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	public void addChild(TreeNode child) {
		children.add(child);
		child.parent = this;
	}

	public void removeChild(TreeNode child) {
		if (children.remove(child))
			child.parent = null;
	}

	/**
	 * The element's name with its prefix, as shown when no rule gives a text.
	 */
	public String getFullName() {
		return XmlUtils.getNameWithNamespace(element);
	}
}
