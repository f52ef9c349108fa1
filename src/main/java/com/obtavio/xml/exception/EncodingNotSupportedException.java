package com.obtavio.xml.exception;

/**
 * A file declares a character encoding that this Java runtime does not support.
 */
public class EncodingNotSupportedException extends Exception {
	private static final long serialVersionUID = 1L;

	public String encodingString;

	public EncodingNotSupportedException(String encodingString) {
		super("Encoding not supported: " + encodingString);
		this.encodingString = encodingString;
	}
}
