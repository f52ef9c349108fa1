package com.obtavio.xml.undo.namespace;

import com.obtavio.consumer.Global;
import com.obtavio.xml.misc.XmlUtilsCommon;
import com.obtavio.xml.undo.ActionPerformed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;

/**
 * Undoable removal of a namespace declaration. A prefixed declaration is taken off the element. A
 * default namespace (the element's own, or declared on a prefixed element) gives way to the default
 * namespace of the parent, for the element and the descendants that inherit it.
 */
public class NamespaceRemoved extends NamespaceAction
{
	/** the element's additional declarations before the removal, in their order */
	List<Namespace> declarations = null;

	/** default namespace case: the namespace of every element of the subtree before the removal */
	Map<Element, Namespace> namespaces = null;

	//------------------------------------------------------------------------

	public NamespaceRemoved(Element element, Namespace namespace)
	{
		super(element, namespace);
	}

	//------------------------------------------------------------------------

	public boolean add(ActionPerformed otherAction)
	{
		return false;
	}

	//------------------------------------------------------------------------

	@Override
	public String getNewValueLabel()
	{
		return "-";
	}

	//------------------------------------------------------------------------

	@Override
	public String getOldValueLabel()
	{
		if (namespace.getPrefix().length() == 0) // default namespace
			return "xmlns=\"" + namespace.getURI() + "\"";
		return namespace.getPrefix() + "=\"" + namespace.getURI() + "\"";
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

	/**
	 * Returns false when the namespace is neither declared on the element nor its own default.
	 */
	@Override
	public boolean redo()
	{
		declarations = new ArrayList<Namespace>(element.getAdditionalNamespaces());
		boolean isDefault = namespace.getPrefix().length() == 0;
		if (declarations.contains(namespace) && !isDefault)
		{
			XmlUtilsCommon.removeNamespaceDeclaration(element, namespace);
			return true;
		}
		if (!isDefault || !declarations.contains(namespace) && element.getNamespace() != namespace)
			return false;

		namespaces = new HashMap<Element, Namespace>();
		namespaces.put(element, element.getNamespace());
		for (Element curr : element.getDescendants(Filters.element()))
			namespaces.put(curr, curr.getNamespace());

		Namespace inherited = null;
		if (element.getParentElement() != null)
			inherited = XmlUtilsCommon.getNamespaceInScope(element.getParentElement(), "");
		if (inherited == null)
			inherited = Namespace.NO_NAMESPACE;
		XmlUtilsCommon.setNewDefaultNamespace(element, inherited, namespace.getURI());
		return true;
	}

	//------------------------------------------------------------------------

	@Override
	public boolean undo()
	{
		if (namespaces != null)
		{
			for (Map.Entry<Element, Namespace> entry : namespaces.entrySet())
				entry.getKey().setNamespace(entry.getValue());
		}
		// re-declare all in the old order
		for (Namespace ns : new ArrayList<Namespace>(element.getAdditionalNamespaces()))
			XmlUtilsCommon.removeNamespaceDeclaration(element, ns);
		for (Namespace ns : declarations)
			XmlUtilsCommon.addNamespaceDeclaration(element, ns);
		return true;
	}

	//------------------------------------------------------------------------

	@Override
	public String getTypeString()
	{
		return Global.appSpecific.getLangString("NAMESPACE_REMOVED");
	}

	//------------------------------------------------------------------------

}
