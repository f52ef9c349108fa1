/*
 * Exposes the editor configuration elements found under a rule's onMatch child. The constructor
 * reads each showAs field and validation once, leaving a field null when its element is absent.
 * getValidationConfigs re-reads validation on each call and returns one category child. The two
 * item lookups scan the item children of a given parent by their name attribute, returning either
 * the first match or all of them.
 */
package xmltool.rules;

import com.obtavio.xml.misc.XmlUtilsCommon;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class EditorsOptions {
	
	Element rule;
	
	public Element showAsCheckbox;
	public Element showAsCombobox;	
	public Element showAsComboboxAndTextbox;
	public Element showAsCheckboxList;
	public Element showAsImageList;
	public Element showAsDate;
	public Element validation;

	/**
	 * Needs an onMatch child on the rule, otherwise a NullPointerException is thrown.
	 */
	public EditorsOptions(Element rule) {		
		this.rule=rule;		
		showAsCheckbox=rule.getChild("onMatch").getChild("showAsCheckbox");
		showAsCheckboxList=rule.getChild("onMatch").getChild("showAsCheckboxList");
		showAsCombobox=rule.getChild("onMatch").getChild("showAsCombobox");
		showAsComboboxAndTextbox=rule.getChild("onMatch").getChild("showAsComboboxAndTextbox");
		showAsImageList=rule.getChild("onMatch").getChild("showAsImageList");
		showAsDate=rule.getChild("onMatch").getChild("showAsDate");
		validation=rule.getChild("onMatch").getChild("validation");
	}
	
	public Element getValidationConfigs(String category) {
		Element validation=rule.getChild("onMatch").getChild("validation");
		if (validation==null)
			return null;
		return XmlUtilsCommon.getChild(validation,category);		
	}
	
	/**
	 * A null parent yields null; items without a name attribute are skipped, and the first item
	 * whose name matches is returned.
	 */
	public Element getItemWithNameConfig(Element parent,String name) {
		if (parent==null)
			return null;
		List<Element> children=parent.getChildren("item");
		for(Element child:children) {
			Attribute attribute=child.getAttribute("name");
			if (attribute==null)
				continue;
			if (attribute.getValue()==null)
				continue;
			if (attribute.getValue().equals(name))
				return child;
		}				
		return null;
	}
	
	/**
	 * Like getItemWithNameConfig, but returns every match, and an empty list for a null parent.
	 */
	public List<Element> getAllItemsWithName(Element parent,String name) {
		List<Element> result=new ArrayList<>();
		if (parent==null)
			return result;
		List<Element> children=parent.getChildren("item");
		for(Element child:children) {
			Attribute attribute=child.getAttribute("name");
			if (attribute==null)
				continue;
			if (attribute.getValue()==null)
				continue;
			if (attribute.getValue().equals(name))
				result.add(child);
		}				
		return result;
	}
	
}
