/*
 * Checks an Authorization header in steps: its shape, then each token's RS256 signature and claims
 * (skipped on a cache hit), then every token's sub and exp, then the access token's scopes. On
 * success it builds the WebSphere credential entries. A header is cached only after all its tokens
 * verify, so an expired or under-scoped token is still cached and is rejected on each use.
 */
package com.ralsalor.oauth.validation;

import com.ibm.json.java.JSONObject;
import com.ralsalor.oauth.tai.CredentialsHolder;
import com.ralsalor.oauth.tai.WLCredential;
import com.ralsalor.oauth.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates "Bearer <access token> [<ID token>]" headers, whose tokens are RS256-signed JWTs, and
 * keeps the claims of up to cacheSize validated headers, least recently used dropped first.
 */
public class Validator {

	/**
	 * Indexed by token position: 0 is the access token and 1 the ID token.
	 */
	private static final String[] INVALID_TOKEN = { "invalid_access_token", "invalid_id_token" };
	private static final String CRED = "com.ibm.wsspi.security.cred.";

	private final Map<String, JSONObject[]> cache;

	public Validator(final int cacheSize) {
		// Access order makes get count as a use, and removeEldestEntry runs after each put, so
		// with cacheSize 1 a second header evicts the first. The map is synchronized because an
		// access-order get relinks entries.
		cache = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject[]>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, JSONObject[]> eldest) {
				return size() > cacheSize;
			}
		});
	}

	/**
	 * A cached header skips parsing and the signature check; expiry and scopes are always checked.
	 * On a signature failure isInvalidSignature() is true unless keyRefreshed.
	 */
	public ValidationResult validate(String authorization, PublicKey publicKey,
			List<String> expectedScopes, boolean keyRefreshed) {
		if (authorization == null) {
			return new ValidationResult("missing_authorization");
		}
		String[] parts = authorization.trim().split("\\s+");
		// "Bearer" must match case-sensitively and be followed by one or two tokens. "Bearer a b
		// c" splits into four parts and an empty header into one empty part; both give
		// invalid_request.
		if (!"Bearer".equals(parts[0]) || parts.length < 2 || parts.length > 3) {
			return new ValidationResult("invalid_request");
		}
		// The untrimmed header is the key, so the same tokens with different spacing miss the
		// cache.
		JSONObject[] claims = cache.get(authorization);
		if (claims == null) {
			claims = new JSONObject[parts.length - 1];
			for (int i = 0; i < claims.length; i++) {
				try {
					claims[i] = verify(parts[i + 1], publicKey);
				} catch (SignatureException e) {
					return new ValidationResult(INVALID_TOKEN[i], null, !keyRefreshed, null);
				} catch (Exception e) {
					return new ValidationResult(INVALID_TOKEN[i]);
				}
			}
			cache.put(authorization, claims);
		}
		for (int i = 0; i < claims.length; i++) {
			Object exp = claims[i].get("exp");
			if (!(claims[i].get("sub") instanceof String) || !(exp instanceof Number)
					|| ((Number) exp).longValue() * 1000 <= System.currentTimeMillis()) {
				return new ValidationResult(INVALID_TOKEN[i]);
			}
		}
		JSONObject access = claims[0];
		String scope = (String) access.get("scope");
		// A missing scope claim gives an empty list, so any expected scope fails, while an empty
		// expectedScopes always passes.
		if (!Arrays.asList(scope == null ? new String[0] : scope.trim().split("\\s+"))
				.containsAll(expectedScopes)) {
			HashMap<String, String> details = new HashMap<String, String>();
			details.put("scope", StringUtils.toString(expectedScopes, " "));
			return new ValidationResult("insufficient_scope", details, false, null);
		}
		String sub = (String) access.get("sub");
		Object name = claims.length > 1 ? claims[1].get("name") : null;
		Map<String, Object> wsCredential = new HashMap<String, Object>();
		wsCredential.put(CRED + "uniqueId", sub);
		wsCredential.put(CRED + "securityName", sub);
		wsCredential.put(CRED + "expiration", ((Number) access.get("exp")).longValue() * 1000);
		wsCredential.put(CRED + "cacheKey", "OAuthTAI:" + parts[1]);
		return new ValidationResult("ok", null, false, new CredentialsHolder(
				name instanceof String ? (String) name : sub, wsCredential, new WLCredential(access)));
	}

	/**
	 * The claims of a JWT whose RS256 signature the key verifies; SignatureException when it does
	 * not, any other exception when the token is malformed.
	 */
	private static JSONObject verify(String jwt, PublicKey publicKey) throws Exception {
		// The limit -1 keeps trailing empty segments, so "a.b." has three segments and gets past
		// the count check.
		String[] segments = jwt.split("\\.", -1);
		if (segments.length != 3) {
			throw new IllegalArgumentException("not a JWT");
		}
		Base64.Decoder decoder = Base64.getUrlDecoder();
		// A bad Base64 payload throws IllegalArgumentException before the signature check, so the
		// result is a plain invalid token without the signature flag.
		byte[] payload = decoder.decode(segments[1]);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(publicKey);
		signature.update((segments[0] + "." + segments[1]).getBytes(StandardCharsets.US_ASCII));
		if (!signature.verify(decoder.decode(segments[2]))) {
			throw new SignatureException("signature does not verify");
		}
		return JSONObject.parse(new String(payload, StandardCharsets.UTF_8));
	}

	public void cleanCaches() {
		cache.clear();
	}
}
