/*
 * Stand-in for the discovery service, which cannot be had here. It is not part of the library.
 * Start: java stubs/DiscoveryStub.java <port> <registrations file>
 * Each non-empty line of the file is "code,instanceId,serverId,urlService"; lines starting with #
 * are skipped. It answers GET /query/{code} on localhost with a JSON array of that code's
 * registrations, and [] when it has none.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryStub {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Map<String, List<String>> registrations = new HashMap<String, List<String>>();
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			String[] f = line.split(",", 4);
			String json = "{\"instanceId\":" + quote(f[1]) + ",\"serverId\":" + quote(f[2])
					+ ",\"urlService\":" + quote(f[3]) + "}";
			registrations.computeIfAbsent(f[0].trim(), k -> new ArrayList<String>()).add(json);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/query/", exchange -> {
			String code = exchange.getRequestURI().getPath().substring("/query/".length());
			List<String> found = registrations.getOrDefault(code, new ArrayList<String>());
			reply(exchange, 200, "[" + String.join(",", found) + "]");
		});
		server.start();
		System.out.println("discovery stand-in on http://localhost:" + port + " with " + registrations.size() + " codes");
	}

	private static String quote(String value) {
		return "\"" + value.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
