package com.ralsalor.oauth.tai.util;

import java.util.List;

/**
 * Matches a request URI against servlet url-patterns.
 */
public class URLMatcher {

	/**
	 * True when any pattern matches the path: exact ("/app/a"), path prefix ("/app/a/*" matches
	 * "/app/a" and everything under "/app/a/") or extension ("*.jsp").
	 */
	public static boolean match(List<String> patterns, String path) {
		for (String pattern : patterns) {
			if (pattern.endsWith("/*")) {
				String prefix = pattern.substring(0, pattern.length() - 2);
				if (path.equals(prefix) || path.startsWith(prefix + "/")) {
					return true;
				}
			} else if (pattern.startsWith("*.")) {
				if (path.endsWith(pattern.substring(1))) {
					return true;
				}
			} else if (pattern.equals(path)) {
				return true;
			}
		}
		return false;
	}
}
