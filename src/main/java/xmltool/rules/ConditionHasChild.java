/*
 * Rule condition that looks up a child by name regardless of namespace and, when a non-empty
 * expected value is given, compares it with the text that XmlUtilsCommon.getValueOrFirstChild
 * derives from that child.
 */
package xmltool.rules;

import com.obtavio.xml.misc.XmlUtilsCommon;

import org.jdom2.Element;

public class ConditionHasChild extends Condition {
	
	public static String XML_NAME="hasChild";
	
	String name;
	String value;
		
	public ConditionHasChild(String name, String value) {
		this.name=name;
		this.value=value;
	}
	
	@Override
	public boolean matches(Element element) {
		// Only the single child this lookup returns is examined; other children with the same name
		// are not checked.
		Element child=XmlUtilsCommon.getChildIgnoreNamespace(element,name);
		if (child==null)
			return false;
		if (value==null || value.length()==0)
			return true;
		return XmlUtilsCommon.getValueOrFirstChild(child).equals(value);		
	}
	
	@Override
	public String toString() {
		return "ConditionHasChild "+name+" "+value;
	}

}
