package xmltool.rules.validation;

import org.jdom2.Content;

/**
 * Checks the value of a node.
 */
public interface IContentValidator {

	/**
	 * @return an error text, or null if the value is valid
	 */
	String validate(Content content);
}
