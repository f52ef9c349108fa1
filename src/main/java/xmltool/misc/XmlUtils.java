/*
 * Static helpers for an XML editor built on JDOM2: they decide how content is shown as tree rows,
 * copy selected nodes into standalone documents, turn clipboard text into a document for pasting,
 * serialize selections, merge pasted documents into a target through an Operator, and run XSLT
 * transforms. A synthetic root element named FileUtils.HELPER_ELEMENT is the shared convention
 * that lets several nodes or loose attributes travel as one document; getNodesInNewDocument,
 * getAllAsText and the paste parser create it, and getListOfContents and addAllAttributes unwrap
 * it. A paste usually runs tryToParseTextForPaste first, then addDocumentContentsToElement or
 * insertDocumentContentsToElement with the returned document.
 */
package xmltool.misc;

import com.obtavio.consumer.Global;
import com.obtavio.misc.Pair;
import com.obtavio.misc.PathSteps;
import com.obtavio.xml.XmlStringMapping;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.raw.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;
import org.jdom2.filter.ContentFilter;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.transform.JDOMResult;
import org.jdom2.transform.JDOMSource;

import xmltool.Operator;
import xmltool.TreeNode;
import xmltool.lang.L;
import xmltool.rcp.EditPane;

public class XmlUtils extends XmlUtilsCommon  {
    
    /**
     * Built with every content type hidden; the static block below then turns on comments alone,
     * so getCommentsOnly yields nothing but comment nodes.
     */
    private static final ContentFilter COMMENTS_FILTER = new ContentFilter(false);
    
    static { 
        COMMENTS_FILTER.setCommentVisible(true);
    }
    
    /**
     *  true if the trimmed value (or first child) spans several lines.
     */    
    public static boolean isMultiline(Content content) {
        // Trimming first means a value whose only newlines are at its ends, such as "\n abc \n",
        // counts as single-line.
        return getValueOrFirstChild(content).trim().contains("\n");
    }

    /**
     * returns the cdata string if the element contains a single cdata section
     * and apart from that text only, null otherwise.
     */
    public static String getCdataOnly(Element element) {
        List<Content> content = element.getContent();
        String returnValue = null;
        for (Content object : content) {
            // Any element, processing instruction or comment child disqualifies the element at
            // once, whatever CDATA was seen before it.
            if (object instanceof Element || object instanceof ProcessingInstruction
                    || object instanceof Comment) {
                return null;
            }

            // plain text is ignored (CDATA is a subclass of Text)
            if (object instanceof Text && !(object instanceof CDATA)) {
                continue;
            }
            if (object instanceof CDATA) {
                // A second CDATA section also gives null, so two adjacent sections never merge;
                // with no CDATA at all the loop ends with null too, and other content kinds such
                // as entity references fall through without effect.
                if (returnValue != null) {
                    return null;
                }
                returnValue = ((CDATA) object).getText();
            }
        }
        return returnValue;
    }
    
    public static List<Content> getCommentsOnly(Element element) {
        return element.getContent(COMMENTS_FILTER);
    }
    
    /**
     * True only for an element with at least one child that is not whitespace-only text; comments
     * and processing instructions count as children, and non-element content always gives false.
     */
    public static boolean hasChildren(Content content) {
        if (content instanceof Element) {
            Element element = (Element) content;
            List<Content> children = element.getContent();
            for (Content child : children) {
                if (isValidChild(child)) {
                    return true;
                }    
            }
        }
        return false;
    }
    
    /**
     * Despite the name, an element counts here when it has attributes, declares namespaces or
     * fails hasTextOnly; only an attribute-free, namespace-free, text-only element gives false,
     * and so does any non-element content.
     */
    public static boolean hasSubelements(Content content) {
        if (content instanceof Element) {
            Element element = (Element) content;
            if (element.getAttributes().size() <= 0
                    && hasTextOnly(element)
                    && !hasNamespaces(element)
                    ){
                return false;
            }
            return true;
        } 
        return false;
    }
    
    public static boolean isValidChild(Content content) {
        // Whitespace-only text, CDATA included since it extends Text, is layout rather than data;
        // every other content kind is valid.
        if (content  instanceof Text) {
            Text text = (Text)content;
            // ignore empty text
            if (text.getTextTrim().length() == 0) { 
                return false;
            }
        } 
        return true;
    }
    
    /**
     * For example, a plain text-only element such as <name>x</name> shows as a row in either mode,
     * while one carrying attributes shows only when showAllRows is set; whitespace text never
     * does.
     */
    public static boolean displayAsRow(Content content, boolean showAllRows) {
        if (isValidChild(content)) {
            if (showAllRows) {
                return true;
            }
            if (!hasSubelements(content)) {
                return true;
            }
        }
        return false;
    }
    
    public static Document getNodesInNewDocument(ArrayList<TreeNode> nodes) {
        Document doc = null;
        // Zero or several nodes need a common root, so an empty list yields a helper root with no
        // children.
        if (nodes.size() != 1) {
            doc = new Document(new Element(FileUtils.HELPER_ELEMENT));
            // copy all nodes to the new root of new doc
            for(TreeNode curr : nodes) {
                // JDOM content can have only one parent, so the clone is needed while the original
                // stays in the edited document.
                doc.getRootElement().addContent(curr.getElement().clone());
            }
        } else {
            // else(selected is exactly one element): don't create a helper root element
            doc = new Document(nodes.get(0).getElement().clone());
        }
        return doc;
    } 

    
    public static Document tryToParseTextForPaste(Shell shell, String textToParse, String encoding, Element destination, String fullText, boolean insertMode) {
        if (textToParse == null) {
            MessageDialog.openError(shell, L.get("CANNOT_PASTE"), L.get("CLIPBOARD_IS_EMPTY"));
            return null;
        }
        // Decided from the untouched input, before the declaration below adds its own '<'.
        boolean hasXmlStartChar = textToParse.indexOf('<') != -1;
        String textToParseModified = textToParse;
        String validError = null; 
        // The declaration carries the target encoding; text that already starts with its own
        // declaration keeps it, and the wrapping step below still finds its "?>".
        if (!textToParseModified.trim().startsWith("<?xml")) {
            textToParseModified = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" + textToParseModified;
        }
        Pair<String, Document>  parseResult = null;  
        parseResult = getTextAsDocument(textToParseModified);
        if (parseResult.getFirst() != null) {
            validError = parseResult.getFirst();
        }
        if (parseResult.getSecond() == null) {
            // Second attempt: text with several top-level elements, such as "<a/><b/>", fails as a
            // document but parses once wrapped in the helper root; text without markup is retried
            // unchanged.
            int endOfXmlTag = textToParseModified.indexOf("?>");
            //text containing markup: wrap it in the helper element as root 
            if (hasXmlStartChar) {
                textToParseModified = textToParseModified.substring(0, endOfXmlTag + 2)
                     + "<" + FileUtils.HELPER_ELEMENT + ">"
                     + textToParseModified.substring(endOfXmlTag + 2) 
                     + "</" + FileUtils.HELPER_ELEMENT + ">";
            }
            parseResult = getTextAsDocument(textToParseModified);
        }           
        // validError keeps the most recent non-null message, so the final dialog reports the
        // latest parser complaint rather than the first.
        if (parseResult.getFirst() != null) {
            validError = parseResult.getFirst();
        }
       
        if (parseResult.getSecond() == null) {
            // When inserting there is no destination element to parse inside, so the inline
            // attempt is skipped and a namespace error is assumed.
            if (insertMode) {
                MessageDialog.openError(shell, L.get("CANNOT_PASTE"), L.get("CLIPBOARD_INVALID_NAMESPACES", parseResult.getFirst()));
                return null;
            }
            
            //no success with complete file: try to parse in-place for insertMode=false
             parseResult = parseInline(destination, textToParse, fullText);
        }
        if (parseResult.getFirst() != null) {
            validError = parseResult.getFirst();
        }
        // The dialog is shown but the null document is still returned, so callers must check for
        // null.
        if (parseResult.getSecond() == null) {
            MessageDialog.openError(shell, L.get("CANNOT_PASTE"), L.get("CLIPBOARD_INVALID", validError));
        }
        return parseResult.getSecond();
    }

    private static Pair<String, Document>  parseInline(Element destination, String textToParse, String fullText) {
        //wrap the new content in a helper element inside the destination, parse the whole text, take out the helper element.
        PathSteps steps = getPathSteps(destination, null);
        final XmlStringMapping mapping = new XmlStringMapping(fullText);
        Pair<Integer, Integer> range = mapping.getRangeElement(steps);
        String nodeName = getNameWithNamespace(destination);
        // Subtracting the name length plus 3 matches the length of a closing tag "</" + name +
        // ">", so the helper element is inserted just before the destination's closing tag and
        // ends up as its last child. For name "x:item" (6 chars) and a range end of 120, the text
        // is split at 111. An empty element ("<x:item />") is opened first.
        int pos = (range.getSecond() - nodeName.length() - 3);
        String head = fullText.substring(0, pos);
        String tail = fullText.substring(pos);
        // For a self-closing destination the "/>" is replaced by ">" and an explicit closing tag
        // is put back after the helper, turning "<x:item />" into
        // "<x:item><helper>…</helper></x:item>".
        if (fullText.startsWith("/>", range.getSecond() - 2)) {
            head = fullText.substring(0, range.getSecond() - 2) + ">";
            tail = "</" + nodeName + ">" + fullText.substring(range.getSecond());
        }
        String newFullFile = head + "<" + FileUtils.HELPER_ELEMENT + ">"
                            + textToParse
                            + "</" + FileUtils.HELPER_ELEMENT + ">"
                            + tail;
        // A failed parse returns a pair with no message, so the caller's dialog falls back to the
        // error kept from the earlier attempts.
        Document doc = getTextAsDocument(newFullFile).getSecond();
        if (doc == null) {
            return new Pair<String, Document>(null, null);
        }
        // Index 0 is used because the helper name is not expected among the destination's existing
        // children, so the inserted wrapper is the first match.
        steps.addStep(FileUtils.HELPER_ELEMENT, 0);
        final Element found = getElement(doc.getRootElement(), steps, false);
        // Cloning detaches the wrapper from the temporary parse so it can become the root of the
        // returned document, keeping its helper name for getListOfContents to unwrap.
        Document ret = new Document(found.clone());
        return new Pair<String, Document>(null, ret);
    }

    
    /**
     * Walks all descendants of curr depth-first, not curr itself, and collects the same-named
     * attribute from every element whose path matches the attribute's owner ignoring indices, so
     * for an attribute on /root/item[2] every /root/item contributes; missing attributes are
     * skipped and the set removes duplicates.
     */
    public static void getListOfAllNeighbourValues(Element curr, Attribute attribute, HashSet<String> result) {
        PathSteps steps = getPathSteps(attribute.getParent(), null);
        List<Element> children = curr.getChildren();
        for (Element child : children) {
            PathSteps childSteps = getPathSteps(child, null);
            if (steps.equalsIgnoreIndices(childSteps)) {
                String attrValue = child.getAttributeValue(attribute.getName());
                if (attrValue != null) {
                    result.add(attrValue);
                }
            }
            getListOfAllNeighbourValues(child, attribute, result);
        }
    }
    
    
    /**
     * Same walk as the attribute variant, but collects each matching element's own value through
     * getValueOrFirstChild.
     */
    public static void getListOfAllNeighbourValues(Element curr, Element element, HashSet<String> result) {
        PathSteps steps = getPathSteps(element, null);
        List<Element> children = curr.getChildren();
        for (Element child : children) {
            PathSteps childSteps = getPathSteps(child, null);
            if (steps.equalsIgnoreIndices(childSteps)) {
                result.add(getValueOrFirstChild(child));
            }
            getListOfAllNeighbourValues(child, element, result);
        }
    }
    

    public static Element getNextSibling(Content content) {
        // The content must have a parent element; text, comments and other non-element siblings
        // after it are skipped, and null means no element follows.
        List<Content> siblings = content.getParentElement().getContent();
        int index = siblings.indexOf(content);
        index++;
        while (index < siblings.size() && !(siblings.get(index) instanceof Element)) {
            index++;
        }
        if (index >= siblings.size()) {
            return null;
        }
        return (Element) siblings.get(index);
    }

    public static String getValueOfObject(Object object) {
        if (object instanceof Content) {
            return getValueOrFirstChild((Content)object);
        }
        if (object instanceof Attribute) {
            return ((Attribute)object).getValue();
        }
        // For a list only its first entry is considered, recursively; an empty list, like any
        // other object type, gives null.
        if (object instanceof ArrayList) {
            ArrayList list = (ArrayList)object;
            if (list.size() > 0) {
                return getValueOfObject(list.get(0));
            }
        }
        return null;
    } 

    public static String getAllAsText(ArrayList<Content> content, ArrayList<Attribute> attributes, int selectMode, String encoding) throws IOException {
        StringWriter out = new StringWriter();
        // Sorts the caller's list in place, so it is left in ContentComparator order after the
        // call.
        Collections.sort(content, new ContentComparator());
        XMLOutputter outputter = getXmlOutputter(Global.appSpecific.getLineSeparator(), encoding);
        Element element = null;
        // Attributes cannot be written alone, so they are set on a helper element and the whole
        // element, tags included, is output.
        if (selectMode == EditPane.SELECT_MODE_ATTRIBUTES) {
            element = new Element(FileUtils.HELPER_ELEMENT);
            addAllAttributes(element, attributes);
            outputter.output(element, out);
        } else if (selectMode == EditPane.SELECT_MODE_MIXED) {
            element = new Element(FileUtils.HELPER_ELEMENT);
            addAllAttributes(element, attributes);
            addAllContent(element, content);
            outputter.output(element, out);
        } else if (selectMode == EditPane.SELECT_MODE_CONTENTS) {
            element = new Element(FileUtils.HELPER_ELEMENT);
            addAllContent(element, content);
            // outputElementContent writes only the children, so the helper tags never appear in
            // the copied text.
            outputter.outputElementContent(element, out);
        }
        // Only an unrecognised select mode leaves element null; it is reported on stderr and gives
        // an empty string.
        if (element == null) {
            System.err.println("FEHLER: XmlUtils.getAllAsText()");
            return "";
        }
        return out.toString();
    }
    
    private static void addAllAttributes(Element element, List<Attribute> attributes) {
        for (int i = 0; i < attributes.size(); i++) {
            // Attributes are cloned because each can belong to only one element and the originals
            // remain on their elements.
            element.setAttribute(attributes.get(i).clone());
        }
    }

    private static void addAllContent(Element element, ArrayList<Content> content) {
        for (int i = 0; i < content.size(); i++) {
            element.addContent(content.get(i).clone());
        }
    }
    
    /**
     * Debug text: the element name, each attribute indented one space and each direct child
     * element indented two, all via toString, ending with an extra blank line.
     */
    public static String dumpElement(Element element) {
        StringBuffer sb = new StringBuffer();
        sb.append(element.getName() + "\n");
        List<Attribute> attributes = element.getAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            sb.append(" " + attributes.get(i) + "\n");
        }
        List<Element> children = element.getChildren();
        for (int i = 0; i < children.size(); i++) {
            sb.append("  " + children.get(i)+ "\n");
        }
        return sb.toString() + "\n";
    }

    public static ArrayList<Content> getListOfContents(Document document) {
        Element root = document.getRootElement();
        ArrayList<Content> ret = new ArrayList<Content>();
        // A helper root is unwrapped into clones of all its children, whitespace text included;
        // any other root is returned as a single clone, giving independent content the Operator
        // can attach elsewhere.
        if (root.getName().equals(FileUtils.HELPER_ELEMENT)) {
            List<Content> children = root.getContent();
            for (int i = 0; i < children.size(); i++) {
                ret.add(children.get(i).clone());
            }
        } else {
            ret.add(document.getRootElement().clone());
        }
        return ret;
    }
    
    
    /**
     * Contents are added first, then attributes that travelled on a helper root are copied onto
     * the destination.
     */
    public static void addDocumentContentsToElement(Operator o, Document document, Element destination) {
        ArrayList<Content> contents = getListOfContents(document);
        for (int i = 0; i < contents.size(); i++) {
            o.addContent(destination, contents.get(i));
        }
        addAllAttributes(o, document, destination);
    }
    
    public static void insertDocumentContentsToElement(Operator o, Document document, Content before) {
        ArrayList<Content> contents = getListOfContents(document);
        for (int i = 0; i < contents.size(); i++) {
            // Each item goes before the same anchor, so the inserted contents keep their original
            // order; attributes on a helper root are not transferred by this path.
            o.insertBefore(contents.get(i), before);
        }
    }
    
    
    private static void addAllAttributes(Operator o, Document document, Element destination) {
        Element root = document.getRootElement();
        addAllAttributes(o, root, destination);
    }

    //note: the operator is not used, the attributes are set directly
    public static void addAllAttributes(Operator o, Element rootElement, Element destination) {
        // Only a helper root carries loose attributes; a real root's attributes belong to that
        // element, which is already added as content.
        if (rootElement.getName().equals(FileUtils.HELPER_ELEMENT)) {
            List<Attribute> attributes = rootElement.getAttributes();
            addAllAttributes(destination, attributes);
        }
    }

    public static boolean hasNonElements(ArrayList<Content> contents) {
        for (int i = 0; i < contents.size(); i++) {
            if (!isElement(contents.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<Element> getElementsOnly(ArrayList<Content> contents) {
        ArrayList<Element> ret = new ArrayList<Element>();
        for (int i = 0; i < contents.size(); i++) {
            if (isElement(contents.get(i))) {
                ret.add((Element) contents.get(i));
            }
        }
        return ret;
    }

    /**
     * Content takes precedence over the attribute: an element is returned itself, other content
     * gives its parent element, and only when content is null does the attribute's owner decide;
     * both null gives null.
     */
    public static Element getElement(Attribute attribute, Content content) {
        if (content != null) {
            if (isElement(content)) {
                return (Element)content;
            }
            return content.getParentElement();
        } 
        if (attribute != null) {
            return attribute.getParent();
        }
        return null;
    }

    /**
     * Runs the stylesheet through JAXP with JDOM source and result, then pretty-prints the result:
     * to the file when one is given, returning null, otherwise as the returned string.
     */
    public static String transform(Document document, File xsl, File result, String encoding, String indentString, String newline) throws TransformerConfigurationException, JDOMException, TransformerException, IOException {
        StreamSource streamSource = new StreamSource(xsl);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer(streamSource);
        //use JDOM2
        JDOMResult jdRes = new JDOMResult();
        JDOMSource jdSrc = new JDOMSource(document);
        transformer.transform(jdSrc, jdRes);
        Document resultDoc = jdRes.getDocument();
        XMLOutputter outputter = getXmlOutputter(newline, encoding, indentString);
        StringWriter writer = new StringWriter();
        if (result != null) {
            FileOutputStream fos = new FileOutputStream(result);
            try {
                outputter.output(resultDoc, fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
            return null;
        }
         outputter.output(resultDoc, writer);
         return writer.toString();
    }

    public static XMLOutputter getXmlOutputter(String lineSep, String encoding, String indentString) {
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(getPrettyFormat(encoding, indentString, lineSep));
        return outputter;
    }

    
    /**
     * Starts from JDOM's pretty format and overrides encoding, indent and line separator, so
     * output matches the editor's settings instead of the defaults.
     */
    private static Format getPrettyFormat(String encoding, String indentString, String lineSep) {
        Format format = Format.getPrettyFormat();
        format.setEncoding(encoding);
        format.setIndent(indentString);
        format.setLineSeparator(lineSep); 
        return format;
    }
}
