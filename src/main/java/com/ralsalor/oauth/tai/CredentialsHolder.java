package com.ralsalor.oauth.tai;

import java.util.Map;

/**
 * What a valid token establishes: the user's display name, the WebSphere credential entries and
 * the WLCredential.
 */
public class CredentialsHolder {

	private final String displayName;
	private final Map<String, Object> wsCredential;
	private final WLCredential wlCredential;

	public CredentialsHolder(String displayName, Map<String, Object> wsCredential,
			WLCredential wlCredential) {
		this.displayName = displayName;
		this.wsCredential = wsCredential;
		this.wlCredential = wlCredential;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Map<String, Object> getWsCredential() {
		return wsCredential;
	}

	public WLCredential getWlCredential() {
		return wlCredential;
	}
}
