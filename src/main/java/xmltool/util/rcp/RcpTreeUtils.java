/*
 * Finds, selects and navigates TreeNode objects that sit behind a JFace/SWT tree of XML elements.
 * A location is given either as PathSteps (pairs of element name and index among same-named
 * siblings, first step standing for the root) or as a list of child positions. getNode resolves
 * PathSteps against the TreeNode children and the JDOM elements they wrap, and
 * getExistingNodeOrParent trims the path until it resolves. getSteps builds the position list that
 * the private selectNode walks through both the TreeNode and TreeItem hierarchies. The other
 * methods answer sibling, ancestor and expansion questions by walking getParent links or the
 * viewer's expanded elements.
 */
package xmltool.util.rcp;

import com.obtavio.misc.Pair;
import com.obtavio.misc.PathSteps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jdom2.Element;

import xmltool.TreeNode;
import xmltool.misc.XmlUtils;

public class RcpTreeUtils
{
	/**
	 * Pops steps off the caller's PathSteps, so the caller's object is changed. Once only one step
	 * is left, getNode returns root itself, so null comes back only when steps starts out empty.
	 */
	public static TreeNode getExistingNodeOrParent(Tree tree, TreeNode root, PathSteps steps)
	{
		while (steps.size() > 0)
		{	
			TreeNode found = getNode(tree, root, steps);
			
			if (found != null)
				return found;
			
			steps.pop();
		}
		return null;
	}
	
	
	
	/**
	 * Step 0 is skipped because it stands for root. For each later step, the child whose element
	 * sits at the step's index among the parent element's children of that name is chosen. For
	 * example, for step ("item", 2), the child wrapping the third "item" element is taken, and
	 * null is returned if no child matches.
	 */
	public static TreeNode getNode(Tree tree, TreeNode root, PathSteps steps)
	{		
		TreeNode dataCurr = root;
		
		for (int i = 1; i < steps.size(); i++)
		{
			Pair<String, Integer> step = steps.get(i);
			
			TreeNode [] treeChildren = dataCurr.getChildren();
			List<Element> domChildrenWithName = XmlUtils.getChildrenUseNamespace(dataCurr.getElement(), step.getFirst());
			
			boolean found = false;
			
			for (int j = 0; j < treeChildren.length; j++)
			{
				// A child with a different name gives -1 here, which never matches a valid index.
				int index = domChildrenWithName.indexOf(treeChildren[j].getElement());
									
				if (index == step.getSecond())
				{
					dataCurr = treeChildren[j];
					found = true;
					break;
				}
			}
			
			if (found == false)
				return null;
		}
		
		return dataCurr;
	}	
	
	
	public static TreeNode selectNode(TreeViewer viewer, TreeNode node)
	{	
		viewer.setSelection(new StructuredSelection(node), true);
		return node;
	}
	
	
	
	/**
	 * The path of each ancestor must be in nodesExpanded, compared with PathSteps equality.
	 */
	public static boolean allParentsExpanded(ArrayList<PathSteps> nodesExpanded, TreeNode treeNode)
	{
		TreeNode curr = treeNode.getParent();
		
		// Stops before any ancestor that is root or a direct child of root, so those top two
		// levels are never checked.
		while (curr != null && curr.getParent() != null && curr.getParent().getParent() != null)
		{
			PathSteps steps = XmlUtils.getPathSteps(curr.getElement(), null);
			
			if (nodesExpanded.contains(steps) == false)
				return false;
			
			curr = curr.getParent();
		}
			
		return true;
	}
	
	
	
	public static boolean isAncestor(TreeNode ancestor, TreeNode descendant)
	{
		TreeNode curr = descendant.getParent();
		
		while (curr != null)
		{
			if (curr.equals(ancestor))
				return true;

			curr = curr.getParent();
		}
		return false;
	}
	
	
	
	/**
	 * Walks upward, recording each node's position among its parent's children.
	 */
	public static ArrayList<Integer> getSteps(TreeNode node)
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		TreeNode curr = node;
		
		while (curr.getParent() != null)
		{
			TreeNode parent = curr.getParent();
			TreeNode [] children = parent.getChildren();
			
			for (int i = 0; i < children.length; i++)
			{
				if (children[i].equals(curr))
				{
					ret.add(i);
					break;
				}
			}
			
			curr = parent;
		}
		
		// Drops the position recorded last, which is that of root's direct child, so the path
		// starts below that level. For example, root → child 2 → child 0 first gives [0, 2], then
		// [0], and reversing it still gives [0].
		ret.remove(ret.size() - 1);

		Collections.reverse(ret);
		return ret;
	}

	
	
	public static boolean isExpanded(TreeViewer treeViewer, Object node) 
	{
		Object [] objects = treeViewer.getExpandedElements();
		
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i].equals(node))
				return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * The node is found with equals, and null is returned for root or the last child.
	 */
	public static TreeNode getNextSibling(TreeNode treeNode)
	{
		if (treeNode.getParent() == null)
			return null;
		
		TreeNode[] children = treeNode.getParent().getChildren();
		int index = Arrays.asList(children).indexOf(treeNode);
		
		index++;
		
		if (index >= children.length)
			return null;
		
		return children[index];
	}
	
	
	/**
	 * Returns null for root or the first child.
	 */
	public static TreeNode getPreviousSibling(TreeNode treeNode)
	{
		if (treeNode.getParent() == null)
			return null;
		
		TreeNode[] children = treeNode.getParent().getChildren();
		int index = Arrays.asList(children).indexOf(treeNode);
		
		index--;
		
		if (index < 0)
			return null;
		
		return children[index];
	}
	
	
	/**
	 * Root entries add nothing, and duplicates are kept, so two siblings put their parent in the
	 * list twice.
	 */
	public static ArrayList<TreeNode> getParents(ArrayList<TreeNode> nodes)
	{
		ArrayList<TreeNode> parents = new ArrayList<TreeNode>();

		for (int i = 0; i < nodes.size(); i++)
		{
			if (nodes.get(i).getParent() != null)
			{
				parents.add(nodes.get(i).getParent());
			}
		}
		
		return parents;
	}
	
	
	
	/**
	 * Starts at the tree's top item rather than root, so steps must be relative to the top item,
	 * as getSteps produces them. The TreeItem and TreeNode children are indexed in parallel, which
	 * assumes both hierarchies have the same order.
	 */
	private static TreeNode selectNode(Tree tree, TreeNode root, ArrayList<Integer> steps)
	{		
		TreeNode dataCurr = root;
		TreeItem guiCurr = tree.getTopItem();
		
		for (int i = 0; i < steps.size(); i++)
		{
			TreeNode [] dataChildren = dataCurr.getChildren();
			guiCurr = guiCurr.getItem(steps.get(i));
					
			dataCurr = dataChildren[steps.get(i)];
		}
		
		TreeItem [] items = new TreeItem[1];
		items[0] = guiCurr;
		tree.setSelection(items);
		
		return dataCurr;
	}
}
