/*
 * An undoable action that declares a prefixed namespace on a JDOM element. The first redo creates
 * the namespace through XmlUtilsCommon.addNamespace and remembers it in newNamespace and in the
 * inherited namespace field. Later redos declare that same object again, and undo removes its
 * declaration. redo must run before undo or getNewValueLabel, because both read newNamespace,
 * which stays null until then.
 */
package com.obtavio.xml.undo.namespace;

import com.obtavio.consumer.Global;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class NamespaceAdded extends NamespaceAction
{
	String prefix;
	String uri;

	/**
	 * Null until the first redo, and redo uses that null to tell a first run from a repeat after
	 * undo.
	 */
	Namespace newNamespace = null;

	//------------------------------------------------------------------------

	public NamespaceAdded(Element element, String prefix, String uri)
	{
		super(element);
		this.prefix = prefix;
		this.uri = uri;
	}

	//------------------------------------------------------------------------

	public boolean add(ActionPerformed otherAction)
	{
		// Never merges with another action, so each added namespace stays its own undo step.
		return false;
	}

	//------------------------------------------------------------------------

	@Override
	public String getNewValueLabel()
	{
		// For example, prefix "a" with URI "urn:x" gives a="urn:x".
		return newNamespace.getPrefix() + "=\"" + newNamespace.getURI() + "\"";
	}

	//------------------------------------------------------------------------

	@Override
	public String getOldValueLabel()
	{
		// Nothing was declared before the addition, so the old value is shown as a dash.
		return "-";
	}

	//------------------------------------------------------------------------

	@Override
	public String getValue1()
	{
		throw new RuntimeException("not supported");
	}

	//------------------------------------------------------------------------

	@Override
	public String getValue2()
	{
		throw new RuntimeException("not supported");
	}

	//------------------------------------------------------------------------

	@Override
	public boolean redo()
	{
		if (newNamespace == null)
		{
			// first run: create and declare the namespace

			newNamespace = XmlUtilsCommon.addNamespace(element, prefix, uri);
			this.namespace = newNamespace;
		}
		else
		{
			// redo after undo: declare the remembered namespace again

			Namespace ns = XmlUtilsCommon.getAdditionalNamespaceDeclaration(
					element, newNamespace.getPrefix());
			if (ns != null)
				// abort because a namespace with this prefix is already declared for the element
				return false;

			// The remembered object is declared again rather than a new one being built, so
			// getNewNamespace returns the same instance across redo/undo cycles.
			XmlUtilsCommon.addNamespaceDeclaration(element, newNamespace);
		}

		return true;
	}

	//------------------------------------------------------------------------

	@Override
	public boolean undo()
	{
		// Only the declaration is removed; newNamespace is kept so that a later redo can declare
		// it again.
		XmlUtilsCommon.removeNamespaceDeclaration(element, newNamespace);
		return true;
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
		return Global.appSpecific.getLangString("NAMESPACE_ADDED");
	}

	//------------------------------------------------------------------------

}
