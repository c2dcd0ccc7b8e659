package com.ralsalor.oauth.tai;

import com.ibm.json.java.JSONObject;
import com.ibm.mbaas.analytics.sdk.AnalyticsSDK;
import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;
import com.ralsalor.oauth.tai.util.TAIUtil;
import com.ralsalor.oauth.util.OAuthHelper;
import com.ralsalor.oauth.util.StringUtils;
import com.ralsalor.oauth.validation.ValidationFilterHelper;
import com.ralsalor.oauth.validation.ValidationResult;
import com.ralsalor.oauth.validation.Validator;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Trust association interceptor that protects the configured URLs and HTTP methods with a bearer
 * token. A subclass supplies preprocessTAIProperties, which must fill securityConstraintList and
 * may override cacheSize.
 */
public abstract class AbstractOAuthTAI implements TrustAssociationInterceptor {

	static final String AUTHORIZATION_HEADER = "Authorization";
	static final String AUTHORIZATION_BEARER = "Bearer";
	static final String CFG_KEY_WLOAUTH_OAUTHTAI = "OAuthTAI";
	static final String CFG_KEY_WLOAUTH_SECURITYCONSTRAINT = "securityConstraint";
	static final String CFG_KEY_WLOAUTH_CACHESIZE = "cacheSize";
	static final String CFG_KEY_WLOAUTH_SECUREDURLS = "securedURLs";
	static final String CFG_KEY_WLOAUTH_HTTPMETHODS = "httpMethods";
	static final String CFG_KEY_WLOAUTH_SCOPE = "scope";

	/**
	 * Used until a subclass overrides cacheSize, and restored by cleanProperties.
	 */
	static final int DEFAULT_CACHE_SIZE = 10000;

	// configuration.
	protected int cacheSize = DEFAULT_CACHE_SIZE;

	// tai init will assign to this class variable.
	private Validator validator = null;

	// tai property: security configurations
	protected final Properties properties = new Properties();

	/**
	 * all security constraint configurations go into this list
	 */
	protected ArrayList<SecurityConstraint> securityConstraintList = new ArrayList<SecurityConstraint>();

	/**
	 * target request's uri and http method are matched by this security
	 * constraint object
	 */
	protected SecurityConstraint matchedSecurityConstraint = null;

	protected static String CLASS_NAME = AbstractOAuthTAI.class.getName();
	protected Logger logger = Logger.getLogger(CLASS_NAME);

	// Analytics settings
	private boolean initAnalyticsSDKAttempted = false;
	private static final String OAUTH_TAI_JAVA_ENDPOINT_ORIGIN = "OAuthTAIJava";
	private static final String ANALYTICS_URL_PROPERTY = "imf.analytics.url";
	private static final String ANALYTICS_USERNAME_PROPERTY = "imf.analytics.username";
	private static final String ANALYTICS_PASSWORD_PROPERTY = "imf.analytics.password";

	/**
	 * initialize TAI
	 */
	public int initialize(Properties props)
			throws WebTrustAssociationFailedException {

		logger.entering(CLASS_NAME, "initialize", props);

		int exitCode = 0;

		// This must run first: it fills securityConstraintList, which is checked next, and may set
		// the cacheSize that the Validator below is built with.
		preprocessTAIProperties(props);

		// With no constraints, 1 is returned, but the Validator is still created so that cleanup
		// can call cleanCaches without a null validator.
		if (securityConstraintList.size() == 0) {
			// TAI does not know which resources to protect
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(
						Level.SEVERE,
						CLASS_NAME,
						"initialize",
						"Failed to initialize TAI, missing securityConstraint configuration.");
			}
			exitCode = 1;
		}

		validator = new Validator(cacheSize);

		logger.exiting(CLASS_NAME, "initialize", exitCode);
		return exitCode;
	}

	protected abstract void preprocessTAIProperties(Properties props);

	/**
	 * A constraint whose securedURLs is null or blank is dropped with a warning, so it can never
	 * match a request.
	 */
	protected void addSecurityConstraint(String securedURLs,
			String httpMethods, String scope) {
		if (securedURLs != null && !securedURLs.trim().isEmpty()) {
			SecurityConstraint securityConstraint = new SecurityConstraint(
					securedURLs, httpMethods, scope);
			securityConstraintList.add(securityConstraint);
		} else {
			if (logger.isLoggable(Level.WARNING)) {
				logger.logp(Level.WARNING, CLASS_NAME,
						"addSecurityConstraint",
						"securedURLs is missing, current securityContraint is ignored: "
								+ "securedURLs=\"" + securedURLs + "\" "
								+ "httpMethod=\"" + httpMethods + "\" "
								+ "scope=\"" + scope + "\"");
			}
		}
	}

	/**
	 * TAI decides if a request should be intercepted or not. the decision is
	 * based on the request's uri and http method. if request's uri and http
	 * method match anyone of configured SecurityConstraints, then TAI will
	 * intercept the request.
	 */
	public boolean isTargetInterceptor(HttpServletRequest req)
			throws WebTrustAssociationException {

		logger.entering(CLASS_NAME, "isTargetInterceptor");

		// [0] get request uri and request http method
		String reqURI = req.getRequestURI();
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "isTargetInterceptor",
					"RequestURI: " + reqURI);
		}

		String reqMethod = req.getMethod();
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "isTargetInterceptor",
					"Request Method: " + reqMethod);
		}

		// [1] get target security constraint configurations

		boolean interceptTarget = false;

		// Reset on every call so that a match from an earlier request is never carried over.
		matchedSecurityConstraint = null;

		Iterator<SecurityConstraint> itrSecurityConstraint = securityConstraintList
				.iterator();
		while (itrSecurityConstraint.hasNext()) {
			SecurityConstraint securityConstraint = itrSecurityConstraint
					.next();
			// A constraint whose matching throws is logged and skipped, and the loop goes on to
			// the next constraint.
			try {
				boolean matched = securityConstraint.requestMatch(
						reqURI, reqMethod);
				if (matched) {
					// Only the first matching constraint in list order is kept; any later match
					// only produces a warning.
					if (interceptTarget) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.logp(
									Level.WARNING,
									CLASS_NAME,
									"isTargetInterceptor",
									"SecurityConstraints are overlapped, and only the first matched SecurityConstraint takes effect.");
						}
					} else {
						interceptTarget = matched;
						matchedSecurityConstraint = securityConstraint;
					}
				}
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.logp(Level.SEVERE, CLASS_NAME, "isTargetInterceptor",
							"Exception occurs when dealing with request matching: "
									+ e.getMessage());
				}
				e.printStackTrace();
			}
		}

		// [2] decide TAI to intercept current request or not
		logger.exiting(CLASS_NAME, "isTargetInterceptor", interceptTarget);

		return interceptTarget;

	}

	/**
	 * Validates the bearer token against the matched constraint's scopes. Only "ok" creates a
	 * Subject; every other status is reported to analytics and turned into an error response.
	 */
	public TAIResult negotiateValidateandEstablishTrust(
			HttpServletRequest req, HttpServletResponse rsp)
			throws WebTrustAssociationFailedException {

		logger.entering(CLASS_NAME, "negotiateValidateandEstablishTrust");

		// This only does work on its first call; later calls return at once.
		initAnalyticsSDK();

		// The constraint is looked up again from the request itself, using the same first-match
		// rule as isTargetInterceptor, instead of reading the shared field.
		SecurityConstraint requestSecurityConstraint = findMatchedSecurityConstraint(req);

		ArrayList<String> expectedScopes = requestSecurityConstraint
				.getScopes();

		// [0] Parse Authorization header
		// Authorization: Bearer <Access Token>
		String authorization = req.getHeader(AUTHORIZATION_HEADER);
		if (logger.isLoggable(Level.FINE)) {
			// the token itself is a credential and is not written to the log
			logger.logp(Level.FINE, CLASS_NAME,
					"negotiateValidateandEstablishTrust",
					"Received Authorization: "
							+ (authorization != null ? "[present]" : null));
		}

		ValidationResult validationResult;
		try {
			// The first attempt fetches the key with getPublicKey(true). A second attempt runs
			// only if the signature check failed: it uses getPublicKey(false) and passes true to
			// validate.
			PublicKey publicKey = TAIUtil.getPublicKey(true);
			validationResult = validator.validate(authorization, publicKey,
					requestSecurityConstraint.getScopes(), false);
			if (validationResult.isInvalidSignature()) {
				publicKey = TAIUtil.getPublicKey(false);
				validationResult = validator.validate(authorization, publicKey,
						requestSecurityConstraint.getScopes(), true);
			}

		} catch (Exception exp) {
			logger.logp(Level.SEVERE, CLASS_NAME,
					"negotiateValidateandEstablishTrust",
					"Get public key failed.", exp);
			reportAnalyticsSecurityValidationEvent(req, null, false,
					AnalyticsSDK.SecurityValidationCode.AuthorizationFailedInternalServerError);
			// Any exception from key retrieval or validation ends in internal_error. The expected
			// scopes are added as a "scope" detail, joined by spaces, only when the list is not
			// empty.
			if (expectedScopes != null && !expectedScopes.isEmpty()) {
				HashMap<String, String> errorDetails = new HashMap<String, String>();
				errorDetails.put("scope",
						StringUtils.toString(expectedScopes, " "));
				return processErrorCode("internal_error", errorDetails,
						"imfAuthentication", rsp);
			} else {
				return processErrorCode("internal_error", null,
						"imfAuthentication", rsp);
			}
		}

		String status = validationResult.getStatus();
		if ("ok".equals(status)) {
			CredentialsHolder subjectHolder = validationResult
					.getCredentialsHolder();
			String displayName = subjectHolder.getDisplayName();
			Subject subject = new Subject();
			Hashtable<String, Object> wscredential = new Hashtable<String, Object>();
			// Copies four entries from the holder's WebSphere credential into a fresh table.
			// Hashtable rejects null values, so each of these entries must be present.
			wscredential
					.put("com.ibm.wsspi.security.cred.uniqueId",
							subjectHolder.getWsCredential().get(
									"com.ibm.wsspi.security.cred.uniqueId"));
			wscredential
					.put("com.ibm.wsspi.security.cred.securityName",
							subjectHolder.getWsCredential().get(
									"com.ibm.wsspi.security.cred.securityName"));
			wscredential.put("com.ibm.wsspi.security.cred.expiration",
					subjectHolder.getWsCredential().get(
							"com.ibm.wsspi.security.cred.expiration"));
			wscredential.put("com.ibm.wsspi.security.cred.cacheKey",
					subjectHolder.getWsCredential().get(
							"com.ibm.wsspi.security.cred.cacheKey"));
			// The Subject holds two public credentials, this table and the WLCredential. Analytics
			// reads the WLCredential back by its class.
			subject.getPublicCredentials().add(wscredential);
			subject.getPublicCredentials().add(
					subjectHolder.getWlCredential());

			// Report event to analytics SDK
			reportAnalyticsSecurityValidationEventSuccess(req,
					subject.getPublicCredentials(WLCredential.class));

			return TAIResult.create(HttpServletResponse.SC_OK, displayName,
					subject);
		} else if ("invalid_access_token".equals(status)) {
			reportAnalyticsSecurityValidationEvent(req, null, false,
					AnalyticsSDK.SecurityValidationCode.AuthorizationFailedInvalidAccessToken);
			// Invalid access tokens and invalid ID tokens both reach the client as
			// "invalid_token"; only the analytics code differs.
			return processErrorCode(
					"invalid_token",
					validationResult.getErrorDetails(),
					validationResult.getRealm(), rsp);
		} else if ("invalid_id_token".equals(status)) {
			reportAnalyticsSecurityValidationEvent(req, null, false,
					AnalyticsSDK.SecurityValidationCode.AuthorizationFailedInvalidIDToken);
			return processErrorCode(
					"invalid_token",
					validationResult.getErrorDetails(),
					validationResult.getRealm(), rsp);
		} else if ("insufficient_scope".equals(status)) {
			reportAnalyticsSecurityValidationEvent(req, null, false,
					AnalyticsSDK.SecurityValidationCode.AuthorizationFailedInsufficientScope);
			// For these statuses the validator's own status string is passed through as the error
			// code.
			return processErrorCode(validationResult.getStatus(),
					validationResult.getErrorDetails(),
					validationResult.getRealm(), rsp);
		} else if ("invalid_request".equals(status)) {
			reportAnalyticsSecurityValidationEvent(
					req,
					null,
					false,
					AnalyticsSDK.SecurityValidationCode.AuthorizationFailedMissingToken);
			return processErrorCode(validationResult.getStatus(),
					validationResult.getErrorDetails(),
					validationResult.getRealm(), rsp);
		} else if ("missing_authorization".equals(status)) {
			reportAnalyticsSecurityValidationEvent(
					req,
					null,
					false,
					AnalyticsSDK.SecurityValidationCode.AuthorizationFailedMissingAuthHeader);
			return processErrorCode(validationResult.getStatus(),
					validationResult.getErrorDetails(),
					validationResult.getRealm(), rsp);
		} else {
			// Any status not listed above is treated as an internal error.
			logger.logp(
					Level.SEVERE,
					CLASS_NAME,
					"negotiateValidateandEstablishTrust",
					"validationStatus has an unknown status = "
							+ validationResult.getStatus());
			reportAnalyticsSecurityValidationEvent(req, null, false,
					AnalyticsSDK.SecurityValidationCode.AuthorizationFailedInternalServerError);
			return processErrorCode(
					"internal_error",
					validationResult.getErrorDetails(),
					validationResult.getRealm(), rsp);
		}
	}

	/**
	 * clean TAI properties when destroy TAI
	 */
	protected void cleanProperties() {

		logger.entering(CLASS_NAME, "cleanProperties");

		// Resets configuration to its state before initialize, so that a later initialize starts
		// from an empty constraint list.
		properties.clear();

		cacheSize = DEFAULT_CACHE_SIZE;

		matchedSecurityConstraint = null;
		securityConstraintList.clear();

		logger.exiting(CLASS_NAME, "cleanProperties");

	}

	/**
	 * clean TAI caches when destroy TAI
	 */
	protected void cleanCaches() {

		logger.entering(CLASS_NAME, "cleanCaches");

		// Relies on initialize having created the validator.
		validator.cleanCaches();

		logger.exiting(CLASS_NAME, "cleanCaches");
	}

	/**
	 * destroy TAI, WAS call this method when a web application with its own TAI
	 * shutdown
	 */
	public void cleanup() {

		// Properties are cleared first, then the validator caches.
		logger.entering(CLASS_NAME, "cleanup");

		// safely clean properties
		cleanProperties();

		// safely clean caches
		cleanCaches();

		logger.exiting(CLASS_NAME, "cleanup");
	}

	public String getType() {
		// Same value as CFG_KEY_WLOAUTH_OAUTHTAI.
		return "OAuthTAI";
	}

	public String getVersion() {
		return "1.0";
	}
	
	protected TAIResult processErrorCode(String errCode,
			HashMap<String, String> details, String realm,
			HttpServletResponse res) throws WebTrustAssociationFailedException {
		// ValidationFilterHelper writes the error to the response; its result is wrapped as the
		// TAI outcome.
		return TAIResult.create(ValidationFilterHelper.processErrorCode(errCode, details, realm, res));
	}

	/**
	 * returns the first configured SecurityConstraint matching the given
	 * request's uri and http method, or null if none matches
	 */
	private SecurityConstraint findMatchedSecurityConstraint(HttpServletRequest req) {
		// The list is walked in order and the first match is returned. Exceptions are logged at
		// FINE only, and the next constraint is tried.
		String reqURI = req.getRequestURI();
		String reqMethod = req.getMethod();
		for (SecurityConstraint securityConstraint : securityConstraintList) {
			try {
				if (securityConstraint.requestMatch(reqURI, reqMethod)) {
					return securityConstraint;
				}
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "findMatchedSecurityConstraint",
							"Exception occurs when dealing with request matching: "
									+ e.getMessage());
				}
			}
		}
		return null;
	}
	
	
	 /**
	   * lazy initialization for {@link AnalyticsSDK}.<br/>Only attempt to retrieve properties 
	   * and initialize AnalyticsSDK if this code is not previously executed.
	   */
	  private void initAnalyticsSDK() {
	    // The flag is set in finally, so the SDK is tried only once, even when reading a property
	    // throws. All three of url, username and password must be non-empty; otherwise the SDK is
	    // left uninitialized and only a FINE message is logged.
	    if (!this.initAnalyticsSDKAttempted) {
	      // mark this code as executed in order to only run it once
	      try {
	        // extract analytics properties configuration using JNDI API
	        String url              = readAnalyticsProperty(ANALYTICS_URL_PROPERTY);
	        String username         = readAnalyticsProperty(ANALYTICS_USERNAME_PROPERTY);
	        String password         = readAnalyticsProperty(ANALYTICS_PASSWORD_PROPERTY);
	        
	        // verify non null or empty
	        if (url != null && !url.isEmpty()) {
	          if (username != null && !username.isEmpty()) {
	            if (password != null && !password.isEmpty()) {
	              // initialize AnalyticsSDK
	              AnalyticsSDK.getInstance(url, username, password);
	            }
	            else {
	              logger.fine("Could not initialize AnalyticsSDK because of missing JNDI property: password");
	            }
	          }
	          else {
	            logger.fine("Could not initialize AnalyticsSDK because of missing JNDI property: username");
	          }
	        }
	        else {
	          logger.fine("Could not initialize AnalyticsSDK because of missing JNDI property: url");
	        }
	      }
	      finally {
	        // ensure that this method is not called again.
	        this.initAnalyticsSDKAttempted = true;
	      }
	    }
	  }
	  
	  private String readAnalyticsProperty(String propertyName) {
	      String property = null;
	      try {
	        // The JNDI value takes precedence. OAuthHelper.getSystemConfig is consulted when the
	        // lookup fails, returns null, or returns an empty string.
	        InitialContext ctx = new InitialContext();
	        property = (String) ctx.lookup(propertyName);
	      } catch (NamingException e) {
	        logger.fine("No JNDI property found for key "+propertyName+". Falling back to System properties.");
	      }
	      if (property == null || property.isEmpty()) {
	        property = OAuthHelper.getSystemConfig(propertyName);
	      }
	      return property;
	    }

	  
	  /**
	   * Reports a Security Validation event to the Analytics SDK.
	   * @param servletRequest The request that triggered the security validation.
	   * @param authToken The authentication token passed to the API.
	   * @param success True if authorization succeeded, false otherwise.
	   * @param validationCode Code describing the validation outcome.
	   */
	  private void reportAnalyticsSecurityValidationEvent(HttpServletRequest servletRequest, JSONObject authToken, boolean success, AnalyticsSDK.SecurityValidationCode validationCode) {
	    // Calls the no-argument getInstance, whether or not initAnalyticsSDK found its settings.
	    AnalyticsSDK.getInstance().reportAnalyticsSecurityValidationEvent(servletRequest, authToken, success, validationCode, OAUTH_TAI_JAVA_ENDPOINT_ORIGIN);
	  }
	  
	 /**
	   * Reports a successful Security Validation event to the Analytics SDK from OAuth TAI Java API
	   * @param servletRequest Login attempt request
	   * @param wlCredentialsSet Set of Key, Value pairs containing the information from the protected resource.
	   */
	  private void reportAnalyticsSecurityValidationEventSuccess(HttpServletRequest servletRequest, Set<WLCredential> wlCredentialsSet) {
	    // Register the analytics login event
	    WLCredential wlCredential  = wlCredentialsSet.iterator().next();
	    
	    // Only the first WLCredential of the set is reported.
	    if (wlCredential != null) {
	      AnalyticsSDK.getInstance().reportAnalyticsSecurityValidationEventSuccess(servletRequest, wlCredential.getSecurityContext(), OAUTH_TAI_JAVA_ENDPOINT_ORIGIN);
	    }
	    
	  }
	  
}
