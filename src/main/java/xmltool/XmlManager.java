/*
 * Keeps the one JDOM document being edited, with its text encoding, and loads it from a file, from
 * XML text or from a given document, then writes it back to the operator's file. Each load
 * replaces the document and calls clearActionsList. Edits add or insert content through the
 * inherited addContent, insertBefore, setAttribute and addElement methods rather than changing the
 * JDOM tree directly. New element and attribute names are made unique among their siblings by
 * adding a counter, starting at 2, to a base name.
 */
package xmltool;

import com.obtavio.misc.Pair;
import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.undo.UndoManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;

import xmltool.helpers.CheckModifiedThread;
import xmltool.lang.L;
import xmltool.misc.XmlUtils;

/**
 * Manager for XML data.
 */
public class XmlManager extends UndoManager {

  /**
   * Set by readFile from the opened file and used by saveToFile and getAsText; a document loaded
   * from text or passed to setDocument keeps the encoding already here.
   */
  public String encoding;
  private Document document;
  private Operator operator;

  /**
   * Registers this instance on the operator twice, as its undoManager and as its xmlManager, so
   * both fields refer to the same object.
   */
  public XmlManager(Operator controller) {
    super(controller);

    this.operator = controller;
    this.operator.undoManager = this;
    controller.xmlManager = this;
  }

  /**
   * XmlUtils.openFile returns the detected encoding first and the parsed document second; both are
   * stored before the action list is cleared.
   */
  public void readFile(File filename) throws Exception {
    Pair<String, Document> pair = XmlUtils.openFile(filename, null);
    encoding = pair.getFirst();
    document = pair.getSecond();
    clearActionsList();
  }

  public void saveToFile() throws FileNotFoundException, IOException {
    // The static flag pauses CheckModifiedThread while the write runs; the finally block updates
    // the operator's last-modified time and turns the check back on even if the write throws.
    CheckModifiedThread.doCheck = false;
    try {
      XmlUtils.writeToFile(document, operator.file, encoding);
    } finally {
      operator.updateFileLastModified();
      CheckModifiedThread.doCheck = true;
    }
  }

  /**
   * Parses the text with a non-validating SAXBuilder; if parsing throws, the old document and the
   * action list are left as they were.
   */
  public void setTextAsNewDocument(String text) throws JDOMException,
      IOException {
    StringReader sr = new StringReader(text);
    SAXBuilder builder = new SAXBuilder(false);
    XmlUtils.prepareSAXBuilder(builder);
    try {
      // The reader is closed in the finally block whether or not the build succeeds.
      document = builder.build(sr);
    } finally {
      sr.close();
    }
    clearActionsList();
  }

  public void setDocument(Document doc) {
    document = doc;
    clearActionsList();
  }

  public String getAsText() {
    return XmlUtils.getDocumentAsText(document, encoding);
  }

  /**
   * The attribute's name is the localized base name, made unique on this element, and its value is
   * the same base string.
   */
  public Attribute addNewAttribute(Element element)
      throws MissingNamespaceException {
    String newString = findAttributeName(element);
    return setAttribute(element, newString, L.get("NEW_SMALL"));
  }

  /**
   * The copy keeps the original's value and is named after it with a counter, so "id" becomes
   * "id2", or "id3" if "id2" is taken.
   */
  public void duplicateAttribute(Attribute attribute)
      throws MissingNamespaceException {
    String newAttributeName = findAttributeName(attribute);

    setAttribute(attribute.getParent(), newAttributeName, attribute.getValue());
  }

  /**
   * The clone is added at the end of the parent's content, not next to the original;
   * duplicateInsertContent places it directly after.
   */
  public Element duplicateElement(Element orgElement) {
    Element newElement = orgElement.clone();
    addContent(orgElement.getParentElement(), newElement);
    return newElement;
  }

  /**
   * The content must have a parent element. The clone goes directly after the original: with
   * content [a, b, c], duplicating b gives offset 2, c is the right sibling, and the result is [a,
   * b, b', c].
   */
  public Content duplicateInsertContent(Content orgContent) {
    Content newContent = orgContent.clone();
    Element parent = orgContent.getParentElement();
    List<Content> list = parent.getContent();

    int offset = parent.indexOf(orgContent) + 1;
    Content rightSibling = null;
    // When the original is the last child, offset equals the list size and there is no right
    // sibling, so the clone is appended.
    if (offset < list.size())
      rightSibling = list.get(offset);

    if (rightSibling != null)
      insertBefore(newContent, rightSibling);
    else
      addContent(parent, newContent);

    return newContent;
  }

  public Content duplicateContent(Content orgContent) {
    Content newContent = orgContent.clone();
    Element parent = orgContent.getParentElement();
    addContent(parent, newContent);
    return newContent;
  }

  /**
   * The new element gets a name unique among the parent's children and a single text child holding
   * the localized base string, and is inserted just before the given sibling.
   */
  public Element insertNewElement(Content rightSibling) {
    Element parent = rightSibling.getParentElement();

    String newString = findElementName(parent);
    String value = L.get("NEW_SMALL");
    Element newElement = new Element(newString);
    newElement.addContent(new Text(value));

    insertBefore(newElement, rightSibling);
    return newElement;
  }

  /**
   * The new element is given one nested child before being attached to the parent through
   * addElement.
   */
  public Element addNewComplexElement(Element parent)
      throws MissingNamespaceException {

    String newString = findElementName(parent);
    Element el = XmlUtils.createElement(parent, newString, null);
    // The new element has no children yet, so the nested child gets the base name without a
    // counter.
    XmlUtils.createElement(el, findElementName(el), null);

    addElement(parent, el);
    return el;
  }

  /**
   * Uses the same naming loop as findElementName and passes both the unique name and the plain
   * base string to the inherited three-argument addElement.
   */
  public Element addNewElement(Element parent) throws MissingNamespaceException {

    String newString = L.get("NEW_SMALL");
    String localName = newString;
    for (int i = 2; parent.getChild(localName) != null; i++)
      localName = newString + i;
    return addElement(parent, localName, newString);
  }

  public void addElement(Element parent, Element child) {
    addContent(parent, child);
  }

  public Attribute getAttribute(Element element, String name) {
    return XmlUtils.getAttribute(element, name);
  }

  public Document getDocument() {
    return document;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public String getEncoding() {
    return encoding;
  }

  public boolean isRootElement(Content checkContent) {
    return checkContent.equals(document.getRootElement());
  }

  /**
   * Only the given element is moved into the default namespace, which uses the empty prefix; the
   * namespace is returned to the caller.
   */
  public Namespace setDefaultNamespace(Element element, String uri) {
    Namespace ns = Namespace.getNamespace("", uri);
    element.setNamespace(ns);
    return ns;
  }

  /**
   * The first name tried is the attribute's own name, which is always taken, so the result always
   * ends in a counter of at least 2.
   */
  private String findAttributeName(Attribute attribute) {
    String baseString = attribute.getName();

    String newString = baseString;
    for (int i = 2; attribute.getParent().getAttribute(newString) != null; i++)
      newString = baseString + i;
    return newString;
  }

  /**
   * If the base name B is free it is returned as is; if B and B2 exist on the element, the result
   * is B3.
   */
  private String findAttributeName(Element element) {
    String baseString = L.get("NEW_SMALL");

    String newString = baseString;
    for (int i = 2; element.getAttribute(newString) != null; i++)
      newString = baseString + i;
    return newString;
  }

  /**
   * Checks only direct children of the element; if the base name B and B2 are taken, B3 is
   * returned.
   */
  private String findElementName(Element element) {
    String newString = L.get("NEW_SMALL");
    String localName = newString;
    for (int i = 2; element.getChild(localName) != null; i++)
      localName = newString + i;
    return localName;
  }
}
