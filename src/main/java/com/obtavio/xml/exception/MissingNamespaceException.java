package com.obtavio.xml.exception;

/**
 * A qualified name uses a prefix that is not declared in the element's scope.
 */
public class MissingNamespaceException extends Exception {
	private static final long serialVersionUID = 1L;

	public String prefix;

	public MissingNamespaceException(String prefix) {
		super("Namespace prefix not declared: " + prefix);
		this.prefix = prefix;
	}
}
