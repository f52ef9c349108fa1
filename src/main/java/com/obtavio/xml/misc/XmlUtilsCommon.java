package com.obtavio.xml.misc;

import com.obtavio.consumer.Global;
import com.obtavio.misc.Pair;
import com.obtavio.misc.PathSteps;
import com.obtavio.xml.XmlStringMapping;
import com.obtavio.xml.exception.EncodingNotSupportedException;
import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.raw.TypeUtils;
import com.obtavio.xml.raw.content.ContentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.Parent;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;
import org.jdom2.Verifier;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Static helpers on JDOM 2 documents: file and text I/O, names and values, navigation and paths,
 * creation and namespaces. Qualified names ("prefix:local") are resolved in the element's scope.
 */
public class XmlUtilsCommon {

	public enum NODE_TYPE {
		ELEMENT, TEXT, COMMENT, CDATA, PI
	}

	/**
	 * Document order.
	 */
	public static class ContentComparator implements Comparator<Content> {
		@Override
		public int compare(Content a, Content b) {
			List<Integer> pathA = getIndexPath(a);
			List<Integer> pathB = getIndexPath(b);
			for (int i = 0; i < pathA.size() && i < pathB.size(); i++) {
				int diff = pathA.get(i).compareTo(pathB.get(i));
				if (diff != 0) {
					return diff;
				}
			}
			return Integer.compare(pathA.size(), pathB.size());
		}

		private static List<Integer> getIndexPath(Content content) {
			ArrayList<Integer> path = new ArrayList<Integer>();
			Content current = content;
			while (current.getParent() != null) {
				Parent parent = current.getParent();
				path.add(0, parent.indexOf(current));
				if (!(parent instanceof Content)) {
					break;
				}
				current = (Content) parent;
			}
			return path;
		}
	}

	/**
	 * Orders attributes and contents by the position of their qualified name in the given list;
	 * names not listed go last.
	 */
	public static class AttributeContentComparator implements Comparator<Object> {
		private List<String> order;

		public AttributeContentComparator(List<String> order) {
			this.order = order;
		}

		@Override
		public int compare(Object a, Object b) {
			return Integer.compare(getRank(a), getRank(b));
		}

		private int getRank(Object o) {
			String name = null;
			if (o instanceof Attribute) {
				name = getNameWithNamespace((Attribute) o);
			} else if (o instanceof Content) {
				name = getNameWithNamespace((Content) o);
			}
			int index = order.indexOf(name);
			return index < 0 ? Integer.MAX_VALUE : index;
		}
	}

	private static final Pattern ENCODING_PATTERN = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	// --------------------------------------------------------------- document I/O

	/**
	 * Reads a file in its encoding: forcedEncoding if given, else the one of the XML declaration
	 * or byte order mark, else the default encoding. Returns (encoding, document).
	 */
	public static Pair<String, Document> openFile(File file, String forcedEncoding) throws Exception {
		String encoding = forcedEncoding != null ? forcedEncoding : getDeclaredEncoding(file);
		boolean parserDetects = forcedEncoding == null && encoding != null;
		if (encoding == null) {
			encoding = getDefaultEncoding();
		}
		if (!isEncodingSupported(encoding)) {
			throw new EncodingNotSupportedException(encoding);
		}
		SAXBuilder builder = new SAXBuilder();
		prepareSAXBuilder(builder);
		Document document;
		if (parserDetects) {
			document = builder.build(file);
		} else {
			Reader reader = new InputStreamReader(new FileInputStream(file), encoding);
			try {
				document = builder.build(reader, file.toURI().toString());
			} finally {
				reader.close();
			}
		}
		return new Pair<String, Document>(encoding, document);
	}

	public static Pair<String, Document> readFile(File file) throws Exception {
		return openFile(file, null);
	}

	private static String getDeclaredEncoding(File file) throws IOException {
		byte[] head = new byte[512];
		int length = 0;
		InputStream in = new FileInputStream(file);
		try {
			int read;
			while (length < head.length && (read = in.read(head, length, head.length - length)) > 0) {
				length += read;
			}
		} finally {
			in.close();
		}
		String bomEncoding = null;
		int offset = 0;
		if (length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
			bomEncoding = "UTF-8";
			offset = 3;
		} else if (length >= 2 && ((head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff
				|| (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe)) {
			return "UTF-16";
		} else if (length >= 2 && head[0] == 0 && head[1] == '<') {
			return "UTF-16BE";
		} else if (length >= 2 && head[0] == '<' && head[1] == 0) {
			return "UTF-16LE";
		}
		String start = new String(head, offset, length - offset, StandardCharsets.ISO_8859_1);
		if (start.startsWith("<?xml")) {
			int end = start.indexOf("?>");
			Matcher matcher = ENCODING_PATTERN.matcher(end < 0 ? start : start.substring(0, end));
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return bomEncoding;
	}

	private static boolean isEncodingSupported(String encoding) {
		try {
			return Charset.isSupported(encoding);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String getDefaultEncoding() {
		return Global.appSpecific != null ? Global.appSpecific.getDefaultEncoding() : "UTF-8";
	}

	private static Format getPrettyFormat(String encoding) {
		if (Global.appSpecific != null) {
			return Global.appSpecific.getPrettyFormat(encoding);
		}
		Format format = Format.getPrettyFormat();
		format.setEncoding(encoding);
		return format;
	}

	/**
	 * Writes the document in the given encoding with the application's pretty format.
	 */
	public static void writeToFile(Document document, File file, String encoding) throws IOException {
		XMLOutputter outputter = new XMLOutputter(getPrettyFormat(encoding));
		OutputStream out = new FileOutputStream(file);
		try {
			outputter.output(document, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Non-validating, no loading of external DTDs.
	 */
	public static void prepareSAXBuilder(SAXBuilder builder) {
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	private static Document build(Reader reader) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		prepareSAXBuilder(builder);
		return builder.build(reader);
	}

	/**
	 * Parses the file or throws a RuntimeException.
	 */
	public static Document getDocumentMustExist(File file) {
		try {
			return openFile(file, null).getSecond();
		} catch (Exception e) {
			throw new RuntimeException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the file as UTF-8. A missing file gives a new document with the root
	 * rootNameIfMissing; with null it must exist.
	 */
	public static Document getDocumentUTF8(File file, String rootNameIfMissing) {
		if (!file.exists() && rootNameIfMissing != null) {
			return createEmptyDocument(rootNameIfMissing);
		}
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
			try {
				return build(reader);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	public static Document createEmptyDocument(String rootName) {
		return new Document(new Element(rootName));
	}

	/**
	 * Parses text: (null, document) on success, (error message, null) otherwise.
	 */
	public static Pair<String, Document> getTextAsDocument(String text) {
		try {
			return new Pair<String, Document>(null, build(new StringReader(text)));
		} catch (Exception e) {
			return new Pair<String, Document>(e.getMessage(), null);
		}
	}

	public static String getDocumentAsText(Document document, String encoding) {
		return new XMLOutputter(getPrettyFormat(encoding)).outputString(document);
	}

	public static String getAsText(Element element, String encoding) {
		return new XMLOutputter(getPrettyFormat(encoding)).outputString(element);
	}

	public static XMLOutputter getXmlOutputter(String lineSeparator, String encoding) {
		Format format = getPrettyFormat(encoding);
		format.setLineSeparator(lineSeparator);
		return new XMLOutputter(format);
	}

	/**
	 * String value of the first node (or the result) of an XPath relative to element, using its
	 * prefixed namespaces; null if nothing matches.
	 */
	public static String getXPathValue(Element element, String xpath) {
		ArrayList<Namespace> namespaces = new ArrayList<Namespace>();
		for (Namespace ns : element.getNamespacesInScope()) {
			if (ns.getPrefix().length() > 0 && !"xml".equals(ns.getPrefix())) {
				namespaces.add(ns);
			}
		}
		XPathExpression<Object> expression = XPathFactory.instance().compile(xpath, Filters.fpassthrough(), null,
				namespaces);
		Object result = expression.evaluateFirst(element);
		if (result == null) {
			return null;
		}
		if (result instanceof Attribute) {
			return ((Attribute) result).getValue();
		}
		if (result instanceof Content) {
			return ((Content) result).getValue();
		}
		if (result instanceof Double && ((Double) result) == Math.rint((Double) result)
				&& !((Double) result).isInfinite()) {
			return String.valueOf(((Double) result).longValue());
		}
		return String.valueOf(result);
	}

	// --------------------------------------------------------------- names and values

	/**
	 * Qualified name of an element, target of a PI, type string (e.g. "#TEXT") of other nodes.
	 */
	public static String getNameWithNamespace(Content content) {
		if (content instanceof Element) {
			return ((Element) content).getQualifiedName();
		}
		if (content instanceof ProcessingInstruction) {
			return ((ProcessingInstruction) content).getTarget();
		}
		NODE_TYPE type = TypeUtils.getNodeType(content);
		if (type != null && Global.appSpecific != null) {
			return Global.appSpecific.getNodeTypeString(type);
		}
		return "#" + content.getCType();
	}

	public static String getNameWithNamespace(Attribute attribute) {
		return attribute.getQualifiedName();
	}

	public static String getNameWithNamespace(Attribute attribute, Content content) {
		return attribute != null ? getNameWithNamespace(attribute) : getNameWithNamespace(content);
	}

	public static String getNameWithoutNamespace(Content content) {
		if (content instanceof Element) {
			return ((Element) content).getName();
		}
		return getNameWithNamespace(content);
	}

	public static Pair<String, String> getNameWithNamespaceAndValue(Attribute attribute) {
		return new Pair<String, String>(getNameWithNamespace(attribute), attribute.getValue());
	}

	public static Pair<String, String> getNameWithNamespaceAndValue(Content content) {
		return new Pair<String, String>(getNameWithNamespace(content), getValueOrFirstChild(content));
	}

	/**
	 * The text of an element without child elements ("" if it has some), the text of
	 * text/CDATA/comment nodes, the data of a PI. Never null.
	 */
	public static String getValueOrFirstChild(Content content) {
		if (content instanceof Element) {
			Element element = (Element) content;
			if (element.getChildren().size() > 0) {
				return "";
			}
			return element.getText();
		}
		if (content instanceof Text) {
			return ((Text) content).getText();
		}
		if (content instanceof Comment) {
			return ((Comment) content).getText();
		}
		if (content instanceof ProcessingInstruction) {
			return ((ProcessingInstruction) content).getData();
		}
		return content.getValue();
	}

	public static String getValue(Attribute attribute) {
		return attribute.getValue();
	}

	public static String getValue(Attribute attribute, Content content) {
		return attribute != null ? getValue(attribute) : getValueOrFirstChild(content);
	}

	public static String getAttributeValue(Element element, String qualifiedName) {
		Attribute attribute = getAttribute(element, qualifiedName);
		return attribute == null ? null : attribute.getValue();
	}

	/**
	 * The attribute with this qualified name; null if missing or the prefix is not declared.
	 */
	public static Attribute getAttribute(Element element, String qualifiedName) {
		Namespace namespace = getAttributeNamespace(element, getPrefix(qualifiedName));
		if (namespace == null) {
			return null;
		}
		return element.getAttribute(getLocalName(qualifiedName), namespace);
	}

	public static List<Attribute> getAttributes(Element element) {
		return element.getAttributes();
	}

	public static boolean hasAttribute(Element element, String qualifiedName) {
		return getAttribute(element, qualifiedName) != null;
	}

	public static boolean hasAttributeWithValue(Element element, String qualifiedName, String value) {
		String found = getAttributeValue(element, qualifiedName);
		return found != null && found.equals(value);
	}

	/**
	 * Sets the value of the attribute (created if missing). An undeclared prefix throws.
	 */
	public static Attribute setAttribute(Element element, String qualifiedName, String value)
			throws MissingNamespaceException {
		String prefix = getPrefix(qualifiedName);
		Namespace namespace = getAttributeNamespace(element, prefix);
		if (namespace == null) {
			throw new MissingNamespaceException(prefix);
		}
		String localName = getLocalName(qualifiedName);
		Attribute attribute = element.getAttribute(localName, namespace);
		if (attribute != null) {
			attribute.setValue(value);
			return attribute;
		}
		attribute = new Attribute(localName, value, namespace);
		element.setAttribute(attribute);
		return attribute;
	}

	/** NO_NAMESPACE for an empty prefix, else the declared namespace or null */
	private static Namespace getAttributeNamespace(Element element, String prefix) {
		if (prefix.length() == 0) {
			return Namespace.NO_NAMESPACE;
		}
		return element.getNamespace(prefix);
	}

	private static String getPrefix(String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		return colon < 0 ? "" : qualifiedName.substring(0, colon);
	}

	private static String getLocalName(String qualifiedName) {
		return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
	}

	public static boolean isValidNodeName(String name) {
		return name != null && Verifier.checkXMLName(name) == null;
	}

	/**
	 * 1 for "true", 0 for "false", -1 for anything else (case and surrounding blanks ignored).
	 */
	public static int getBooleanIntFromString(String text) {
		if (text == null) {
			return -1;
		}
		if ("true".equalsIgnoreCase(text.trim())) {
			return 1;
		}
		if ("false".equalsIgnoreCase(text.trim())) {
			return 0;
		}
		return -1;
	}

	/**
	 * The trimmed, non-blank lines of text.
	 */
	public static List<String> getLines(String text) {
		ArrayList<String> lines = new ArrayList<String>();
		if (text == null) {
			return lines;
		}
		for (String line : text.split("\r\n|\r|\n")) {
			if (line.trim().length() > 0) {
				lines.add(line.trim());
			}
		}
		return lines;
	}

	// --------------------------------------------------------------- types

	public static boolean isElement(Content content) {
		return content instanceof Element;
	}

	/** true for plain text, false for CDATA */
	public static boolean isText(Content content) {
		return TypeUtils.getNodeType(content) == NODE_TYPE.TEXT;
	}

	public static boolean isComment(Content content) {
		return content instanceof Comment;
	}

	public static boolean isCDATA(Content content) {
		return content instanceof CDATA;
	}

	public static boolean isAttribute(Object object) {
		return object instanceof Attribute;
	}

	public static boolean isContent(Object object) {
		return object instanceof Content;
	}

	/** elements and processing instructions have names */
	public static boolean hasName(Content content) {
		return content instanceof Element || content instanceof ProcessingInstruction;
	}

	/** true if all content is text or CDATA (or there is none) */
	public static boolean hasTextOnly(Element element) {
		for (Content content : element.getContent()) {
			if (!(content instanceof Text)) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasNamespaces(Element element) {
		return getNamespaceDeclarations(element).size() > 0;
	}

	// --------------------------------------------------------------- navigation and paths

	/** first child element with this qualified name, or null */
	public static Element getChild(Element parent, String qualifiedName) {
		for (Element child : parent.getChildren()) {
			if (child.getQualifiedName().equals(qualifiedName)) {
				return child;
			}
		}
		return null;
	}

	/** first child element with this local name in any namespace, or null */
	public static Element getChildIgnoreNamespace(Element parent, String localName) {
		for (Element child : parent.getChildren()) {
			if (child.getName().equals(localName)) {
				return child;
			}
		}
		return null;
	}

	public static List<Element> getChildren(Element element) {
		return element.getChildren();
	}

	/**
	 * The child elements with this qualified name; their order gives the PathSteps index.
	 */
	public static List<Element> getChildrenUseNamespace(Element parent, String qualifiedName) {
		ArrayList<Element> result = new ArrayList<Element>();
		for (Element child : parent.getChildren()) {
			if (child.getQualifiedName().equals(qualifiedName)) {
				result.add(child);
			}
		}
		return result;
	}

	/** follows the first child of each name; null if a step is missing */
	public static Element getChildOfPath(Element start, String[] path) {
		Element current = start;
		for (int i = 0; i < path.length && current != null; i++) {
			current = getChild(current, path[i]);
		}
		return current;
	}

	/**
	 * All elements named by the last step under the first match of the earlier steps; null if
	 * start is null or a step is missing.
	 */
	public static List<Element> getChildrenOfPath(Element start, String[] path) {
		if (start == null || path.length == 0) {
			return null;
		}
		String[] parentPath = new String[path.length - 1];
		System.arraycopy(path, 0, parentPath, 0, parentPath.length);
		Element parent = getChildOfPath(start, parentPath);
		if (parent == null) {
			return null;
		}
		return getChildrenUseNamespace(parent, path[path.length - 1]);
	}

	/** trimmed text of the first child of that name; null if there is none */
	public static String getChildValue(Element parent, String childName) {
		Element child = getChild(parent, childName);
		return child == null ? null : child.getTextTrim();
	}

	public static boolean getBooleanChildValue(Element parent, String childName, boolean defaultValue) {
		int value = getBooleanIntFromString(getChildValue(parent, childName));
		return value == -1 ? defaultValue : value == 1;
	}

	public static boolean hasChildWithValue(Element parent, String childName, String value) {
		for (Element child : getChildrenUseNamespace(parent, childName)) {
			if (child.getTextTrim().equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static Element getChildWithAttrValue(Element parent, String childName, String attributeName, String value) {
		if (parent == null) {
			return null;
		}
		for (Element child : getChildrenUseNamespace(parent, childName)) {
			if (hasAttributeWithValue(child, attributeName, value)) {
				return child;
			}
		}
		return null;
	}

	/** as getChildWithAttrValue, appending a new child with that attribute if none exists */
	public static Element getChildWithAttrValueDoCreate(Element parent, String childName, String attributeName,
			String value) {
		Element child = getChildWithAttrValue(parent, childName, attributeName, value);
		if (child == null) {
			child = createElementNoNamespace(parent, childName);
			child.setAttribute(attributeName, value);
		}
		return child;
	}

	public static Element getChildWithChildValue(Element parent, String childName, String grandChildName, String value) {
		if (parent == null) {
			return null;
		}
		for (Element child : getChildrenUseNamespace(parent, childName)) {
			if (value.equals(getChildValue(child, grandChildName))) {
				return child;
			}
		}
		return null;
	}

	/** the first child of that name, appended (without namespace) if missing */
	public static Element getElementOrCreate(Element parent, String name) {
		Element child = getChild(parent, name);
		if (child == null) {
			child = createElementNoNamespace(parent, name);
		}
		return child;
	}

	public static Element getElementOrCreatePath(Element start, String[] path) {
		Element current = start;
		for (String name : path) {
			current = getElementOrCreate(current, name);
		}
		return current;
	}

	/** the next sibling that is not whitespace-only text; null at the end */
	public static Content getNextSibling(Content content) {
		return getSibling(content, 1);
	}

	/** the previous sibling that is not whitespace-only text; null at the start */
	public static Content getPreviousSibling(Content content) {
		return getSibling(content, -1);
	}

	private static Content getSibling(Content content, int step) {
		Element parent = content.getParentElement();
		if (parent == null) {
			return null;
		}
		List<Content> siblings = parent.getContent();
		for (int i = parent.indexOf(content) + step; i >= 0 && i < siblings.size(); i += step) {
			if (ContentUtils.isRealContent(siblings.get(i))) {
				return siblings.get(i);
			}
		}
		return null;
	}

	/**
	 * Path from the root (or from stopAt, if given) to the content. Each step holds the name (see
	 * getNameWithNamespace) and the index among preceding siblings of the same kind and name. A
	 * detached node gives just its own step.
	 */
	public static PathSteps getPathSteps(Content content, Element stopAt) {
		ArrayList<Content> chain = new ArrayList<Content>();
		Content current = content;
		while (current != null) {
			chain.add(0, current);
			if (current == stopAt) {
				break;
			}
			current = current.getParentElement();
		}
		PathSteps steps = new PathSteps();
		for (Content node : chain) {
			String name = getNameWithNamespace(node);
			int index = 0;
			Element parent = node.getParentElement();
			if (parent != null) {
				for (Content sibling : parent.getContent()) {
					if (sibling == node) {
						break;
					}
					if (sibling.getClass() == node.getClass() && name.equals(getNameWithNamespace(sibling))) {
						index++;
					}
				}
			}
			steps.addStep(name, index);
		}
		return steps;
	}

	/**
	 * The element at steps 1..n below root (step 0 stands for root). With create, missing
	 * elements are appended; else null if one is missing.
	 */
	public static Element getElement(Element root, PathSteps steps, boolean create) {
		Element current = root;
		for (int i = 1; i < steps.size(); i++) {
			String name = steps.get(i).getFirst();
			int index = steps.get(i).getSecond();
			List<Element> children = getChildrenUseNamespace(current, name);
			if (index >= children.size() && create) {
				try {
					for (int k = children.size(); k <= index; k++) {
						current.addContent(createElement(current, name, null));
					}
				} catch (MissingNamespaceException e) {
					return null;
				}
				children = getChildrenUseNamespace(current, name);
			}
			if (index >= children.size()) {
				return null;
			}
			current = children.get(index);
		}
		return current;
	}

	/** range of the element in the serialized text, see XmlStringMapping */
	public static Pair<Integer, Integer> getStringRangeElement(PathSteps steps, String text) {
		return new XmlStringMapping(text).getRangeElement(steps);
	}

	/**
	 * Range of the element's name (true) or value (false). For a text, comment or CDATA node the
	 * value range of its parent element is given.
	 */
	public static Pair<Integer, Integer> getStringRangeElement(PathSteps steps, String text, boolean nameTrueValueFalse) {
		if (steps.size() > 1 && steps.get(steps.size() - 1).getFirst().startsWith("#")) {
			PathSteps parentSteps = new PathSteps();
			for (int i = 0; i < steps.size() - 1; i++) {
				parentSteps.addStep(steps.get(i).getFirst(), steps.get(i).getSecond());
			}
			return new XmlStringMapping(text).getRangeElement(parentSteps, false);
		}
		return new XmlStringMapping(text).getRangeElement(steps, nameTrueValueFalse);
	}

	public static Pair<Integer, Integer> getStringRangeAttribute(PathSteps elementSteps, String text,
			Attribute attribute, boolean nameTrueValueFalse) {
		return new XmlStringMapping(text).getRangeAttribute(elementSteps, getNameWithNamespace(attribute),
				nameTrueValueFalse);
	}

	// --------------------------------------------------------------- creation

	/**
	 * A new element, not attached. The prefix is resolved in the parent's scope; without prefix
	 * it takes the parent's default namespace. The text is set if value is not null.
	 */
	public static Element createElement(Element parent, String qualifiedName, String value)
			throws MissingNamespaceException {
		String prefix = getPrefix(qualifiedName);
		Namespace namespace = parent == null ? null : getNamespaceInScope(parent, prefix);
		if (namespace == null) {
			if (prefix.length() > 0) {
				throw new MissingNamespaceException(prefix);
			}
			namespace = Namespace.NO_NAMESPACE;
		}
		Element element = new Element(getLocalName(qualifiedName), namespace);
		if (value != null) {
			element.setText(value);
		}
		return element;
	}

	/** a new, not attached element holding one child with text */
	public static Element createComplexElement(Element parent, String name, String childName, String childValue)
			throws MissingNamespaceException {
		Element element = createElement(parent, name, null);
		element.addContent(createElement(parent, childName, childValue));
		return element;
	}

	/** appends a new child without namespace */
	public static Element createElementNoNamespace(Element parent, String name) {
		return createSubelementNoNamespace(parent, name, null);
	}

	/** appends a new child without namespace, with text if value is not null */
	public static Element createSubelementNoNamespace(Element parent, String name, String value) {
		Element element = new Element(name);
		if (value != null) {
			element.setText(value);
		}
		parent.addContent(element);
		return element;
	}

	public static Element addElementNoNamespace(Element parent, String name, String value) {
		return createSubelementNoNamespace(parent, name, value);
	}

	/** a new, not attached node of that type; name is the target of a PI */
	public static Content createEmptyNodeNoNamespace(NODE_TYPE type, String name, String value) {
		String text = value == null ? "" : value;
		switch (type) {
			case ELEMENT:
				return new Element(name).setText(text);
			case TEXT:
				return new Text(text);
			case CDATA:
				return new CDATA(text);
			case COMMENT:
				return new Comment(text);
			case PI:
				return new ProcessingInstruction(name, text);
			default:
				return null;
		}
	}

	public static void setOrCreateElement(Element parent, String name, String value) {
		getElementOrCreate(parent, name).setText(value);
	}

	public static void addContent(Element parent, Content content) {
		parent.addContent(content);
	}

	public static void detachAllChildren(Element parent, String childName) {
		if (parent == null) {
			return;
		}
		for (Element child : getChildrenUseNamespace(parent, childName)) {
			child.detach();
		}
	}

	// --------------------------------------------------------------- namespaces

	/**
	 * The namespaces declared on this element: its own namespace (first) unless the parent's
	 * scope already has it, then the additional declarations.
	 */
	public static ArrayList<Namespace> getNamespaceDeclarations(Element element) {
		ArrayList<Namespace> result = new ArrayList<Namespace>();
		Namespace own = element.getNamespace();
		Element parent = element.getParentElement();
		Namespace inherited = parent == null ? null : parent.getNamespace(own.getPrefix());
		boolean declared;
		if (own == Namespace.NO_NAMESPACE) {
			declared = inherited != null && inherited.getURI().length() > 0; // xmlns=""
		} else {
			declared = inherited == null || !inherited.getURI().equals(own.getURI());
		}
		if (declared) {
			result.add(own);
		}
		result.addAll(element.getAdditionalNamespaces());
		return result;
	}

	/** the element's own namespace (if any) and its additional declarations */
	public static ArrayList<Namespace> getAllNamespaces(Element element) {
		ArrayList<Namespace> result = new ArrayList<Namespace>();
		if (element.getNamespace() != Namespace.NO_NAMESPACE) {
			result.add(element.getNamespace());
		}
		result.addAll(element.getAdditionalNamespaces());
		return result;
	}

	/**
	 * The namespace the element's scope gives for prefix ("" for the default), or null. Read from
	 * the scope, since getNamespace("") gives an unprefixed attribute's empty namespace.
	 */
	public static Namespace getNamespaceInScope(Element element, String prefix) {
		Namespace namespace = null;
		for (Namespace inScope : element.getNamespacesInScope()) {
			if (inScope.getPrefix().equals(prefix)) namespace = inScope;
		}
		return namespace;
	}

	public static boolean isDefaultNamespace(Namespace namespace) {
		return namespace.getPrefix().length() == 0;
	}

	/**
	 * Declares prefix/uri on the element. A default namespace (empty or null prefix) on an
	 * unprefixed element becomes the element's namespace.
	 */
	public static Namespace addNamespace(Element element, String prefix, String uri) {
		Namespace namespace = Namespace.getNamespace(prefix == null ? "" : prefix, uri);
		if (isDefaultNamespace(namespace) && element.getNamespacePrefix().length() == 0) {
			element.setNamespace(namespace);
		} else {
			element.addNamespaceDeclaration(namespace);
		}
		return namespace;
	}

	public static void addNamespaceDeclaration(Element element, Namespace namespace) {
		element.addNamespaceDeclaration(namespace);
	}

	public static void removeNamespaceDeclaration(Element element, Namespace namespace) {
		element.removeNamespaceDeclaration(namespace);
	}

	public static Namespace getAdditionalNamespaceDeclaration(Element element, String prefix) {
		for (Namespace namespace : element.getAdditionalNamespaces()) {
			if (namespace.getPrefix().equals(prefix)) {
				return namespace;
			}
		}
		return null;
	}

	/** declares prefix/uri on the element unless the prefix is already in scope */
	public static void ensureNamespaceExists(Element element, String prefix, String uri) {
		if (element.getNamespace(prefix) == null) {
			addNamespace(element, prefix, uri);
		}
	}

	/**
	 * Makes newDefault the element's default namespace. Unprefixed descendants that used oldUri
	 * move along; a descendant declaring another default stops it.
	 */
	public static void setNewDefaultNamespace(Element element, Namespace newDefault, String oldUri) {
		if (element.getNamespacePrefix().length() == 0) {
			element.setNamespace(newDefault);
		} else {
			Namespace declared = getAdditionalNamespaceDeclaration(element, "");
			if (declared != null) {
				element.removeNamespaceDeclaration(declared);
			}
			if (newDefault != Namespace.NO_NAMESPACE) {
				element.addNamespaceDeclaration(newDefault);
			}
		}
		moveDefaultNamespace(element, newDefault, oldUri);
	}

	private static void moveDefaultNamespace(Element element, Namespace newDefault, String oldUri) {
		for (Element child : element.getChildren()) {
			if (child.getNamespacePrefix().length() == 0) {
				if (!child.getNamespaceURI().equals(oldUri)) {
					continue; // declares its own default
				}
				child.setNamespace(newDefault);
			} else if (getAdditionalNamespaceDeclaration(child, "") != null) {
				continue;
			}
			moveDefaultNamespace(child, newDefault, oldUri);
		}
	}

	/** puts the element into the namespace its scope gives for prefix */
	public static void setContentNamespace(Element element, String prefix) {
		Namespace namespace = element.getNamespace(prefix);
		element.setNamespace(namespace == null ? Namespace.NO_NAMESPACE : namespace);
	}

	private static final IdentityHashMap<Attribute, Namespace> attributesAside = new IdentityHashMap<Attribute, Namespace>();

	/**
	 * Before a prefix of the element is redeclared: takes its prefixed attributes out of their
	 * namespace, so the new declaration cannot collide with them. renameAttributes2 puts them back.
	 */
	public static void renameAttributes1(Element element) {
		for (Attribute attribute : element.getAttributes()) {
			Namespace namespace = attribute.getNamespace();
			if (namespace.getPrefix().length() > 0 && namespace != Namespace.XML_NAMESPACE) {
				attributesAside.put(attribute, namespace);
				attribute.setNamespace(Namespace.NO_NAMESPACE);
			}
		}
	}

	/**
	 * After the redeclaration: each attribute taken aside gets the namespace now in scope for its
	 * prefix, or its old one if the prefix is gone.
	 */
	public static void renameAttributes2(Element element) {
		for (Attribute attribute : element.getAttributes()) {
			Namespace old = attributesAside.remove(attribute);
			if (old != null) {
				Namespace current = element.getNamespace(old.getPrefix());
				attribute.setNamespace(current != null ? current : old);
			}
		}
	}
}
