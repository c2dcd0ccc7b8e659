package com.ralsalor.oauth.util;

import java.util.List;

public class StringUtils {

	/**
	 * The items joined by the separator.
	 */
	public static String toString(List<String> items, String separator) {
		return String.join(separator, items);
	}
}
