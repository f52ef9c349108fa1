package xmltool.rules;

/**
 * What a rule allows under onMatch/allowedOperations. An absent key allows the operation.
 */
public class AllowedOperations {

	public boolean addOrRemoveAttribute;
	public boolean addOrRemoveElement;
	public boolean changeNodeType;
	public boolean edit;
	public boolean createNewTemplate;

	public AllowedOperations(boolean all) {
		addOrRemoveAttribute = all;
		addOrRemoveElement = all;
		changeNodeType = all;
		edit = all;
		createNewTemplate = all;
	}

	public AllowedOperations(DisplayRule rule) {
		addOrRemoveAttribute = rule.isTrue("addOrRemoveAttribute");
		addOrRemoveElement = rule.isTrue("addOrRemoveElement");
		changeNodeType = rule.isTrue("changeNodeType");
		edit = rule.isTrue("edit");
		createNewTemplate = rule.isTrue("createNewTemplate");
	}

	/**
	 * An operation stays allowed in target only if other allows it too.
	 */
	public static void removePermissionsIfDisallowed(AllowedOperations target, AllowedOperations other) {
		target.addOrRemoveAttribute &= other.addOrRemoveAttribute;
		target.addOrRemoveElement &= other.addOrRemoveElement;
		target.changeNodeType &= other.changeNodeType;
		target.edit &= other.edit;
		target.createNewTemplate &= other.createNewTemplate;
	}
}
