package xmltool.rules;

import java.lang.reflect.Field;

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

	public ShownOperations(boolean all) {
		for (Field field : getClass().getFields()) {
			set(field, Boolean.valueOf(all));
		}
	}

	public ShownOperations(DisplayRule rule) {
		for (Field field : getClass().getFields()) {
			set(field, rule.getBooleanValueOperationsShown(field.getName()));
		}
	}

	/**
	 * Copies the values other sets into target; values other leaves unset stay as they are.
	 */
	public static void updatePermissions(ShownOperations target, ShownOperations other) {
		for (Field field : ShownOperations.class.getFields()) {
			Object value = get(field, other);
			if (value != null)
				target.set(field, value);
		}
	}

	private void set(Field field, Object value) {
		try {
			field.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Field field, ShownOperations from) {
		try {
			return field.get(from);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
