package com.ralsalor.oauth.tai;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The TAI that the server loads. Its properties are cacheSize and, for each constraint number n,
 * securityConstraint.n.securedURLs, securityConstraint.n.httpMethods and
 * securityConstraint.n.scope.
 */
public class OAuthTAI extends AbstractOAuthTAI {

	private static final Pattern CONSTRAINT_KEY = Pattern.compile(
			Pattern.quote(CFG_KEY_WLOAUTH_SECURITYCONSTRAINT) + "\\.(\\d+)\\.("
					+ CFG_KEY_WLOAUTH_SECUREDURLS + "|" + CFG_KEY_WLOAUTH_HTTPMETHODS + "|"
					+ CFG_KEY_WLOAUTH_SCOPE + ")");

	/**
	 * Keeps the properties, takes cacheSize when given, and adds the constraints in ascending n.
	 */
	@Override
	protected void preprocessTAIProperties(Properties props) {
		properties.putAll(props);
		String size = props.getProperty(CFG_KEY_WLOAUTH_CACHESIZE);
		if (size != null) {
			cacheSize = Integer.parseInt(size.trim());
		}
		TreeMap<Long, String> numbers = new TreeMap<Long, String>();
		for (String key : props.stringPropertyNames()) {
			Matcher matcher = CONSTRAINT_KEY.matcher(key);
			if (matcher.matches()) {
				numbers.put(Long.valueOf(matcher.group(1)), matcher.group(1));
			}
		}
		for (Map.Entry<Long, String> number : numbers.entrySet()) {
			String prefix = CFG_KEY_WLOAUTH_SECURITYCONSTRAINT + "." + number.getValue() + ".";
			addSecurityConstraint(props.getProperty(prefix + CFG_KEY_WLOAUTH_SECUREDURLS),
					props.getProperty(prefix + CFG_KEY_WLOAUTH_HTTPMETHODS),
					props.getProperty(prefix + CFG_KEY_WLOAUTH_SCOPE));
		}
	}
}
