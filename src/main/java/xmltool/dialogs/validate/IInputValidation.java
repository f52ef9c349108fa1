/*
 * Contract for checking entered text, returning a pair of strings when the input is rejected.
 */
package xmltool.dialogs.validate;

import com.obtavio.misc.Pair;

public interface IInputValidation {
	public Pair<String, String> validate(String name);
}
