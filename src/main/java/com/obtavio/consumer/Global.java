package com.obtavio.consumer;

/**
 * Bridge from the XML library to the application that uses it.
 */
public class Global {
	public static IAppSpecific appSpecific = null;
}
