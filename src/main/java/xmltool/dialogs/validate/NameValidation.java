/*
 * Checks a name entered in a dialog in two stages: a blank name and a name that is not a valid XML
 * node name each yield their own pair of localized texts. A name that passes both checks yields
 * null.
 */
package xmltool.dialogs.validate;

import com.obtavio.misc.Pair;

import xmltool.lang.L;
import xmltool.misc.XmlUtils;

public class NameValidation implements IInputValidation {
	public static NameValidation INSTANCE = new NameValidation();

	public Pair<String, String> validate(String name) {
		// Whitespace-only input counts as missing, so "  " gets the missing-input texts rather
		// than the invalid-name ones.
		if (name.trim().isEmpty()) {
			return Pair.get(L.get("INPUT_MISSING"),
					L.get("NAME_MISSING"));
		} else if (!XmlUtils.isValidNodeName(name)) {
			return Pair.get(L.get("NAME_INVALID"),
					L.get("NAME_ENTERED_INVALID"));
		}
		return null;
	}
}
