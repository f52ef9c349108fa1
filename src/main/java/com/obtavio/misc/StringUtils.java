package com.obtavio.misc;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/**
	 * Cuts text to at most max characters, ending with "..." when something was cut.
	 */
	public static String limitText(String text, int max) {
		if (text == null || text.length() <= max) {
			return text;
		}
		if (max <= 3) {
			return text.substring(0, max);
		}
		return text.substring(0, max - 3) + "...";
	}

	/**
	 * The characters of text; an empty list for null.
	 */
	public static List<Character> toCharList(String text) {
		List<Character> list = new ArrayList<Character>();
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				list.add(text.charAt(i));
			}
		}
		return list;
	}
}
