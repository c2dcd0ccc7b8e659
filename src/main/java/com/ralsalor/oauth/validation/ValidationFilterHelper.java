/*
 * Turns an OAuth error code into an HTTP status and a Bearer challenge header on a servlet
 * response.
 */
package com.ralsalor.oauth.validation;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class ValidationFilterHelper {

	/**
	 * Sets the status that errCode stands for and the WWW-Authenticate header
	 * (Bearer realm="…", error="…", then each detail) on the response, and returns the status.
	 */
	public static int processErrorCode(String errCode, Map<String, String> details,
			String realm, HttpServletResponse response) {
		int status;
		if ("invalid_request".equals(errCode)) {
			status = HttpServletResponse.SC_BAD_REQUEST;
		} else if ("invalid_token".equals(errCode) || "missing_authorization".equals(errCode)) {
			status = HttpServletResponse.SC_UNAUTHORIZED;
		} else if ("insufficient_scope".equals(errCode)) {
			status = HttpServletResponse.SC_FORBIDDEN;
		} else {
			// Any other code, including null, gives 500.
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
		StringBuilder header = new StringBuilder("Bearer realm=\"").append(realm).append('"');
		// With no header sent, the challenge has no error attribute: for this realm it is just
		// Bearer realm="imfAuthentication".
		if (!"missing_authorization".equals(errCode)) {
			header.append(", error=\"").append(errCode).append('"');
		}
		if (details != null) {
			// Details follow the map's iteration order; with {scope=admin} the header ends in ,
			// scope="admin".
			for (Map.Entry<String, String> detail : details.entrySet()) {
				header.append(", ").append(detail.getKey()).append("=\"").append(detail.getValue())
						.append('"');
			}
		}
		response.setStatus(status);
		response.setHeader("WWW-Authenticate", header.toString());
		return status;
	}
}
