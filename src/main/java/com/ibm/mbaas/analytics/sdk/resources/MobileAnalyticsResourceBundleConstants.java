/*
 * Holds a resource bundle's base name and the message keys looked up in it; every key constant's
 * value is the same text as its own name.
 */
package com.ibm.mbaas.analytics.sdk.resources;

public class MobileAnalyticsResourceBundleConstants {
	/**
	 * Fully qualified dotted base name, so the bundle files sit in this package.
	 */
	public static final String BUNDLE_NAME = "com.ibm.mbaas.analytics.sdk.resources.MobileAnalyticsResourceBundle";
	
	/**
	 * Each value must match its bundle entry key exactly.
	 */
	public static final String MSAN001E = "MSAN001E";
	public static final String MSAN002E = "MSAN002E";
	public static final String MSAN003E = "MSAN003E";
	public static final String MSAN004I = "MSAN004I";
	public static final String MSAN005I = "MSAN005I";
	public static final String MSAN006E = "MSAN006E";
	public static final String MSAN007E = "MSAN007E";
	public static final String MSAN008E = "MSAN008E";
	public static final String MSAN009E = "MSAN009E";
	public static final String MSAN010E = "MSAN010E";
	public static final String MSAN011E = "MSAN011E";
	public static final String MSAN012E = "MSAN012E";
	public static final String MSAN013E = "MSAN013E";
}
