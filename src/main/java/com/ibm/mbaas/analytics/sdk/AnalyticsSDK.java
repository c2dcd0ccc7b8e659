/*
 * Builds one JSON object for each security validation outcome of a servlet request and POSTs it,
 * with a Basic Authorization header, to the URL last given to getInstance(url, username,
 * password). That call writes url and authorization into the shared instance while holding its
 * monitor. When send runs on that instance it copies both fields under the same monitor, so one
 * report never pairs an old URL with new credentials. Sending never throws: an unset URL only logs
 * at FINE, and an I/O error or a non-2xx status only logs a warning.
 */
package com.ibm.mbaas.analytics.sdk;

import com.ibm.json.java.JSONObject;
import com.ibm.mbaas.analytics.sdk.resources.MobileAnalyticsResourceBundleConstants;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Reports security validation events to the analytics server: one JSON event a POST to its
 * events URL, with HTTP Basic credentials. Until getInstance(url, username, password) sets it
 * up, events are dropped.
 */
public class AnalyticsSDK {

	/**
	 * The constant's name() becomes the event's "validationCode" value.
	 */
	public enum SecurityValidationCode {
		AuthorizationFailedMissingAuthHeader,
		AuthorizationFailedMissingToken,
		AuthorizationFailedInvalidAccessToken,
		AuthorizationFailedInvalidIDToken,
		AuthorizationFailedInsufficientScope,
		AuthorizationFailedInternalServerError
	}

	private static final Logger LOGGER = Logger.getLogger(AnalyticsSDK.class.getName(),
			MobileAnalyticsResourceBundleConstants.BUNDLE_NAME);
	private static final AnalyticsSDK INSTANCE = new AnalyticsSDK();

	private String url = null;
	private String authorization = null;

	public static AnalyticsSDK getInstance(String url, String username, String password) {
		synchronized (INSTANCE) {
			INSTANCE.url = url;
			// For username "analyst" and password "secret" this is "Basic " followed by the Base64
			// of the UTF-8 bytes of "analyst:secret". A null username or password is concatenated
			// as the text "null".
			INSTANCE.authorization = "Basic " + Base64.getEncoder().encodeToString(
					(username + ":" + password).getBytes(StandardCharsets.UTF_8));
		}
		LOGGER.log(Level.INFO, MobileAnalyticsResourceBundleConstants.MSAN004I, url);
		return INSTANCE;
	}

	/**
	 * The one instance, set up or not.
	 */
	public static AnalyticsSDK getInstance() {
		return INSTANCE;
	}

	/**
	 * The request must not be null: event() reads it outside send's try block, so a null throws to
	 * the caller. A null validationCode or authToken just leaves that key out.
	 */
	public void reportAnalyticsSecurityValidationEvent(HttpServletRequest request,
			JSONObject authToken, boolean success, SecurityValidationCode validationCode,
			String origin) {
		JSONObject event = event(request, success, origin);
		if (validationCode != null) {
			event.put("validationCode", validationCode.name());
		}
		if (authToken != null) {
			event.put("authToken", authToken);
		}
		send(event);
	}

	public void reportAnalyticsSecurityValidationEventSuccess(HttpServletRequest request,
			JSONObject securityContext, String origin) {
		JSONObject event = event(request, true, origin);
		if (securityContext != null) {
			event.put("securityContext", securityContext);
		}
		send(event);
	}

	private static JSONObject event(HttpServletRequest request, boolean success, String origin) {
		JSONObject event = new JSONObject();
		// Milliseconds since the epoch, taken when the event is built.
		event.put("time", System.currentTimeMillis());
		event.put("origin", origin);
		event.put("success", success);
		event.put("uri", request.getRequestURI());
		event.put("method", request.getMethod());
		return event;
	}

	/**
	 * Failures are logged and never thrown, so reporting never changes the request's outcome.
	 */
	private void send(JSONObject event) {
		String eventsURL;
		String basic;
		synchronized (this) {
			eventsURL = url;
			basic = authorization;
		}
		try {
			if (eventsURL == null) {
				LOGGER.log(Level.FINE, MobileAnalyticsResourceBundleConstants.MSAN005I,
						event.serialize());
				return;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(eventsURL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", basic);
			// The try block closes the stream before the response code is read, so the whole body
			// is written first.
			try (OutputStream out = connection.getOutputStream()) {
				event.serialize(out);
			}
			// Reading the code completes the exchange. A 204 gives 204 / 100 = 2 and no log, while
			// a 401 gives 4 and a warning with the URL and status.
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				LOGGER.log(Level.WARNING, MobileAnalyticsResourceBundleConstants.MSAN002E,
						new Object[] { eventsURL, status });
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, MobileAnalyticsResourceBundleConstants.MSAN001E,
					new Object[] { eventsURL, e });
		}
	}
}
