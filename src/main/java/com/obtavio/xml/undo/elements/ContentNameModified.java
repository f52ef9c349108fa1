package com.obtavio.xml.undo.elements;

import com.obtavio.consumer.Global;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.raw.content.ContentUtils;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Verifier;

/**
 * Undo record for renaming an element (name and namespace) or a processing instruction (target).
 * The namespaces are kept as objects, so undo and redo do not depend on the declarations in scope.
 */
public class ContentNameModified extends ContentAction {

	private String oldName = null;
	private Namespace oldNamespace = null;
	private String newName = null;
	private Namespace newNamespace = null;

	public ContentNameModified (final Content content) {
		super (content);
		this.oldName = ContentUtils.getNameWithNamespace (content);
		this.contentName = this.oldName;
		if (content instanceof Element) {
			this.oldNamespace = ((Element) content).getNamespace ();
		}
	}

	/**
	 * Returns false when the name is not valid for the node, or its prefix is not declared in the
	 * element's scope. An element without a prefix goes to the default namespace in scope.
	 */
	public boolean setNewName (final String name) {
		this.newName = name;
		if (this.content instanceof ProcessingInstruction) {
			return Verifier.checkProcessingInstructionTarget (name) == null;
		}
		if (! (this.content instanceof Element)) {
			return false;
		}
		final int colon = name.indexOf (':');
		final String prefix = (colon < 0) ? "" : name.substring (0, colon);
		if (Verifier.checkElementName (name.substring (colon + 1)) != null) {
			return false;
		}
		this.newNamespace = XmlUtilsCommon.getNamespaceInScope ((Element) this.content, prefix);
		if (this.newNamespace == null && prefix.length () == 0) {
			this.newNamespace = Namespace.NO_NAMESPACE;
		}
		return this.newNamespace != null;
	}

	private void rename (final String name, final Namespace namespace) {
		if (this.content instanceof ProcessingInstruction) {
			((ProcessingInstruction) this.content).setTarget (name);
			return;
		}
		final Element element = (Element) this.content;
		element.setNamespace (namespace);
		element.setName (name.substring (name.indexOf (':') + 1));
	}

	@Override
	public String toString () {
		return this.getClass () + ": oldName=" + this.oldName + ", newName=" + this.newName + super.toString ();
	}

	@Override
	public boolean undo () {
		this.rename (this.oldName, this.oldNamespace);
		return true;
	}

	@Override
	public boolean redo () {
		this.rename (this.newName, this.newNamespace);
		return true;
	}

	@Override
	public String getNewValueLabel () {
		return this.newName;
	}

	@Override
	public String getOldValueLabel () {
		return this.oldName;
	}

	@Override
	public boolean add (final ActionPerformed other) {
		// Renames of the same node typed one character at a time become one record.
		if (! (other instanceof ContentNameModified) || ((ContentNameModified) other).content != this.content) {
			return false;
		}
		final ContentNameModified otherName = (ContentNameModified) other;
		if (this.updateValueIfNew (otherName.newName, otherName.getPosition ())) {
			return false;
		}
		this.newNamespace = otherName.newNamespace;
		return true;
	}

	@Override
	public void setNewText (final String newText) {
		this.newName = newText;
	}

	@Override
	public String getValue2 () {
		return this.newName;
	}

	@Override
	public String getValue1 () {
		return this.oldName;
	}

	@Override
	public String getTypeString () {
		return Global.appSpecific.getLangString ("ELEMENT_RENAMED");
	}
}
