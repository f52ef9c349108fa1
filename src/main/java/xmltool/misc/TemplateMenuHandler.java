/*
 * Builds a submenu of template-insertion actions for the nodes selected in the file tree and
 * attaches it to the parent menu when one is given. The constructor does all the work: it picks
 * the label from the add mode and finds the display rule that is last-matching for the selected
 * nodes. It then adds one action per entry of that rule's comma-separated "templatesAvailable"
 * child, plus one per "templateitem" element flagged for the current mode, gathered from all rules
 * matching the selection. Each action stores its template path as its id. Running it adds that
 * template to every node selected at that moment and then reselects the tree.
 */
package xmltool.misc;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.TreeNode;
import xmltool.lang.L;
import xmltool.rules.DisplayRule;
import xmltool.util.rcp.RcpMiscUtils;
import xmltool.util.rcp.RcpTreeUtils;

public class TemplateMenuHandler {
	private final Operator o;
	private final IMenuManager parent;
	private final App.TEMPLATES_ADD_MODE mode;

	/**
	 * Filled once during init, in menu order. Rule-string entries keep their raw name, "int_"
	 * prefix included, and new-definition items are stored as menupath plus filename. The getter
	 * hands out this same list.
	 */
	List<String> templatesAvailable = new ArrayList<String>();

	public TemplateMenuHandler(Operator o, IMenuManager parent, final App.TEMPLATES_ADD_MODE mode) {
		this.o = o;
		this.parent = parent;
		this.mode = mode;
		init();
	}

	private void init() {
		String menuText = null;
		// A mode other than these three leaves the label null.
		if (mode == App.TEMPLATES_ADD_MODE.In) {
			menuText = L.get("ADD_TEMPLATE");
		} else if (mode == App.TEMPLATES_ADD_MODE.Above) {
			menuText = L.get("ADD_ABOVE");
		} else if (mode == App.TEMPLATES_ADD_MODE.Below) {
			menuText = L.get("ADD_BELOW");
		}
		MenuManager templateMenu = new MenuManager(menuText);
		templateMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
			}
		});
		boolean hasItems = false;
		ArrayList<TreeNode> nodesSelected = o.fileTree.getNodesSelected();
		DisplayRule rule = findSharedDisplayRule(o.fileView.displayRules, nodesSelected);
		List<DisplayRule> allMatchingRules = DisplayRule.getAllDisplayRules(o.fileView.displayRules, o.fileTree.getElements(nodesSelected));
		if (rule != null) {
			String templatesString = rule.getChild("templatesAvailable");
			String[] templates = new String[0];
			if (templatesString != null) {
				// Entries are not trimmed, so "a, b" yields " b". An empty string still yields one
				// entry with an empty name.
				templates = templatesString.split(",");
			}
			for (int i = 0; i < templates.length; i++) {
				final String name = templates[i];
				String nameDisplayed = name;
				// The "int_" prefix is hidden from the label but kept in the id, where
				// triggerAddTemplate uses it to choose the application-template path.
				if (nameDisplayed.startsWith("int_")) {
					nameDisplayed = nameDisplayed.substring("int_".length());
				}
				templatesAvailable.add(name);
				Action action = createTemplateAction(nameDisplayed, name, null);
				templateMenu.add(action);
				hasItems = true;
			}
			// Items are gathered from every rule matching the selection, not only the shared one,
			// yet this only runs when a shared rule exists.
			List<Element> templateElements = RuleUtils.collectChildren(allMatchingRules, "onMatch", "templates", "templateitem");
			boolean itemsAdded = addTemplatesWithNewDefinition(templateElements, templateMenu, mode);
			if (itemsAdded) {
				hasItems = true;
			}
		}
		if (!hasItems) {
			// A disabled placeholder keeps the submenu from ever being empty.
			Action dummyAction = new Action("<" + L.get("NONE") + ">") {};
			dummyAction.setEnabled(false);
			templateMenu.add(dummyAction);
		}
		if (parent != null) {
			parent.add(templateMenu);
		}
	}

	/**
	 * Keeps only templates whose mode flag ("forAddAbove", "forAddBelow" or "forAddIn") is true; a
	 * missing flag counts as false. Each kept template goes into the submenu named by its menupath
	 * and is recorded in templatesAvailable.
	 */
	private boolean addTemplatesWithNewDefinition(List<Element> templates, final MenuManager mainMenu,
			App.TEMPLATES_ADD_MODE mode) {
		boolean hasItems = false;
		for (Element template : templates) {
			if (mode == App.TEMPLATES_ADD_MODE.Above) {
				if (!XmlUtils.getBooleanChildValue(template, "forAddAbove", false)) {
					continue;
				}
			} else if (mode == App.TEMPLATES_ADD_MODE.Below) {
				if (!XmlUtils.getBooleanChildValue(template, "forAddBelow", false)) {
					continue;
				}
			} else if (mode == App.TEMPLATES_ADD_MODE.In) {
				if (!XmlUtils.getBooleanChildValue(template, "forAddIn", false)) {
					continue;
				}
			}
			String title = XmlUtils.getAttributeValue(template, "title");
			String filename = XmlUtilsCommon.getChildValue(template, "filename");
			String icon = XmlUtilsCommon.getChildValue(template, "icon");
			String menuPathStr = XmlUtilsCommon.getChildValue(template, "menupath");
			if (menuPathStr == null) menuPathStr = ""; // no menupath: the item goes into the menu itself
			// The parts are joined without a separator, e.g. "forms/" + "address" gives the id
			// "forms/address", to which ".xml" is appended when the action runs.
			String pathAndFilename = menuPathStr + filename;
			Action action = createTemplateAction(title, pathAndFilename, icon);
			// "forms/address/" splits into "forms" and "address" because trailing empty parts are
			// dropped; ensureMenuExists skips any other empty parts.
			String[] menuPath = menuPathStr.split("/");
			templatesAvailable.add(pathAndFilename);
			MenuManager menu = ensureMenuExists(mainMenu, menuPath);
			menu.add(action);
			hasItems = true;
		}
		return hasItems;
	}

	/**
	 * Walks the path one label at a time, reusing an existing child submenu with the same text or
	 * creating it, so items sharing a menupath land together. An empty path returns root itself.
	 */
	private MenuManager ensureMenuExists(MenuManager root, String[] path) {
		MenuManager current = root;
		for (String pathElem : path) {
			if (pathElem.length() == 0) {
				continue;
			}
			MenuManager found = null;
			for (IContributionItem item : current.getItems()) {
				if (item instanceof MenuManager) {
					MenuManager menu = (MenuManager) item;
					if (pathElem.equals(menu.getMenuText())) {
						found = menu;
						break;
					}
				}
			}
			if (found == null) {
				found = new MenuManager(pathElem);
				current.add(found);
			}
			current = found;
		}
		return current;
	}

	private Action createTemplateAction(String title, String pathAndFilename, String iconFilename) {
		Action action = new Action(title) {
			@Override
			public void run() {
				triggerAddTemplate(this);
			}
		};
		action.setId(pathAndFilename);
		if (iconFilename != null) {
			action.setImageDescriptor(RcpMiscUtils.getImageDescriptor(iconFilename));
		}
		return action;
	}

	/**
	 * Uses the selection at run time, not the one present when the menu was built. An "int_" id
	 * goes to addApplicationTemplate; any other id goes to addTemplate with the mode and the next
	 * sibling's element, or null for a last child, as anchor.
	 */
	private void triggerAddTemplate(Action action) {
		String templateName = action.getId();
		ArrayList<TreeNode> nodesSelected = o.fileTree.getNodesSelected();
		for (TreeNode curr : nodesSelected) {
			if (templateName.startsWith("int_")) {
				App.addApplicationTemplate(o, curr.getElement(), templateName + ".xml");
			} else {
				TreeNode sibling = RcpTreeUtils.getNextSibling(curr);
				App.addTemplate(o, curr.getElement(), templateName + ".xml", mode, sibling == null? null : sibling.getElement());
			}
		}
		o.fileTree.reselect();
	}

	/**
	 * Assigns from each node until some node yields a rule; after that, any node with no rule or a
	 * different rule makes the result null. For example, nodes A and B matching R and C matching S
	 * give null. An empty selection gives null.
	 */
	private static DisplayRule findSharedDisplayRule(ArrayList<DisplayRule> rules, ArrayList<TreeNode> nodes) {
		DisplayRule rule = null;
		for (int i = 0; i < nodes.size(); i++) {
			if (rule == null) {
				rule = Utils.getLastDisplayRuleMatching(rules, nodes.get(i).getElement());
			} else {
				DisplayRule found = Utils.getLastDisplayRuleMatching(rules, nodes.get(i).getElement());
				if (found == null) {
					return null;
				} else if (!found.equals(rule)) {
					return null;
				}
			}
		}
		return rule;
	}

	public List<String> getTemplatesAvailable() {
		return templatesAvailable;
	}
}
