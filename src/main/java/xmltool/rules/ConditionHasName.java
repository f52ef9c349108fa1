/*
 * Rule condition that matches when the element's name, as XmlUtils.getNameWithNamespace formats
 * it, equals the configured name exactly.
 */
package xmltool.rules;

import org.jdom2.Element;

import xmltool.misc.XmlUtils;

public class ConditionHasName extends Condition {

	public static String XML_NAME="hasName";
	
	String name;
	
	public ConditionHasName(String name) {
		this.name=name;
	}
	
	@Override
	public boolean matches(Element element) {
		if (XmlUtils.getNameWithNamespace(element).equals(name))
			return true;
		else
			return false;		
	}
	
	@Override
	public String toString() {
		return "ConditionHasName "+name;
	}

}
