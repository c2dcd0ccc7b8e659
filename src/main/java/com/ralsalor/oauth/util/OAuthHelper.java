package com.ralsalor.oauth.util;

/**
 * Reads the TAI's settings.
 */
public class OAuthHelper {

	/**
	 * The Java system property of that name, or null.
	 */
	public static String getSystemConfig(String name) {
		return System.getProperty(name);
	}
}
