// A plain stand-in for the authorization (sign-in) server, for tries and tests only: it signs in
// nobody and issues whatever token it is asked for. Run: java stubs/AuthorizationServer.java <port>
// At start it makes a fresh RSA key pair, so a restart is a key change.
//   GET /publickey  {"kty":"RSA","n":…,"e":…}
//   GET /token?sub=…&scope=…&name=…&expires_in=…  {"access_token":…,"id_token":…}, RS256 JWTs

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AuthorizationServer {

	private final KeyPair keys;
	private final HttpServer server;

	public AuthorizationServer(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/publickey", exchange -> {
			RSAPublicKey key = (RSAPublicKey) keys.getPublic();
			answer(exchange, "{\"kty\":\"RSA\",\"n\":\"" + base64(key.getModulus())
					+ "\",\"e\":\"" + base64(key.getPublicExponent()) + "\"}");
		});
		server.createContext("/token", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String sub = query.getOrDefault("sub", "user");
			long exp = System.currentTimeMillis() / 1000
					+ Long.parseLong(query.getOrDefault("expires_in", "3600"));
			String common = "\"sub\":" + json(sub) + ",\"exp\":" + exp;
			answer(exchange, "{\"access_token\":\"" + sign(common + ",\"scope\":"
					+ json(query.getOrDefault("scope", ""))) + "\",\"id_token\":\""
					+ sign(common + ",\"name\":" + json(query.getOrDefault("name", sub))) + "\"}");
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String sign(String claims) {
		try {
			String input = base64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
					+ "." + base64(("{" + claims + "}").getBytes(StandardCharsets.UTF_8));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(input.getBytes(StandardCharsets.US_ASCII));
			return input + "." + base64(signature.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String base64(BigInteger value) {
		byte[] bytes = value.toByteArray();
		int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
		return base64(java.util.Arrays.copyOfRange(bytes, skip, bytes.length));
	}

	private static String base64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		AuthorizationServer server = new AuthorizationServer(Integer.parseInt(args[0]));
		System.out.println("Authorization server stand-in on http://localhost:" + server.port());
	}
}
