/*
 * Holds the outcome of one Validator.validate call. Its constructors are package-private, so only
 * this package builds one, and getRealm gives the same realm for every result.
 */
package com.ralsalor.oauth.validation;

import com.ralsalor.oauth.tai.CredentialsHolder;

import java.util.HashMap;

/**
 * The outcome of Validator.validate: a status, its error details and, on "ok", the credentials.
 */
public class ValidationResult {

	static final String REALM = "imfAuthentication";

	private final String status;
	private final HashMap<String, String> errorDetails;
	private final boolean invalidSignature;
	private final CredentialsHolder credentialsHolder;

	ValidationResult(String status, HashMap<String, String> errorDetails,
			boolean invalidSignature, CredentialsHolder credentialsHolder) {
		this.status = status;
		this.errorDetails = errorDetails;
		this.invalidSignature = invalidSignature;
		this.credentialsHolder = credentialsHolder;
	}

	/**
	 * Used for failures that carry no details and no signature flag, such as
	 * "missing_authorization".
	 */
	ValidationResult(String status) {
		this(status, null, false, null);
	}

	public String getStatus() {
		return status;
	}

	public HashMap<String, String> getErrorDetails() {
		return errorDetails;
	}

	public String getRealm() {
		return REALM;
	}

	/**
	 * True only when a token's signature did not verify and validate was called with keyRefreshed
	 * false.
	 */
	public boolean isInvalidSignature() {
		return invalidSignature;
	}

	public CredentialsHolder getCredentialsHolder() {
		return credentialsHolder;
	}
}
