/*
 * Scans serialized XML once, in the constructor, with a tag scanner that does no validation. It
 * records the character offsets of each element, its name, its content and its attributes under a
 * PathSteps key. The keys come from a stack of open elements plus one name counter per level.
 * Comments, CDATA, processing instructions and declarations are skipped whole, so tags inside them
 * are never counted. A lookup is a single map get: PathSteps equality compares the indexed path
 * string, so any PathSteps with the same names and indices finds the node.
 */
package com.obtavio.xml;

import com.obtavio.misc.Pair;
import com.obtavio.misc.PathSteps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Text offsets of the elements and attributes in serialized XML, found by their PathSteps
 * (qualified name and index among same-named siblings, step 0 = root). Ranges are [start, end).
 */
public class XmlStringMapping {

	/**
	 * Offsets into the text of one attribute; its name is taken exactly as written, prefix
	 * included.
	 */
	private static class Attr {
		String name;
		int nameStart, nameEnd, valueStart, valueEnd;
	}

	/**
	 * For an empty element, valueStart and valueEnd both sit at the '/' of "/>".
	 */
	private static class Node {
		int start, nameStart, nameEnd, valueStart, valueEnd, end;
		ArrayList<Attr> attributes = new ArrayList<Attr>();
	}

	private final String text;
	private final HashMap<PathSteps, Node> nodes = new HashMap<PathSteps, Node>();

	public XmlStringMapping(String xmlText) {
		this.text = xmlText;
		parse();
	}

	/**
	 * From the '<' of the start tag to just after the end tag (or "/>"); null if not found.
	 */
	public Pair<Integer, Integer> getRangeElement(PathSteps steps) {
		Node node = nodes.get(steps);
		return node == null ? null : new Pair<Integer, Integer>(node.start, node.end);
	}

	/**
	 * The name in the start tag (true) or everything between start and end tag (false).
	 */
	public Pair<Integer, Integer> getRangeElement(PathSteps steps, boolean nameTrueValueFalse) {
		Node node = nodes.get(steps);
		if (node == null) {
			return null;
		}
		if (nameTrueValueFalse) {
			return new Pair<Integer, Integer>(node.nameStart, node.nameEnd);
		}
		return new Pair<Integer, Integer>(node.valueStart, node.valueEnd);
	}

	/**
	 * The attribute's name or its value (without quotes) in the element's start tag.
	 */
	public Pair<Integer, Integer> getRangeAttribute(PathSteps steps, String qualifiedName, boolean nameTrueValueFalse) {
		Node node = nodes.get(steps);
		if (node == null) {
			return null;
		}
		for (Attr attr : node.attributes) {
			if (attr.name.equals(qualifiedName)) {
				if (nameTrueValueFalse) {
					return new Pair<Integer, Integer>(attr.nameStart, attr.nameEnd);
				}
				return new Pair<Integer, Integer>(attr.valueStart, attr.valueEnd);
			}
		}
		return null;
	}

	private void parse() {
		ArrayList<PathSteps> openSteps = new ArrayList<PathSteps>();
		ArrayList<Node> openNodes = new ArrayList<Node>();
		// One name-to-last-index map per open level; the bottom map counts top-level elements, so
		// the root gets index 0.
		ArrayList<HashMap<String, Integer>> counters = new ArrayList<HashMap<String, Integer>>();
		counters.add(new HashMap<String, Integer>());
		int n = text.length();
		int i = 0;
		while (i < n) {
			int lt = text.indexOf('<', i);
			if (lt < 0) {
				break;
			}
			int next;
			// Comment and CDATA are tested before the general "<!" case, because both also start
			// with "<!".
			if (text.startsWith("<!--", lt)) {
				next = skipPast(lt + 4, "-->");
			} else if (text.startsWith("<![CDATA[", lt)) {
				next = skipPast(lt + 9, "]]>");
			} else if (text.startsWith("<?", lt)) {
				next = skipPast(lt + 2, "?>");
			} else if (text.startsWith("<!", lt)) {
				next = skipDeclaration(lt + 2);
			} else if (text.startsWith("</", lt)) {
				next = skipPast(lt + 2, ">");
				if (!openNodes.isEmpty()) {
					Node node = openNodes.remove(openNodes.size() - 1);
					openSteps.remove(openSteps.size() - 1);
					counters.remove(counters.size() - 1);
					node.valueEnd = lt;
					node.end = next;
				}
			} else {
				Node node = new Node();
				node.start = lt;
				node.nameStart = lt + 1;
				int j = node.nameStart;
				while (j < n && !isNameEnd(text.charAt(j))) {
					j++;
				}
				node.nameEnd = j;
				String name = text.substring(node.nameStart, node.nameEnd);
				boolean empty = false;
				while (j < n) {
					char c = text.charAt(j);
					if (c == '>') {
						j++;
						break;
					}
					// "/>" marks an empty element with an empty content range.
					if (c == '/' && j + 1 < n && text.charAt(j + 1) == '>') {
						empty = true;
						node.valueStart = j;
						node.valueEnd = j;
						j += 2;
						break;
					}
					if (Character.isWhitespace(c)) {
						j++;
						continue;
					}
					// Any other character starts an attribute.
					j = parseAttribute(j, node);
				}
				next = j;
				PathSteps steps = new PathSteps();
				if (!openSteps.isEmpty()) {
					PathSteps parent = openSteps.get(openSteps.size() - 1);
					for (int k = 0; k < parent.size(); k++) {
						steps.addStep(parent.get(k).getFirst(), parent.get(k).getSecond());
					}
				}
				// Same-named siblings are numbered 0, 1, 2, so a third item under the root gives
				// "root[0]/item[2]".
				HashMap<String, Integer> counter = counters.get(counters.size() - 1);
				Integer index = counter.get(name);
				index = index == null ? 0 : index + 1;
				counter.put(name, index);
				steps.addStep(name, index);
				nodes.put(steps, node);
				// Empty elements are never pushed, so their siblings keep counting in the parent's
				// map.
				if (empty) {
					node.end = next;
				} else {
					node.valueStart = next;
					openNodes.add(node);
					openSteps.add(steps);
					counters.add(new HashMap<String, Integer>());
				}
			}
			i = next;
		}
	}

	/** reads name="value" from pos; returns the index after it */
	private int parseAttribute(int pos, Node node) {
		// The name runs up to whitespace, '>', '/' or '='. A quoted value's range excludes the
		// quotes and runs to the end of the text if the quote never closes, while an unquoted
		// value gets an empty range.
		int n = text.length();
		Attr attr = new Attr();
		attr.nameStart = pos;
		int j = pos;
		while (j < n && !isNameEnd(text.charAt(j)) && text.charAt(j) != '=') {
			j++;
		}
		attr.nameEnd = j;
		attr.name = text.substring(attr.nameStart, attr.nameEnd);
		while (j < n && (Character.isWhitespace(text.charAt(j)) || text.charAt(j) == '=')) {
			j++;
		}
		if (j < n && (text.charAt(j) == '"' || text.charAt(j) == '\'')) {
			char quote = text.charAt(j);
			attr.valueStart = j + 1;
			int close = text.indexOf(quote, attr.valueStart);
			attr.valueEnd = close < 0 ? n : close;
			j = close < 0 ? n : close + 1;
		} else {
			attr.valueStart = j;
			attr.valueEnd = j;
			// Nothing was consumed here, so stepping one character keeps the tag loop from
			// repeating at the same position.
			if (j == pos) {
				j++; // not an attribute: step over the character
			}
		}
		node.attributes.add(attr);
		return j;
	}

	private static boolean isNameEnd(char c) {
		return Character.isWhitespace(c) || c == '>' || c == '/';
	}

	private int skipPast(int from, String end) {
		// A missing terminator jumps to the end of the text, which ends the scan.
		int found = text.indexOf(end, from);
		return found < 0 ? text.length() : found + end.length();
	}

	/** skips a <!DOCTYPE ...> with an optional internal subset in [ ] */
	private int skipDeclaration(int from) {
		// Depth follows the square brackets of an internal subset, so a '>' inside it does not end
		// the declaration; quoted literals are skipped whole.
		int depth = 0;
		for (int j = from; j < text.length(); j++) {
			char c = text.charAt(j);
			if (c == '"' || c == '\'') {
				int close = text.indexOf(c, j + 1);
				if (close < 0) {
					return text.length();
				}
				j = close;
			} else if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '>' && depth <= 0) {
				return j + 1;
			}
		}
		return text.length();
	}
}
