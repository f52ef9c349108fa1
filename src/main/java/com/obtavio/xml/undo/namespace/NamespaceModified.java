/*
 * An undoable action that changes the prefix and/or URI of a namespace declared on a JDOM element.
 * The constructor copies the old prefix and URI from the given namespace. redo and undo both go
 * through setNewNamespace. redo moves from the original namespace to newPrefix/newUri, and undo
 * moves from the namespace that redo produced back to oldPrefix/oldUri. setNewNamespace replaces
 * the declaration, runs attribute passes around the new declaration and, when propagate is set,
 * moves elements that use the old prefix. undo needs a prior redo, since it reads newNamespace.
 */
package com.obtavio.xml.undo.namespace;

import com.obtavio.consumer.Global;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.undo.ActionPerformed;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class NamespaceModified extends NamespaceAction
{
	String oldPrefix;
	String newPrefix;

	String oldUri;
	String newUri;

	/**
	 * When true, the element and every descendant whose prefix equals the prefix being replaced
	 * are moved to the new namespace.
	 */
	boolean propagate;

	/**
	 * Set by redo to the namespace that setNewNamespace declared; undo removes that declaration.
	 */
	Namespace newNamespace = null;

	//------------------------------------------------------------------------

	public NamespaceModified(Element element, Namespace namespace, String newPrefix, String newUri,
			boolean propagate)
	{
		super(element, namespace);
		oldPrefix = namespace.getPrefix();
		this.newPrefix = newPrefix;
		oldUri = namespace.getURI();
		this.newUri = newUri;
		this.propagate = propagate;
	}

	//------------------------------------------------------------------------

	public boolean add(ActionPerformed otherAction)
	{
		// Never merges with another action.
		return false;
	}

	//------------------------------------------------------------------------

	@Override
	public String getNewValueLabel()
	{
		// An empty prefix means the default namespace: "" with "urn:y" gives xmlns="urn:y", while
		// "b" with "urn:y" gives b="urn:y".
		if (newPrefix.length() == 0) // default namespace
		{
			return "xmlns=\"" + newUri + "\"";
		}
		else
		{
			return newPrefix + "=\"" + newUri + "\"";
		}
	}

	//------------------------------------------------------------------------

	@Override
	public String getOldValueLabel()
	{
		if (oldPrefix.length() == 0) // default namespace
		{
			return "xmlns=\"" + oldUri + "\"";
		}
		else
		{
			return oldPrefix + "=\"" + oldUri + "\"";
		}
	}

	//------------------------------------------------------------------------

	@Override
	public String getValue1()
	{
		return oldPrefix;
	}

	//------------------------------------------------------------------------

	@Override
	public String getValue2()
	{
		return newPrefix;
	}

	//------------------------------------------------------------------------

	@Override
	public boolean redo()
	{
		newNamespace = setNewNamespace(element, namespace, oldPrefix, newPrefix, newUri, propagate);

		return true;
	}

	//------------------------------------------------------------------------

	private static void renameNamespaceRec(Element element, String oldName, Namespace newNamespace)
	{
		// Walks the element and all its descendants and moves each one whose prefix equals oldName
		// to newNamespace. Elements with any other prefix keep their namespace.
		List<Element> children = element.getChildren();

		String prefix = element.getNamespacePrefix();
		if (oldName.equals(prefix))
			element.setNamespace(newNamespace);

		for (Element child : children)
		{
			prefix = child.getNamespacePrefix();
			if (oldName.equals(prefix))
			{
				child.setNamespace(newNamespace);
			}

			renameNamespaceRec(child, oldName, newNamespace);
		}
	}

	//------------------------------------------------------------------------

	@Override
	public void setNewText(String newText)
	{
		// Only the prefix changes; newUri stays as given to the constructor, and both labels and
		// getValue2 reflect the new prefix.
		newPrefix = newText;
	}

	//------------------------------------------------------------------------

	@Override
	public boolean undo()
	{
		// The prefixes are reversed here, so propagation finds elements that now carry newPrefix
		// and moves them back to the restored namespace.
		setNewNamespace(element, newNamespace, newPrefix, oldPrefix, oldUri, propagate);
		return true;
	}

	//------------------------------------------------------------------------

	private static Namespace setNewNamespace(Element element, Namespace namespace, String oldPrefix,
			String newPrefix, String newUri, boolean propagate)
	{
		// Computed before anything is touched: true when the element's own prefix already equals
		// the target prefix. In that case the element is put into NO_NAMESPACE while the
		// declarations change, and setContentNamespace gives it newPrefix's namespace again at the
		// end.
		boolean prefixUnchanged = element.getNamespacePrefix().equals(newPrefix);

		// ----- temporarily set syntax namespace to have NO namespace
		if (prefixUnchanged)
		{
			element.setNamespace(Namespace.NO_NAMESPACE);
		}

		// ----- remove namespace declaration
		XmlUtilsCommon.removeNamespaceDeclaration(element, namespace);

		// ----- renaming prefixes in attributes
		XmlUtilsCommon.renameAttributes1(element);

		// ----- add new namespace with new prefix/uri
		Namespace newNamespace = XmlUtilsCommon.addNamespace(element, newPrefix, newUri);

		// ----- renaming prefixes in attributes
		XmlUtilsCommon.renameAttributes2(element);

		// ----- if propagating, rename the namespace in the element and all descendants
		if (propagate)
		{
			// This runs after addNamespace so that the target namespace exists. Elements are
			// matched by oldPrefix, not by URI.
			renameNamespaceRec(element, oldPrefix, newNamespace);
		}

		// ----- set syntax namespace to correct one
		if (prefixUnchanged)
		{
			XmlUtilsCommon.setContentNamespace(element, newPrefix);
		}

		// redo stores this result, and undo later removes its declaration.
		return newNamespace;
	}

	//------------------------------------------------------------------------

	public Namespace getNewNamespace()
	{
		return newNamespace;
	}

	//------------------------------------------------------------------------

	@Override
	public String getTypeString()
	{
		return Global.appSpecific.getLangString("NAMESPACE_CHANGED");
	}

	//------------------------------------------------------------------------

}
