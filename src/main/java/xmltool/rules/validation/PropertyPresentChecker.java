/*
 * Walks a whole document and adds attributes or child elements that the matching display rules
 * require but that are absent. checkWholeFile starts a depth-first walk through checkElement,
 * which handles each element before its children. handleCurrentElement gathers the
 * propertiesPresent items of all rules matching the element. It inserts each missing property with
 * its default value through the operator and records one path line per insertion. Only if
 * something was added does checkWholeFile refresh the view and list every line in a single dialog.
 */
package xmltool.rules.validation;

import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.raw.content.ContentUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

import xmltool.Operator;
import xmltool.dialogs.MultilinetextDialog;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.RuleUtils;
import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;
import xmltool.rules.DisplayRule;

/**
 * Ensures properties are present - if display rule tells so.
 *
 */
public class PropertyPresentChecker {

    /**
     * Ensures attributes and child elements are present - missing ones get added with the defaultValue
     * and all modifications are shown in a dialog.

    <onMatch>
      <validation>
        <propertiesPresent>
          <item>
            <type>attribute</type>
            <names>on
    status</names>
            <defaultValue>OK</defaultValue>
          </item>
          <item>
            <type>attribute</type>
            <names>txt</names>
            <defaultValue></defaultValue>
          </item>
          <item>
            <type>element</type>
            <names>edoc:wProcess</names>
            <defaultValue>text here</defaultValue>
          </item>
        </propertiesPresent>
      </validation>
    </onMatch>

     * @param o
     * @param root
     */
    public static void checkWholeFile (Operator o, Element root) {
        ArrayList<String> modifications = new ArrayList<String>();
         checkElement(o, root, modifications);
         if (modifications.size() > 0) {
             // The view is refreshed once, after the whole walk, rather than after each insertion.
             o.updateView();
             StringBuffer sb = new StringBuffer();
             for (String modification : modifications) {
                sb.append(modification + "\n");
             }
             // Removes the newline after the last entry so the dialog text does not end with a
             // blank line.
             if (sb.length() > 0)
                 sb.setLength(sb.length()-1);
             MultilinetextDialog dialog = new MultilinetextDialog(App.applicationShell, L.get("FILE_UPDATED_TITLE"), L.get("FILE_UPDATED", sb.toString()));
             dialog.open();
         }
    }

    private static void checkElement (Operator o, Element element, List<String> modifications) {
        if (modifications == null)
            modifications = new ArrayList<String>();
        handleCurrentElement(o, element, modifications);
        List<Element> children = XmlUtilsCommon.getChildren(element);
        for (Element current : children) {
            checkElement(o, current, modifications);
        }
    }

    private static void handleCurrentElement(Operator o, Element element, List<String> modifications) {
        // Items from every rule matching this element are combined into one list.
        ArrayList<DisplayRule> matchingRules = Utils.getMatchingDisplayRules(o.fileView.displayRules, element);
        List<Element> found = RuleUtils.collectChildren(matchingRules,
                "onMatch", "validation", "propertiesPresent", "item");

        for (Element current : found) {
            String types = ContentUtils.getChildValue(current, "type");
            String names = ContentUtils.getChildValue(current, "names");
            String defaultValue = ContentUtils.getChildValue(current, "defaultValue");
            // one name per line, without the indentation around it
            String[] nameLines = names.split("\\s*\n\\s*");
            // Items whose type is neither attribute nor element are ignored.
            if ("attribute".equals(types)) {
                for (String name : nameLines) {
                    if (name.trim().length() == 0) continue;
                    // does the attribute exist?
                    Attribute attr = XmlUtils.getAttribute(element, name);
                    if (attr == null) {
                        // Only absent attributes are set; an existing attribute keeps its value,
                        // even if it is empty.
                        o.setAttribute(element, name, defaultValue, false);
                        // The recorded line has the form <element path>/@status="OK".
                        modifications.add(XmlUtils.getPathSteps(element, null).getPathStringWithIndicesFull()+"/@"+name+"=\""+defaultValue+"\"");
                    }
                }
            }
            else if ("element".equals(types)) {
                for (String name : nameLines) {
                    if (name.trim().length() == 0) continue;
                    // does the child element exist?
                    Element child = XmlUtilsCommon.getChild(element, name);
                    if (child == null) {
                        // An existing child is left unchanged. A missing one is added with
                        // defaultValue and recorded as <element path>/edoc:wProcess="text here".
                        o.addElement(element, name, defaultValue, false);
                        modifications.add(XmlUtils.getPathSteps(element, null).getPathStringWithIndicesFull()+"/"+name+"=\""+defaultValue+"\"");
                    }
                }
            }
        }
    }

}
