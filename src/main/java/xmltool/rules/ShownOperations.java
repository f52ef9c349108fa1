/*
 * Holds a Boolean for each of twenty-two context menu entries and separators, where null means
 * undecided. The boolean constructor fills every field alike as a starting point, the rule
 * constructor reads each field under its own name, and updatePermissions lays a rule over a
 * target, overwriting only what the rule decides. Applying rules in turn onto one base therefore
 * lets a later rule override an earlier one entry by entry. A new entry needs a field and a line
 * in all three members.
 */
package xmltool.rules;

/**
 * Which context menu entries a rule shows, read from onMatch/display/operationsShown with the
 * field names as keys. Read from a rule, a value is null when the rule does not set it.
 */
public class ShownOperations {

	public Boolean showAddAttribute;
	public Boolean showAddElement;
	public Boolean showAddNode;
	public Boolean showAddDuplicate;
	public Boolean showInsertDuplicate;
	public Boolean showAddNamespace;
	/**
	 * Separators have flags of their own, so a rule can hide a divider while the entries around it
	 * stay shown.
	 */
	public Boolean showSeparator1;
	public Boolean showAddTemplateInMenu;
	public Boolean showAddTemplateAboveMenu;
	public Boolean showAddTemplateBelowMenu;
	public Boolean showSeparator2;
	public Boolean showRename;
	public Boolean showCopy;
	public Boolean showPaste;
	public Boolean showDelete;
	public Boolean showSeparator3;
	public Boolean showMoveUp;
	public Boolean showMoveDown;
	public Boolean showSeparator4;
	public Boolean showCreateOrOpenRule;
	public Boolean showSeparator5;
	public Boolean showAsNewTemplate;

	/**
	 * Boxes the primitive, so no field is null; a target built here keeps a value for every entry
	 * through any number of updatePermissions calls, which never assign null.
	 */
	public ShownOperations(boolean all) {
		// e.g. new ShownOperations(false) sets all twenty-two fields to false, so only the entries
		// a later rule sets true end up true.
		showAddAttribute = all;
		showAddElement = all;
		showAddNode = all;
		showAddDuplicate = all;
		showInsertDuplicate = all;
		showAddNamespace = all;
		showSeparator1 = all;
		showAddTemplateInMenu = all;
		showAddTemplateAboveMenu = all;
		showAddTemplateBelowMenu = all;
		showSeparator2 = all;
		showRename = all;
		showCopy = all;
		showPaste = all;
		showDelete = all;
		showSeparator3 = all;
		showMoveUp = all;
		showMoveDown = all;
		showSeparator4 = all;
		showCreateOrOpenRule = all;
		showSeparator5 = all;
		showAsNewTemplate = all;
	}

	/**
	 * The string keys are the field names, so renaming a field also changes the key that rules
	 * must use.
	 */
	public ShownOperations(DisplayRule rule) {
		showAddAttribute = rule.getBooleanValueOperationsShown("showAddAttribute");
		showAddElement = rule.getBooleanValueOperationsShown("showAddElement");
		showAddNode = rule.getBooleanValueOperationsShown("showAddNode");
		showAddDuplicate = rule.getBooleanValueOperationsShown("showAddDuplicate");
		showInsertDuplicate = rule.getBooleanValueOperationsShown("showInsertDuplicate");
		showAddNamespace = rule.getBooleanValueOperationsShown("showAddNamespace");
		showSeparator1 = rule.getBooleanValueOperationsShown("showSeparator1");
		showAddTemplateInMenu = rule.getBooleanValueOperationsShown("showAddTemplateInMenu");
		showAddTemplateAboveMenu = rule.getBooleanValueOperationsShown("showAddTemplateAboveMenu");
		showAddTemplateBelowMenu = rule.getBooleanValueOperationsShown("showAddTemplateBelowMenu");
		showSeparator2 = rule.getBooleanValueOperationsShown("showSeparator2");
		showRename = rule.getBooleanValueOperationsShown("showRename");
		showCopy = rule.getBooleanValueOperationsShown("showCopy");
		showPaste = rule.getBooleanValueOperationsShown("showPaste");
		showDelete = rule.getBooleanValueOperationsShown("showDelete");
		showSeparator3 = rule.getBooleanValueOperationsShown("showSeparator3");
		showMoveUp = rule.getBooleanValueOperationsShown("showMoveUp");
		showMoveDown = rule.getBooleanValueOperationsShown("showMoveDown");
		showSeparator4 = rule.getBooleanValueOperationsShown("showSeparator4");
		showCreateOrOpenRule = rule.getBooleanValueOperationsShown("showCreateOrOpenRule");
		showSeparator5 = rule.getBooleanValueOperationsShown("showSeparator5");
		showAsNewTemplate = rule.getBooleanValueOperationsShown("showAsNewTemplate");
	}

	/**
	 * Copies the values other sets into target; values other leaves unset stay as they are.
	 */
	public static void updatePermissions(ShownOperations target, ShownOperations other) {
		// false is copied just like true, so a rule can hide an entry an earlier rule showed; e.g.
		// an all-true target updated by a rule that sets only showDelete to false ends with
		// showDelete false and the other twenty-one fields true.
		if (other.showAddAttribute != null) target.showAddAttribute = other.showAddAttribute;
		if (other.showAddElement != null) target.showAddElement = other.showAddElement;
		if (other.showAddNode != null) target.showAddNode = other.showAddNode;
		if (other.showAddDuplicate != null) target.showAddDuplicate = other.showAddDuplicate;
		if (other.showInsertDuplicate != null) target.showInsertDuplicate = other.showInsertDuplicate;
		if (other.showAddNamespace != null) target.showAddNamespace = other.showAddNamespace;
		if (other.showSeparator1 != null) target.showSeparator1 = other.showSeparator1;
		if (other.showAddTemplateInMenu != null) target.showAddTemplateInMenu = other.showAddTemplateInMenu;
		if (other.showAddTemplateAboveMenu != null) target.showAddTemplateAboveMenu = other.showAddTemplateAboveMenu;
		if (other.showAddTemplateBelowMenu != null) target.showAddTemplateBelowMenu = other.showAddTemplateBelowMenu;
		if (other.showSeparator2 != null) target.showSeparator2 = other.showSeparator2;
		if (other.showRename != null) target.showRename = other.showRename;
		if (other.showCopy != null) target.showCopy = other.showCopy;
		if (other.showPaste != null) target.showPaste = other.showPaste;
		if (other.showDelete != null) target.showDelete = other.showDelete;
		if (other.showSeparator3 != null) target.showSeparator3 = other.showSeparator3;
		if (other.showMoveUp != null) target.showMoveUp = other.showMoveUp;
		if (other.showMoveDown != null) target.showMoveDown = other.showMoveDown;
		if (other.showSeparator4 != null) target.showSeparator4 = other.showSeparator4;
		if (other.showCreateOrOpenRule != null) target.showCreateOrOpenRule = other.showCreateOrOpenRule;
		if (other.showSeparator5 != null) target.showSeparator5 = other.showSeparator5;
		// The order of calls matters: when two rules set the same entry, the one applied last
		// wins.
		if (other.showAsNewTemplate != null) target.showAsNewTemplate = other.showAsNewTemplate;
	}
}
