/*
 * Rule condition that requires an element to carry an attribute with the configured name and, when
 * a non-empty expected value is set, requires the attribute's value to equal it exactly.
 */
package xmltool.rules;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class ConditionHasAttribute extends Condition {
	
	public static String XML_NAME="hasAttribute";
	
	String name;
	String value;
		
	public ConditionHasAttribute(String name, String value) {
		this.name=name;
		this.value=value;
	}
	
	@Override
	public boolean matches(Element element) {
		Attribute a=element.getAttribute(name);
		if (a==null)
			return false;
		// A null or empty expected value means the attribute's presence alone is enough.
		if (value==null || value.length()==0)
			return true;
		return a.getValue().equals(value);
	}
	
	@Override
	public String toString() {
		return "ConditionHasAttribute "+name+" "+value;
	}

}
