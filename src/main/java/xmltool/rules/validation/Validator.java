package xmltool.rules.validation;

import com.obtavio.misc.Pair;
import com.obtavio.misc.StringUtils;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.raw.content.QueryContentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.misc.RcpStuff;
import xmltool.misc.RuleUtils;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.EditPane;
import xmltool.rules.DisplayRule;

/**
 * Used to validate values and their uniqueness - via rules.
 *
 */
public class Validator implements IContentValidator {

	/** The Operator class/instance to obtain other stuff from */
	protected Operator o = null;

	/**Constructor
	 *
	 * @param o
	 */
	public Validator(Operator o) {
		this.o = o;
	}


  /** Called after edit is completed.
   *
   * @return the invalid element which has the invalid value.
   */
  public Element validationOnFocusLost (EditPane editPane, FocusEvent e, Attribute attr, Content content, ArrayList<DisplayRule> matchingRules) {
      // Each check warns once: like the onEdit message, its flag is cleared only when it warns, and
      // set again by resetChecks.
      if (checkNotUnique) {
          // Uniqueness is checked first. On a duplicate the method returns early, and the
          // character check stays pending with its flag still set.
          Element foundMustBeUnique = getIsUnique(this.o, attr, content);
          if (foundMustBeUnique != null) {
              checkNotUnique = false;
              RcpStuff.showWarningWithTexts(o, foundMustBeUnique);
              recheckOnSave = true;
              String name = XmlUtils.getNameWithNamespace(attr, content);
              String value = XmlUtils.getValue(attr, content);
              // Walks the document again to find a node whose value repeats an earlier one, so the
              // caller can point at it.
              Pair<Attribute, Content> pair = getIsUnique(o.xmlManager.getDocument().getRootElement(), name, value, null);
              return XmlUtils.getElement(pair.first, pair.second);
          }
      }

      if (checkInvalidCharacters) {
          checkInvalidCharacters = checkValues(matchingRules, attr, content);
      }
      return null;
  }

  /**
   * Returns true only when an onEdit message was shown.
   */
  public boolean validationOnFocusGained (Attribute attr, Content content, ArrayList<DisplayRule> matchingRules, Control control, Display display) {
      return onEdit(matchingRules, attr, content, control, display);
  }
  
  /**
   * One-shot flags, cleared when their check warns and restored by resetChecks.
   */
  private boolean checkInvalidCharacters = true;
  private boolean checkNotUnique = true;
  
  private boolean messageOnEdit = true;
  
  public void resetChecks () {
      checkInvalidCharacters = true;
      checkNotUnique = true;
      messageOnEdit = true;
  }

  /**
   * Stops at the first failing valueRestrictions item, which has already shown its warning.
   */
  private boolean checkValues (ArrayList<DisplayRule> matchingRules, Attribute attr, Content content) {
      String name = XmlUtils.getNameWithNamespace(attr, content);
      String value = XmlUtils.getValue(attr, content);

      List<Element> items = RuleUtils.getValidationConfigs(matchingRules, name, "valueRestrictions");
      for (Element current : items) {
          boolean itemOK = this.checkItem(current, value);
          if (!itemOK) {
              recheckOnSave = true;
              return false;
          }
      }
      return true;
  }

  /**
   * Only the first onEdit item is shown. After that no onEdit message appears until resetChecks.
   */
  private boolean onEdit (ArrayList<DisplayRule> matchingRules, Attribute attr, Content content, Control control, Display display) {
      if (messageOnEdit) {
          String name = XmlUtils.getNameWithNamespace(attr, content);
          List<Element> items = RuleUtils.getValidationConfigs(matchingRules, name, "onEdit");
          for (Element current : items) {
              String message = ContentUtils.getChildValue(current, "messageBeforeEdit");
              String messageTitle = ContentUtils.getChildValue(current, "messageBeforeEditTitle");
              messageOnEdit = false;
              RcpStuff.showInformationWithTexts(o, messageTitle, message);
              return true;
          }
      }
      return false;
  }

  @Override
  public String validate(Content content) {
      return null;
  }

  public String validate(Attribute attr) {
      return null;
  }

  /**
   * Checks the value against the regex and the allowed characters of the item; shows a warning if invalid.
   *
   * @param item
   * @param value
   * @return
   */
  private boolean checkItem(Element item, String value) {
      boolean itemOK = true;

      String regexForValue = item.getChildText("regexForValue");
      if (regexForValue != null && regexForValue.trim().length() > 0) {
              // matches() requires the whole value to match, not just a substring. A blank regex
              // is skipped.
              Pattern p = Pattern.compile(regexForValue);
              Matcher m = p.matcher(value);
              boolean matches = m.matches();
              if (!matches) {
                  itemOK = false;
              }
      }

      // The character list is only checked if the regex passed.
      if (itemOK) {
          String charsAllowed = item.getChildText("charactersAllowedForValue");
          //[a-z][A-Z][0-9] replacement
          charsAllowed = Utils.replaceAllNoRegex(charsAllowed, "[a-z]", "abcdefghijklmnopqrstuvwxyz");
          charsAllowed = Utils.replaceAllNoRegex(charsAllowed, "[A-Z]", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
          charsAllowed = Utils.replaceAllNoRegex(charsAllowed, "[0-9]", "0123456789");
          List<Character> list = StringUtils.toCharList(charsAllowed);
          // A blank list allows every character. Example: "[a-z]_" has become all lowercase
          // letters plus "_", so "ab_1" fails on "1".
          if (charsAllowed != null && charsAllowed.trim().length() > 0) {
              for (char current : value.toCharArray()) {
                  if (!list.contains(current)) {
                      itemOK = false;
                      break;
                  }
              }
          }
      }

      // A single warning is shown, built from the failing item.
      if (!itemOK) {
          RcpStuff.showWarningWithTexts(o, item);
      }
      return itemOK;
  }
  
  
  
  
  
  /**
   * Validates the element, its attributes and its children recursively.
   * 
   * @param element
   * @return the first invalid element or null.
   */
  @Deprecated
  private Element validateAll(Element element) {
      // Order: the element's own content, then its attributes, then its children recursively. The
      // first failing element is returned.
      ArrayList<DisplayRule> matchingRules = Utils.getMatchingDisplayRules(this.o.fileView.displayRules, element);
      boolean valid = checkValues(matchingRules, null, element);
      if (!valid) {
          return element;
      }
      List<Attribute> allAttributes = XmlUtils.getAttributes(element);
      for (Attribute current : allAttributes) {
          valid = checkValues(matchingRules, current, null);
          if (!valid) {
              return element;
          }
      }
      List<Element> children = QueryContentUtils.getChildren(element);
      for (Element current : children) {
          Element result = validateAll(current);
          if (result != null) {
              return result;
          }
      }
      return null;
  }
  
  /** Set when some check in the current file failed.
   * 
   */
  boolean recheckOnSave = false;
  
  @Deprecated
  private boolean getRecheckOnSave () {
      return recheckOnSave;
  }


  /** Ensures all elements with a certain name have a specific attribute name that is unique
   *  across the whole file.
  <ensureUniqueGloablAttribute>
    <name>id</name>
    <fieldnames>
res1
res2
    </fieldnames>
  </ensureUniqueGloablAttribute>

   */
  @Deprecated
  private Element ensureUniqueGlobal (Document document) {
      // Each configured name is checked on its own with a fresh value map. The first duplicate
      // shows that config's warning and is returned.
      List<Element> config = RuleUtils.getEnsureUniqueGlobals(this.o.fileView.getRulesetSelected());
      for (Element current : config) {
          String name = ContentUtils.getChildValue(current, "name");
          String fieldnamesStr = ContentUtils.getChildValue(current, "fieldnames");

          List<String> fieldnames = XmlUtils.getLines(fieldnamesStr);

          List<String> names = new ArrayList<String>();
          names.add(name);

          Pair<Attribute, Content> warncontent = getAreUnique(document.getRootElement(), names, null, fieldnames);
          if (warncontent != null) {
              RcpStuff.showWarningWithTexts(o, current);
              return XmlUtils.getElement(warncontent.first, warncontent.second);
          }
      }

      return null;
  }

  /**
   *
   *
   * @param element
   * @param nameAttrs names of attributes (may also cover content).
   * @param nameAttrs2Values maps the name to a hashmap with the values. Usually this is intialized in the
   *  calling method and recursively passed.
   * @param fieldnamesToCheck not all nameAttrs may be fitting, just those enclosed by xml.fieldnames.
   * @return
   */
  private static Pair<Attribute, Content> getAreUnique (Element element, List<String> nameAttrs, HashMap<String, HashSet<String>> nameAttrs2Values, List<String> fieldnamesToCheck) {
      // The map is passed down the recursion, so values are compared across the whole subtree, not
      // per parent.
      if (nameAttrs2Values == null) {
          nameAttrs2Values = new HashMap<String, HashSet<String>>();
      }

      List<Attribute> attrs = XmlUtils.getAttributes(element);
      for (Attribute current : attrs) {
          String name = XmlUtils.getNameWithNamespace(current);
          String value = XmlUtils.getValue(current);
          // The first occurrence of a name creates its value set. Any later equal value returns
          // that attribute as the duplicate.
          if (nameAttrs.contains(name)) {
              HashSet<String> values = nameAttrs2Values.get(name);
              if (values == null) {
                  values = new HashSet<String>();
                  nameAttrs2Values.put(name, values);
              }
              else {
                  if (values.contains(value)) {
                      return new Pair<Attribute, Content>(current, null);
                  }
              }
              values.add(value);
          }
      }

      // Content
      List<Element> children = XmlUtilsCommon.getChildren(element);
      for (Element current : children) {
          String name = XmlUtils.getNameWithNamespace(current);
          String value = XmlUtils.getValueOrFirstChild(current);

          
          // It does not matter if the parent is on ensureUnique list.
          // But the child always must be. So skip it otherwise.
          if (!fieldnamesToCheck.contains(name)) {
              // The skipped child's subtree is not searched either. fieldnamesToCheck must not be
              // null.
              continue;
          }
          
          if (nameAttrs.contains(name)) {
              HashSet<String> values = nameAttrs2Values.get(name);
              if (values == null) {
                  values = new HashSet<String>();
                  nameAttrs2Values.put(name, values);
              }
              else {
                  if (values.contains(value)) {
                      return new Pair<Attribute, Content>(null, current);
                  }
              }
              values.add(value);
          }

          // Recursion only happens for children whose name is in fieldnamesToCheck.
          Pair<Attribute, Content> result = getAreUnique (current, nameAttrs, nameAttrs2Values, fieldnamesToCheck);
          if (result != null) {
              return result;
          }
      }

      return null;
  }





  /**
   * This is verify if the new value given to attr or content already exists anywhere else in the
   * document - and if yes, then return the mustBeUnique rule and given content and attribute.
   *
   * @param attr having its new value already set - null allowed.
   * @param content having values already set - null allowed.
   * @return
   */
  private static Element getIsUnique (Operator o, Attribute attr, Content content) {
      // When both attr and content are given, content decides the name and value.
      Pair<String, String> nameValuePair = null;
      Element mustBeUnique = null;
      if (attr != null) {
          nameValuePair = XmlUtils.getNameWithNamespaceAndValue(attr);
          mustBeUnique = RuleUtils.getMustBeUnique(o.fileView.getRulesetSelected(), nameValuePair.first);
      }
      if (content != null) {
          nameValuePair = XmlUtils.getNameWithNamespaceAndValue(content);
          mustBeUnique = RuleUtils.getMustBeUnique(o.fileView.getRulesetSelected(), nameValuePair.first);
      }

      if (mustBeUnique != null) {
          // Empty or null values are never reported as duplicates.
          if (nameValuePair.second == null || nameValuePair.second.length() == 0) return null;
          // The new value is already in the document, so a clash with it appears as a repeated
          // value of this name during the walk.
          Pair<Attribute, Content> result = getIsUnique(o.xmlManager.getDocument().getRootElement(), nameValuePair.first, nameValuePair.second, null);
          if (result != null) {
              return mustBeUnique;
          }
      }

      return null;
  }


  /**
   * Looks for a repeat of value among the values of name, if found - stops.
   *
   * @param element
   * @param name
   * @param value
   * @param values
   * @return
   */
  private static Pair<Attribute, Content> getIsUnique (Element element, String name, String value, Set<String> values) {
      // values holds every value of name seen so far in document order and is shared through the
      // recursion.
      if (values == null) {
          values = new HashSet<String>();
      }

      // The element's own attribute named name is checked before its children. An absent attribute
      // (null) is not recorded.
      String currValue = XmlUtils.getAttributeValue(element, name);
      if (value.equals(currValue) && values.contains(currValue)) {
          return new Pair<Attribute, Content>(XmlUtils.getAttribute(element, name), null);
      }
      if (currValue != null)
          values.add(currValue);

      // Content
      List<Element> children = XmlUtilsCommon.getChildren(element);
      for (Element current : children) {
          // Matching children are compared by their value or first child. Every child is descended
          // into, whether or not its name matches.
          if (name.equals(XmlUtils.getNameWithNamespace(current))) {
              currValue = XmlUtils.getValueOrFirstChild(current);
              if (value.equals(currValue) && values.contains(currValue)) {
                  return new Pair<Attribute, Content>(null, current);
              }
              if (currValue != null)
                  values.add(currValue);
          }
          Pair<Attribute, Content> result = getIsUnique (current, name, value, values);
          if (result != null) {
              return result;
          }
      }

      return null;
  }


}
