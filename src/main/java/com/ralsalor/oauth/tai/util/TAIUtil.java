package com.ralsalor.oauth.tai.util;

import com.ibm.json.java.JSONObject;
import com.ralsalor.oauth.util.OAuthHelper;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

public class TAIUtil {

	static final String AUTHORIZATION_URL_PROPERTY = "imf.authorization.url";

	private static PublicKey publicKey = null;

	/**
	 * The authorization server's RSA public key, read from <imf.authorization.url>/publickey as
	 * {"kty":"RSA","n":…,"e":…}. With useKept the key kept from an earlier call is returned when
	 * there is one; otherwise the key is fetched again and kept.
	 */
	public static synchronized PublicKey getPublicKey(boolean useKept) throws Exception {
		if (useKept && publicKey != null) {
			return publicKey;
		}
		String url = OAuthHelper.getSystemConfig(AUTHORIZATION_URL_PROPERTY);
		if (url == null) {
			throw new IllegalStateException(AUTHORIZATION_URL_PROPERTY + " is not set");
		}
		JSONObject jwk;
		try (InputStream in = new URL(url + "/publickey").openStream()) {
			jwk = JSONObject.parse(in);
		}
		if (!"RSA".equals(jwk.get("kty"))) {
			throw new IllegalArgumentException("not an RSA key: " + jwk.get("kty"));
		}
		Base64.Decoder decoder = Base64.getUrlDecoder();
		publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, decoder.decode((String) jwk.get("n"))),
				new BigInteger(1, decoder.decode((String) jwk.get("e")))));
		return publicKey;
	}
}
