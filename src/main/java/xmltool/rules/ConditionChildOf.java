/*
 * Rule condition that holds when an element's parent has exactly the configured name, as
 * XmlUtils.getNameWithNamespace formats it; XML_NAME is the type string that selects this
 * condition in rule definitions.
 */
package xmltool.rules;

import org.jdom2.Element;

import xmltool.misc.XmlUtils;

public class ConditionChildOf extends Condition {

	public static String XML_NAME="isChildOf";
	
	String name;
	
	public ConditionChildOf(String name) {
		this.name=name;
	}
	
	@Override
	public boolean matches(Element element) {
		Element parent=element.getParentElement();
		// A root element has no parent, so it never matches.
		if (parent==null)
			return false;
		return XmlUtils.getNameWithNamespace(parent).equals(name);
	}
	
	@Override
	public String toString() {
		return "ConditionChildOf "+name;
	}

}
