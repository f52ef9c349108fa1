/*
 * Turns a throwable into text: its full stack trace, or its simple class name with the message.
 */
package com.obtavio.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

	public static String getStacktraceString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The trace is written into the StringWriter, and the flush makes sure all of it is there
		// before it is read.
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * "ClassName: message" (the message is left out when there is none).
	 */
	public static String getExceptionShortText(Throwable e) {
		String message = e.getMessage();
		if (message == null) {
			return e.getClass().getSimpleName();
		}
		return e.getClass().getSimpleName() + ": " + message;
	}
}
