package com.obtavio.xml.undo;

import com.obtavio.xml.Xml;
import com.obtavio.xml.exception.MissingNamespaceException;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.misc.XmlUtilsCommon.NODE_TYPE;
import com.obtavio.xml.raw.content.AddContentUtils;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.undo.attributes.AttributeAdded;
import com.obtavio.xml.undo.attributes.AttributeDeleted;
import com.obtavio.xml.undo.attributes.AttributeNameModified;
import com.obtavio.xml.undo.attributes.AttributeValueModified;
import com.obtavio.xml.undo.elements.ContentAdded;
import com.obtavio.xml.undo.elements.ContentDeleted;
import com.obtavio.xml.undo.elements.ContentMoved;
import com.obtavio.xml.undo.elements.ContentNameModified;
import com.obtavio.xml.undo.elements.ContentTypeChanged;
import com.obtavio.xml.undo.elements.ContentValueModified;
import com.obtavio.xml.undo.namespace.NamespaceAdded;
import com.obtavio.xml.undo.namespace.NamespaceDefaultAdded;
import com.obtavio.xml.undo.namespace.NamespaceModified;
import com.obtavio.xml.undo.namespace.NamespaceRemoved;

import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;
import org.jdom2.Verifier;

/**
 * Edits the document and records each edit in the history, so it can be undone and redone. An edit
 * is applied first and recorded after, since the records capture parents and indices of attached
 * nodes. A move is the exception: it is recorded first, because the listener's veto looks at the
 * position before the move.
 */
public class UndoManager extends Xml {

	public UndoManager(IUndoListener listener) {
		super(listener);
	}

	// ----- attributes

	/**
	 * Creates the attribute; "p:name" takes the namespace declared for p in the element's scope.
	 */
	public Attribute setAttribute(Element element, String nameAndNamespace, String value) throws MissingNamespaceException {
		Attribute attribute = XmlUtilsCommon.getAttribute(element, nameAndNamespace);
		if (attribute != null) {
			setAttributeValue(attribute, value);
			return attribute;
		}
		attribute = XmlUtilsCommon.setAttribute(element, nameAndNamespace, value);
		addAction(new AttributeAdded(attribute));
		return attribute;
	}

	/**
	 * Returns null when the value is unchanged.
	 */
	public AttributeValueModified setAttributeValue(Attribute attribute, String value) {
		if (value.equals(attribute.getValue())) {
			return null;
		}
		AttributeValueModified action = new AttributeValueModified(attribute);
		attribute.setValue(value);
		action.setNewValue(attribute);
		addAction(action);
		return action;
	}

	/**
	 * Renames in place. False for an invalid name, a prefix not declared in scope or a name another
	 * attribute of the element has; nothing is recorded then.
	 */
	public boolean setAttributeNameAndNamespace(Attribute attribute, String nameAndNamespace) {
		int colon = nameAndNamespace.indexOf(':');
		String name = nameAndNamespace.substring(colon + 1);
		if (Verifier.checkAttributeName(name) != null) {
			return false;
		}
		Element element = attribute.getParent();
		Namespace namespace = Namespace.NO_NAMESPACE;
		if (colon >= 0) {
			namespace = element.getNamespace(nameAndNamespace.substring(0, colon));
		}
		if (namespace == null) {
			return false;
		}
		Attribute existing = element.getAttribute(name, namespace);
		if (existing == attribute) {
			return true;
		}
		if (existing != null) {
			return false;
		}
		AttributeNameModified action = new AttributeNameModified(attribute);
		action.setNewName(nameAndNamespace);
		if (action.redo() == false) {
			return false;
		}
		addAction(action);
		return true;
	}

	public void deleteAttribute(Attribute attribute) {
		AttributeDeleted action = new AttributeDeleted(attribute);
		attribute.detach();
		addAction(action);
	}

	// ----- content

	/**
	 * False for a node without a name, an invalid name or an undeclared prefix.
	 */
	public boolean setContentNameAndNamespace(Content content, String nameAndNamespace) {
		if (nameAndNamespace.equals(ContentUtils.getNameWithNamespace(content))) {
			return true;
		}
		ContentNameModified action = new ContentNameModified(content);
		if (action.setNewName(nameAndNamespace) == false) {
			return false;
		}
		action.redo();
		addAction(action);
		return true;
	}

	/**
	 * Returns null when the value is unchanged. position is the caret position (-1 if unknown); it
	 * decides, with the text, whether typing merges into the previous record.
	 */
	public ContentValueModified setContentValue(Content content, String value, int position) {
		ContentValueModified action = new ContentValueModified(content);
		if (value.equals(action.getValue1())) {
			return null;
		}
		action.setNewText(value);
		action.setPosition(position);
		action.redo();
		addAction(action);
		return action;
	}

	public void addContent(Element parent, Content content) {
		parent.addContent(content);
		addAction(new ContentAdded(content));
	}

	public Element addElement(Element parent, String nameAndNamespace, String value) throws MissingNamespaceException {
		Element element = XmlUtilsCommon.createElement(parent, nameAndNamespace, value);
		addContent(parent, element);
		return element;
	}

	public void insertBefore(Content content, Content before) {
		AddContentUtils.insertBefore(content, before);
		addAction(new ContentAdded(content));
	}

	/**
	 * Deleting content that is already deleted is turned into taking back that deletion by Xml.
	 */
	public void deleteContent(Content content) {
		ContentDeleted action = new ContentDeleted(content);
		if (content.getParentElement() != null) {
			action.redo();
		} else if (getDeleteActionReverse(content) == null) {
			return;
		}
		addAction(action);
	}

	/**
	 * Moves content past ref in one record, which steps over each visible sibling up to ref.
	 */
	public void moveBeforeOrAfter(Content content, final Content ref, boolean down) {
		if (canMoveBeforeOrAfter(content, ref, down) == false) {
			return;
		}
		ContentMoved action = new ContentMoved(content, down) {
			private int steps = 0;
			@Override
			public boolean redo() {
				for (steps = 0; canMoveBeforeOrAfter(getContent(), ref, getDown()); steps++) {
					super.redo();
				}
				return true;
			}
			@Override
			public boolean undo() {
				for (int i = 0; i < steps; i++) {
					super.undo();
				}
				return true;
			}
		};
		addAction(action);
		if (getCurrentAction() != action) {
			return; // vetoed
		}
		action.redo();
	}

	/**
	 * True when ref is a visible sibling of content on the side it moves to.
	 */
	public boolean canMoveBeforeOrAfter(Content content, Content ref, boolean down) {
		if (ref == null || content.getParentElement() == null || ref.getParentElement() != content.getParentElement()) {
			return false;
		}
		if (ContentUtils.isRealContent(ref) == false) {
			return false;
		}
		Element parent = content.getParentElement();
		int distance = parent.indexOf(ref) - parent.indexOf(content);
		return down ? distance > 0 : distance < 0;
	}

	/**
	 * The node is replaced by a new one of the type; newNameText is not used, ContentTypeChanged
	 * picks the name.
	 */
	public void setNodeType(Content content, NODE_TYPE newType, String newNameText) {
		ContentTypeChanged action = new ContentTypeChanged(content, newType);
		if (action.redo()) {
			addAction(action);
		}
	}

	/**
	 * For the chosen kinds of the element's attributes and child nodes: delete them, or empty their
	 * values (child elements only when they hold text only). withChildren repeats this for the
	 * child elements.
	 */
	public void cleanContentSelective(Element element, boolean withChildren, boolean delete, boolean attributes,
			boolean children, boolean text, boolean comment, boolean cdata, boolean pi) {
		if (attributes) {
			for (Attribute attribute : new ArrayList<Attribute>(element.getAttributes())) {
				if (delete) {
					deleteAttribute(attribute);
				} else {
					setAttributeValue(attribute, "");
				}
			}
		}
		for (Content content : new ArrayList<Content>(element.getContent())) {
			boolean chosen = false;
			if (content instanceof Element) {
				chosen = children && (delete || XmlUtilsCommon.hasTextOnly((Element)content));
			} else if (content instanceof CDATA) {
				chosen = cdata;
			} else if (content instanceof Text) {
				chosen = text;
			} else if (content instanceof Comment) {
				chosen = comment;
			} else if (content instanceof ProcessingInstruction) {
				chosen = pi;
			}
			if (chosen && delete) {
				deleteContent(content);
				continue;
			}
			if (chosen) {
				setContentValue(content, "", -1);
			}
			if (withChildren && content instanceof Element) {
				cleanContentSelective((Element)content, true, delete, attributes, children, text, comment, cdata, pi);
			}
		}
	}

	// ----- namespaces

	public Namespace addNamespace(Element element, String prefix, String uri) {
		NamespaceAdded action = new NamespaceAdded(element, prefix, uri);
		action.redo();
		addAction(action);
		return action.getNewNamespace();
	}

	public Namespace addDefaultNamespace(Element element, String uri) {
		NamespaceDefaultAdded action = new NamespaceDefaultAdded(element, uri);
		action.redo();
		addAction(action);
		return action.getNewNamespace();
	}

	public void removeNamespace(Element element, Namespace namespace) {
		NamespaceRemoved action = new NamespaceRemoved(element, namespace);
		if (action.redo()) {
			addAction(action);
		}
	}

	public void updateNamespaceDec(Element element, Namespace namespace, String newPrefix, String newUri, boolean propagate) {
		NamespaceModified action = new NamespaceModified(element, namespace, newPrefix, newUri, propagate);
		action.redo();
		addAction(action);
	}
}
