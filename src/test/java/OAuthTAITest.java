/*
 * Runs OAuthTAI end to end. One AuthorizationServer and one AnalyticsServer listen on free local
 * ports for the whole class, tokens come from the former's /token, and mocked requests go through
 * isTargetInterceptor and then negotiateValidateandEstablishTrust. Validator and URLMatcher are
 * also called directly. System properties are JVM-wide, so tests repoint them, and the @After
 * method restores the authorization URL and clears the analytics URL.
 */
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ibm.json.java.JSONObject;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ralsalor.oauth.tai.OAuthTAI;
import com.ralsalor.oauth.tai.WLCredential;
import com.ralsalor.oauth.tai.util.TAIUtil;
import com.ralsalor.oauth.tai.util.URLMatcher;
import com.ralsalor.oauth.validation.Validator;

import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TAI as the server joins it, with the two stand-ins of stubs/. */
public class OAuthTAITest {

	static AuthorizationServer auth;
	static AnalyticsServer analytics;
	/**
	 * failure() replaces this mock before each call, so verify sees only that call's setStatus.
	 */
	HttpServletResponse rsp = mock(HttpServletResponse.class);

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back.
		auth = new AuthorizationServer(0);
		analytics = new AnalyticsServer(0, "analyst", "secret");
		System.setProperty("imf.authorization.url", "http://localhost:" + auth.port());
	}

	@AfterClass
	public static void stop() {
		auth.stop();
		analytics.stop();
	}

	@After
	public void clearAnalytics() {
		System.clearProperty("imf.analytics.url");
		System.setProperty("imf.authorization.url", "http://localhost:" + auth.port());
	}

	/**
	 * The server's URLDecoder turns "+" into a space, so scope=read+write yields "read write". The
	 * header carries both tokens: three words in all.
	 */
	static String bearer(AuthorizationServer server, String query) throws Exception {
		JSONObject tokens = JSONObject.parse(
				new URL("http://localhost:" + server.port() + "/token?" + query).openStream());
		return "Bearer " + tokens.get("access_token") + " " + tokens.get("id_token");
	}

	/**
	 * OAuthTAI sorts constraint numbers as Long, so constraint 2 is added before 10; as strings,
	 * "10" would sort first. initialize is expected to return 0.
	 */
	static OAuthTAI tai() throws Exception {
		Properties props = new Properties();
		props.setProperty("cacheSize", "5");
		props.setProperty("securityConstraint.2.securedURLs", "/app/*");
		// a tab or a newline separates values as a space does
		props.setProperty("securityConstraint.2.httpMethods", "GET\tpost");
		props.setProperty("securityConstraint.2.scope", "read");
		props.setProperty("securityConstraint.10.securedURLs", "/app/admin/*\n/admin/*");
		props.setProperty("securityConstraint.10.scope", "admin");
		OAuthTAI tai = new OAuthTAI();
		assertEquals(0, tai.initialize(props));
		return tai;
	}

	TAIResult call(OAuthTAI tai, String method, String uri, String authorization) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn(method);
		when(req.getRequestURI()).thenReturn(uri);
		when(req.getHeader("Authorization")).thenReturn(authorization);
		assertTrue(tai.isTargetInterceptor(req));
		return tai.negotiateValidateandEstablishTrust(req, rsp);
	}

	/** The header the response got with the failure's status. */
	String failure(OAuthTAI tai, String uri, String authorization, int status) throws Exception {
		rsp = mock(HttpServletResponse.class);
		assertEquals(status, call(tai, "GET", uri, authorization).getStatus());
		verify(rsp).setStatus(status);
		// Returns the first setHeader call as "name: value"; get() throws when no header was set.
		return mockingDetails(rsp).getInvocations().stream()
				.filter(i -> i.getMethod().getName().equals("setHeader"))
				.map(i -> i.getArgument(0) + ": " + i.getArgument(1)).findFirst().get();
	}

	@Test
	public void goodTokenEstablishesTheUser() throws Exception {
		OAuthTAI tai = tai();
		TAIResult result = call(tai, "GET", "/app/page", bearer(auth, "sub=alice&scope=read+write&name=Alice"));
		assertEquals(200, result.getStatus());
		// "Alice" comes from the ID token's name claim, and the four Hashtable entries are the
		// four credential keys that Validator puts.
		assertEquals("Alice", result.getAuthenticatedPrincipal());
		Hashtable<?, ?> credential = result.getSubject().getPublicCredentials(Hashtable.class).iterator().next();
		assertEquals("alice", credential.get("com.ibm.wsspi.security.cred.uniqueId"));
		assertEquals(4, credential.size());
		Set<WLCredential> wl = result.getSubject().getPublicCredentials(WLCredential.class);
		assertEquals("read write", wl.iterator().next().getSecurityContext().get("scope"));
		tai.cleanup();
	}

	@Test
	public void eachFailureAnswersItsStatusAndHeader() throws Exception {
		OAuthTAI tai = tai();
		String good = bearer(auth, "sub=bob&scope=read");
		String realm = "WWW-Authenticate: Bearer realm=\"imfAuthentication\"";
		// With no header, the expected 401 has no error attribute.
		assertEquals(realm, failure(tai, "/app/x", null, 401));
		assertEquals(realm + ", error=\"invalid_request\"", failure(tai, "/app/x", "Basic Ym9iOng=", 400));
		// Three tokens make four parts, which is too many.
		assertEquals(realm + ", error=\"invalid_request\"", failure(tai, "/app/x", good + " third", 400));
		// "a" is not valid Base64, so the access token fails to parse rather than to verify.
		assertEquals(realm + ", error=\"invalid_token\"", failure(tai, "/app/x", "Bearer a.b.c", 401));
		// expires_in=-5 puts exp five seconds in the past.
		assertEquals(realm + ", error=\"invalid_token\"",
				failure(tai, "/app/x", bearer(auth, "sub=bob&scope=read&expires_in=-5"), 401));
		// The ID token is replaced by "x.y", which has only two segments.
		assertEquals(realm + ", error=\"invalid_token\"",
				failure(tai, "/app/x", good.substring(0, good.lastIndexOf(' ')) + " x.y", 401));
		// /admin/x matches only constraint 10, which needs admin, and the expected scope comes
		// back in the header.
		assertEquals(realm + ", error=\"insufficient_scope\", scope=\"admin\"",
				failure(tai, "/admin/x", good, 403));
	}

	@Test
	public void keyChangeIsRecoveredByRefresh() throws Exception {
		OAuthTAI tai = tai();
		assertEquals(200, call(tai, "GET", "/app/x", bearer(auth, "sub=carol&scope=read")).getStatus());
		// A new AuthorizationServer has a fresh key pair, so its token fails with the kept key;
		// the expected 200 means the TAI fetches the key again.
		AuthorizationServer restarted = new AuthorizationServer(0);
		System.setProperty("imf.authorization.url", "http://localhost:" + restarted.port());
		assertEquals(200, call(tai, "GET", "/app/x", bearer(restarted, "sub=carol&scope=read")).getStatus());
		restarted.stop();
	}

	@Test
	public void unreachableKeyServerIsAnInternalError() throws Exception {
		AuthorizationServer gone = new AuthorizationServer(0);
		// The token is taken before the server stops, and the key URL then points at a port where
		// nothing listens. The test expects 500 with internal_error and the constraint's scope.
		String token = bearer(gone, "sub=dave&scope=read");
		gone.stop();
		System.setProperty("imf.authorization.url", "http://localhost:" + gone.port());
		assertEquals("WWW-Authenticate: Bearer realm=\"imfAuthentication\", error=\"internal_error\", scope=\"read\"",
				failure(tai(), "/app/x", token, 500));
	}

	@Test
	public void noConstraintFailsInitialize() throws Exception {
		Properties props = new Properties();
		props.setProperty("securityConstraint.1.scope", "read");
		OAuthTAI tai = new OAuthTAI();
		// Constraint 1 has only a scope and no securedURLs, and initialize is expected to return
		// 1.
		assertEquals(1, tai.initialize(props));
		tai.cleanup();
	}

	@Test
	public void urlPatternsFollowTheServletRules() {
		assertTrue(URLMatcher.match(List.of("/a/b"), "/a/b"));
		assertFalse(URLMatcher.match(List.of("/a/b"), "/a/b/c"));
		assertTrue(URLMatcher.match(List.of("/a/*"), "/a"));
		assertTrue(URLMatcher.match(List.of("/a/*"), "/a/b/c"));
		assertFalse(URLMatcher.match(List.of("/a/*"), "/ab"));
		assertTrue(URLMatcher.match(List.of("/x", "*.jsp"), "/a/b.jsp"));
		// ".jsp" is not a suffix of "/a/b.jspx".
		assertFalse(URLMatcher.match(List.of("*.jsp"), "/a/b.jspx"));
	}

	@Test
	public void firstConstraintInAscendingNumberWins() throws Exception {
		OAuthTAI tai = tai();
		// constraint 2 (/app/*, read) comes before constraint 10 (/app/admin/*, admin)
		assertEquals(200, call(tai, "POST", "/app/admin/x", bearer(auth, "sub=erin&scope=read")).getStatus());
		HttpServletRequest delete = mock(HttpServletRequest.class);
		when(delete.getMethod()).thenReturn("DELETE");
		when(delete.getRequestURI()).thenReturn("/app/x");
		// DELETE is not among constraint 2's methods, and /app/x matches no URL of constraint 10,
		// so the request is not targeted.
		assertFalse(tai.isTargetInterceptor(delete));
	}

	@Test
	public void cachedTokenIsStillCheckedForScopeAndExpiry() throws Exception {
		// useKept false fetches auth's key anew and keeps it for later callers. otherKey belongs
		// to no server, so no token verifies with it.
		PublicKey key = TAIUtil.getPublicKey(false);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		PublicKey otherKey = generator.generateKeyPair().getPublic();
		Validator validator = new Validator(1);
		String header = bearer(auth, "sub=frank&scope=read&expires_in=2");
		assertEquals("ok", validator.validate(header, key, List.of("read"), false).getStatus());
		// a hit skips the signature, not the scopes or the expiry
		assertEquals("ok", validator.validate(header, otherKey, List.of("read"), false).getStatus());
		assertEquals("insufficient_scope", validator.validate(header, otherKey, List.of("admin"), false).getStatus());
		// exp is the issue time in whole seconds plus 2, so 2100 ms later exp * 1000 is below the
		// clock and the cache hit fails the expiry check.
		Thread.sleep(2100);
		assertEquals("invalid_access_token", validator.validate(header, key, List.of("read"), false).getStatus());
		// the least recently used header is dropped: the signature is checked again
		validator.validate(bearer(auth, "sub=gina&scope=read"), key, List.of("read"), false);
		// This miss re-verifies with otherKey and fails, so nothing is cached; with keyRefreshed
		// true the same failure leaves the flag false.
		assertTrue(validator.validate(header, otherKey, List.of("read"), false).isInvalidSignature());
		assertFalse(validator.validate(header, otherKey, List.of("read"), true).isInvalidSignature());
	}

	/**
	 * Points the analytics settings at path /events on the given port, with username analyst.
	 */
	void setAnalytics(int port, String password) {
		System.setProperty("imf.analytics.url", "http://localhost:" + port + "/events");
		System.setProperty("imf.analytics.username", "analyst");
		System.setProperty("imf.analytics.password", password);
	}

	@Test
	public void successAndFailureReachTheAnalyticsServer() throws Exception {
		setAnalytics(analytics.port(), "secret");
		analytics.events.clear();
		OAuthTAI tai = tai();
		assertEquals(200, call(tai, "GET", "/app/x", bearer(auth, "sub=hank&scope=read")).getStatus());
		assertEquals(401, call(tai, "GET", "/app/y", null).getStatus());
		// Both events are expected right after the calls, in order: the success, carrying the
		// access token's claims as securityContext, then the missing-header failure.
		assertEquals(2, analytics.events.size());
		JSONObject success = JSONObject.parse(analytics.events.get(0));
		assertEquals("OAuthTAIJava", success.get("origin"));
		assertEquals(Boolean.TRUE, success.get("success"));
		assertEquals("hank", ((JSONObject) success.get("securityContext")).get("sub"));
		JSONObject failure = JSONObject.parse(analytics.events.get(1));
		assertEquals("OAuthTAIJava", failure.get("origin"));
		assertEquals("AuthorizationFailedMissingAuthHeader", failure.get("validationCode"));
		assertEquals("/app/y", failure.get("uri"));
	}

	@Test
	public void analyticsFailuresLeaveTheAnswerUnchanged() throws Exception {
		analytics.events.clear();
		// With the wrong password the server answers 401 and records nothing, while the TAI's
		// statuses are expected to stay the same.
		setAnalytics(analytics.port(), "wrong");
		OAuthTAI tai = tai();
		assertEquals(200, call(tai, "GET", "/app/x", bearer(auth, "sub=ivy&scope=read")).getStatus());
		assertEquals(401, call(tai, "GET", "/app/x", null).getStatus());
		assertTrue(analytics.events.isEmpty());
		// Nothing listens on a stopped server's port, and the answers, including 403, are still
		// expected as they would be without analytics.
		AnalyticsServer absent = new AnalyticsServer(0, "analyst", "secret");
		absent.stop();
		setAnalytics(absent.port(), "secret");
		tai = tai();
		assertEquals(200, call(tai, "GET", "/app/x", bearer(auth, "sub=ivy&scope=read")).getStatus());
		assertEquals(403, call(tai, "GET", "/admin/x", bearer(auth, "sub=ivy&scope=read")).getStatus());
	}
}
