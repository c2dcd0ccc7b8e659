package com.ralsalor.oauth.tai;

import com.ibm.json.java.JSONObject;

/**
 * The validated access token's claims, put in the user's Subject.
 */
public class WLCredential {

	private final JSONObject securityContext;

	public WLCredential(JSONObject securityContext) {
		this.securityContext = securityContext;
	}

	public JSONObject getSecurityContext() {
		return securityContext;
	}
}
