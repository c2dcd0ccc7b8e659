// Stands in for the analytics server, for tries and tests only: it answers 401 to a wrong or
// missing HTTP Basic credential, else takes the POSTed event and prints it as one line on
// standard output. Run: java stubs/AnalyticsServer.java <port> <username> <password>

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsServer {

	/** The events taken, in order. */
	public final List<String> events = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public AnalyticsServer(int port, String username, String password) throws Exception {
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
			} else {
				String line = event.replaceAll("\\s*[\\r\\n]+\\s*", " ");
				events.add(line);
				System.out.println(line);
				exchange.sendResponseHeaders(204, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new AnalyticsServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.err.println("Analytics server stand-in on http://localhost:" + args[0]);
	}
}
