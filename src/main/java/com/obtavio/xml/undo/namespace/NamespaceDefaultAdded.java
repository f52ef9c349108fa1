/*
 * An undoable action that makes a URI the default namespace of a JDOM element. Each redo first
 * records the default namespace in scope, then hands both namespaces to
 * XmlUtilsCommon.setNewDefaultNamespace. undo makes the same call with the roles swapped,
 * restoring the recorded namespace and passing the new URI. The Namespace object is built on the
 * first redo and reused after that, so repeated cycles swap between the same objects. undo and
 * getNewValueLabel need a prior redo.
 */
package com.obtavio.xml.undo.namespace;

import com.obtavio.consumer.Global;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.undo.ActionPerformed;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class NamespaceDefaultAdded extends NamespaceAction
{
	String uri;

	/**
	 * The default namespace in scope just before the latest redo, or NO_NAMESPACE when none was
	 * found; undo restores this one.
	 */
	Namespace oldNamespace = null;
	Namespace newNamespace = null;

	//------------------------------------------------------------------------

	public NamespaceDefaultAdded(Element element, String uri)
	{
		super(element);
		this.uri = uri;
	}

	//------------------------------------------------------------------------

	public boolean add(ActionPerformed otherAction)
	{
		// Never merges with another action, so each change stays a separate undo step.
		return false;
	}

	//------------------------------------------------------------------------

	@Override
	public String getNewValueLabel()
	{
		// For example, URI "urn:x" gives xmlns="urn:x".
		return "xmlns=\"" + newNamespace.getURI() + "\"";
	}

	//------------------------------------------------------------------------

	@Override
	public String getOldValueLabel()
	{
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
			// Namespace.getNamespace with only a URI gives an unprefixed namespace, which is what
			// a default declaration uses.
			newNamespace = Namespace.getNamespace(uri);
			this.namespace = newNamespace;
		}

		// Captured on every redo, not just the first, so undo always returns to the state just
		// before this redo. No default in scope (a prefixed element) means no namespace.
		oldNamespace = XmlUtilsCommon.getNamespaceInScope(element, "");
		if (oldNamespace == null) oldNamespace = Namespace.NO_NAMESPACE;

		XmlUtilsCommon.setNewDefaultNamespace(element, newNamespace, oldNamespace.getURI());

		return true;
	}

	//------------------------------------------------------------------------

	@Override
	public boolean undo()
	{
		// The arguments mirror redo: the namespace to set is the recorded old one, and the URI
		// passed is the one being replaced.
		XmlUtilsCommon.setNewDefaultNamespace(element, oldNamespace, newNamespace.getURI());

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
		return Global.appSpecific.getLangString("DEFAULT_NAMESPACE_ADDED");
	}

	//------------------------------------------------------------------------

}
