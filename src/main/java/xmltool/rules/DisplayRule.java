/*
 * Builds a display rule from one rule element: a list of conditions plus flat key/value settings
 * read from its onMatch section. matches tests an XML element against the activated conditions,
 * and the getters expose settings such as node text, icon and boolean flags. getText renders a
 * node label by substituting the element name and bracketed xpath results. Static helpers combine
 * the rules for several elements, collecting the rules that match and folding their allowed and
 * shown operations together.
 */
package xmltool.rules;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;

public class DisplayRule {
	
	/**
	 * Conditions in document order; conditions of unknown type are dropped while parsing.
	 */
	ArrayList<Condition> conditions=new ArrayList<Condition>();
	
	public EditorsOptions editorsOptions;
	
	/**
	 * Leaf settings from onMatch and its showTitle, display and allowedOperations children, keyed
	 * by namespaced element name; operationsShown leaves go to the separate map below.
	 */
	HashMap<String,String> children=new HashMap<>();
	HashMap<String,String> childrenOperationsShown=new HashMap<>();
	
	public HashMap<String,String> helpTexts=new HashMap<>();
	
	private Element ruleElement=null;
	
	/**
	 * Requires onMatch and onMatch/display to exist, because their children are read without null
	 * checks; the other sections may be absent.
	 */
	public DisplayRule(Element ruleElement) {
		this.ruleElement=ruleElement;
		
		// A key that also appears in a later section (showTitle, then display, then
		// allowedOperations) replaces the earlier value.
		addChildrenToHashMap(ruleElement.getChild("onMatch"),children);
		addChildrenToHashMap(ruleElement.getChild("onMatch").getChild("showTitle"),children);
		addChildrenToHashMap(ruleElement.getChild("onMatch").getChild("display"),children);
		addChildrenToHashMap(ruleElement.getChild("onMatch").getChild("allowedOperations"),children);
		addChildrenToHashMap(ruleElement.getChild("onMatch").getChild("display").getChild("operationsShown"),childrenOperationsShown);
			
		List<Element> conditionElements=ruleElement.getChildren("condition");
		conditions=getConditions(conditionElements);
		
		Element helpTextsElement=ruleElement.getChild("onMatch").getChild("helpTexts");
		if (helpTextsElement!=null) {
			List<Element> texts=helpTextsElement.getChildren("helpText");
			for(Element curr:texts) {
				// If a name repeats, the last text is kept; a helpText with no text child stores
				// null.
				helpTexts.put(curr.getAttributeValue("name"), curr.getChildText("text"));
			}
		}
				
		editorsOptions=new EditorsOptions(ruleElement);		
	}
	
	/**
	 * Each condition needs a type child, otherwise equals is called on null. A missing activated
	 * attribute, or any value other than true (case-insensitive), yields false, so matches ignores
	 * that condition.
	 */
	public static ArrayList<Condition> getConditions(List<Element> conditionElements){		
		ArrayList<Condition> conditions= new ArrayList<>();
		for(Element condition:conditionElements) {			
			String type=condition.getChildText("type");				
			Condition newCondition=null;
			if (type.equals(ConditionHasName.XML_NAME))
				newCondition=new ConditionHasName(condition.getChildText("value1"));
			else if(type.equals(ConditionHasAttribute.XML_NAME))
				newCondition=new ConditionHasAttribute(condition.getChildText("value1"),condition.getChildText("value2"));
			else if(type.equals(ConditionHasChild.XML_NAME))
				newCondition=new ConditionHasChild(condition.getChildText("value1"),condition.getChildText("value2"));
			else if(type.equals(ConditionChildOf.XML_NAME))
				newCondition=new ConditionChildOf(condition.getChildText("value1"));
			if (newCondition==null) {
				System.out.println("newCondition: null "+type);
				continue;
			}
			newCondition.activated=Boolean.parseBoolean(condition.getAttributeValue("activated"));
			conditions.add(newCondition);		
		}			
		return conditions;		
	}
	
	/**
	 * Stores only children that have no children of their own and whose trimmed text is not blank.
	 */
	private void addChildrenToHashMap(Element element,HashMap<String,String> map) {
		if (element==null)
			return;
		List<Element> childElements=element.getChildren();		
		for(Element curr:childElements) {
			if (curr.getChildren().size()==0) {
				String text=curr.getTextTrim();			
				if (text.length()>0)
					map.put(XmlUtils.getNameWithNamespace(curr),text);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("Rule: "+getNodeText()+", "+getIcon()+"\n");
		for(Condition c:conditions)
			sb.append("  "+c+"\n");
		return sb.toString();
	}
	
	/**
	 * Every activated condition must match and at least one must be activated, so a rule with no
	 * conditions, or with all of them deactivated, never matches.
	 */
	public boolean matches(Element element) {
		boolean anyMatched=false;
		for(Condition c:conditions) {			
			if (!c.activated)
				continue;
			if (c.matches(element))
				anyMatched=true;
			else
				return false;
		}
		if (anyMatched)
			return true;
		return false;
	}
	
	/*
	 * The node text contains element names, possibly also contents of xpaths in the xml structure
	 * We replace text enclosed in [] by the matching xpath value
	 */
	public String getText(Element element) throws Exception {
		// Example: if the node text is 'Item [@id] [!@code]', the xpath @id yields 42 and @code
		// yields null, the result is 'Item 42 ?'; a plain [x] with no value becomes empty. Nested
		// brackets are counted so that the outer pair closes the xpath, and an unclosed or
		// trailing bracket returns the text as substituted so far.
		String text=getNodeText().replaceAll("\\$name", XmlUtils.getNameWithNamespace(element));
		for(int i=0;i<text.length();i++) {
			if (text.charAt(i)=='[') {
				if (i+1==text.length())
					return text;
				int startBracketPos=i;
				char firstCharacter=text.charAt(i+1);
				boolean forceQuestionMark=false;
				if (firstCharacter=='!') {
					i++;
					forceQuestionMark=true;
				}
				int opened=1;
				int end=-1;
				for(int j=i+1;j<text.length();j++) {
					if (text.charAt(j)==']') {
						if (opened==1) {
							end=j;
							break;
						} else
							opened--;						
					}
					if (text.charAt(j)=='[')
						opened++;
				}
				if (end==-1)
					return text;
				String xpath=text.substring(i+1, end);
				String value=XmlUtils.getXPathValue(element, xpath);
				if (value==null) {
					if (forceQuestionMark)
						value="?";
					else
						value="";
				}
				String newText=text.substring(0, startBracketPos);
				newText+=value;
				newText+=text.substring(end+1);
				// Resumes scanning just after the inserted value, so brackets inside a substituted
				// value are not expanded again.
				i=startBracketPos+value.length()-1;
				text=newText;
			}			
		}
		return text;
	}
	
	/**
	 * Defaults to '$name', which getText replaces with the element's name.
	 */
	public String getNodeText() {
		String ret=children.get("nodetext");
		if (ret==null) {
			return "$name";
		}
		return ret;
	}
	
	public String getIcon() {
		return children.get("icon");
	}
	
	public String getChild(String key) {		
		return children.get(key);
	}
	
	/**
	 * Returns null when the key is absent, so callers can tell an unset value from false.
	 */
	public Boolean getBooleanValueOperationsShown(String key) {
		return getBooleanValueObj(key,childrenOperationsShown);		
	}
	
	public boolean getBooleanValue(String key,boolean defaultValue) {
		return getBooleanValue(key,defaultValue,children);		
	}
	
	private boolean getBooleanValue(String key,boolean defaultValue,HashMap<String,String> map) {
		String value=map.get(key);
		if (value==null)
			return defaultValue;
		return Boolean.parseBoolean(value);		
	}
	
	private Boolean getBooleanValueObj(String key,HashMap<String,String> map) {
		String value=map.get(key);
		
		if (value==null)
			return null;
		Boolean returnValue=null;
		try {
			returnValue=Boolean.parseBoolean(value);			
		}catch(Exception e) {			
		}
		
		return returnValue;
	}
	
	/**
	 * Absent keys count as true; present values are true only when the text is true, ignoring
	 * case.
	 */
	public boolean isTrue(String key) {
		return getBooleanValue(key,true);		
	}
	
	public boolean isTrueOperationsShown(String key) {		
		// An absent key counts as true, as in isTrue.
		return getBooleanValue(key,true,childrenOperationsShown);		
	}
	
	/**
	 * For each element only the last matching rule is kept; the set drops repeats by object
	 * identity, since equals is not overridden, and keeps no defined order.
	 */
	public static HashSet<DisplayRule> getDisplayRules(ArrayList<DisplayRule> rules,ArrayList<Element> elements){
		HashSet<DisplayRule> found=new HashSet<>();
		
		for(int i=0;i<elements.size();i++) {						
			DisplayRule rule=Utils.getLastDisplayRuleMatching(rules, elements.get(i));	
			if (rule!=null) {
				found.add(rule);
			}
		}
		
		return found;
	}	
	
	/**
	 * Collects every rule that matches any of the elements, in first-seen order and without
	 * duplicates.
	 */
	public static List<DisplayRule> getAllDisplayRules(List<DisplayRule> allRules,List<Element> elements){
		ArrayList<DisplayRule> list=new ArrayList<>();
		
		for(Element element:elements) {
			List<DisplayRule> found=Utils.getMatchingDisplayRules(allRules,element);
			for(DisplayRule curr:found) {
				if (!list.contains(curr))
					list.add(curr);
			}
		}
		
		return list;
	}
	
	/**
	 * Starts from AllowedOperations(true) and applies each rule's operations to it in turn; an
	 * empty list returns that initial object unchanged.
	 */
	public static AllowedOperations getSharedAllowedOperations(List<DisplayRule> rules) {
		AllowedOperations allowed=new AllowedOperations(true);
		for(DisplayRule rule:rules) {	
			AllowedOperations.removePermissionsIfDisallowed(allowed,new AllowedOperations(rule));
		}
		return allowed;
	}
	
	public static ShownOperations getSharedShownOperations(List<DisplayRule> rules) {
		ShownOperations shown=new ShownOperations(true);
		for(DisplayRule rule:rules) {	
			ShownOperations.updatePermissions(shown,new ShownOperations(rule));			
		}
		return shown;
	}
	
	public Element getElement() {
		return ruleElement;
	}
	
	public Element getTemplatesElement() {
		return XmlUtilsCommon.getChildOfPath(ruleElement,new String[]{"onMatch","templates"});
	}
	
}
