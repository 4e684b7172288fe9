/*
 * Two JUnit cases run MichiBaseClient.getApiUrl against a JDK HttpServer, started once in
 * startDiscovery and stopped in stopDiscovery. The cases share the queries map, and they set
 * system properties and clear them after use so that one case cannot change another's environment.
 */
package com.welvavia.michi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.welvavia.michi.bean.TrackingInfo;
import com.welvavia.michi.discovery.config.DiscoveryConfig;
import com.welvavia.michi.exception.APIClientException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Resolves codes against a discovery server on loopback that lists a dev and a prod registration
 * for every code but "unknown", and counts the queries per code. The cache is keyed by the code,
 * the environment and the discovery endpoint, so each case uses its own code.
 */
public class MichiBaseClientTest {

	private static HttpServer server;
	private static String discovery;
	/**
	 * Counts per code. The handler updates it on the server's thread while the test reads it on
	 * its own thread, hence a concurrent map.
	 */
	private static final Map<String, Integer> queries = new ConcurrentHashMap<String, Integer>();

	/**
	 * Gives the cases a concrete MichiBaseClient they can build with any TrackingInfo, null
	 * included.
	 */
	static class Client extends MichiBaseClient {
		Client(TrackingInfo trackingInfo) {
			super(trackingInfo);
		}
	}

	@BeforeAll
	public static void startDiscovery() throws Exception {
		// Port 0 lets the system choose a free port; the chosen port is read back into discovery
		// once the server has started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/query/", exchange -> {
			// Strips the prefix, so /query/orders counts and answers for orders.
			String code = exchange.getRequestURI().getPath().substring("/query/".length());
			queries.merge(code, 1, Integer::sum);
			String reply = "unknown".equals(code) ? "[]"
					: "[" + registration(code, "dev") + "," + registration(code, "prod") + "]";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		discovery = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static String registration(String code, String env) {
		return "{\"instanceId\":\"" + env + "\",\"serverId\":\"" + code + "-" + env
				+ "\",\"urlService\":\"http://" + env + "/" + code + "\"}";
	}

	@AfterAll
	public static void stopDiscovery() {
		server.stop(0);
		// Clearing both properties and reloading DiscoveryConfig leaves later test classes with
		// config that no longer points at this stopped server.
		System.clearProperty("michi.default.env");
		System.clearProperty("discovery_url");
		DiscoveryConfig.load();
	}

	private static TrackingInfo tracking(String environment) {
		TrackingInfo info = new TrackingInfo();
		info.setDiscoveryEndpoint(discovery);
		info.setEnvironment(environment);
		return info;
	}

	@Test
	public void choosesRegistrationAndCachesIt() throws Exception {
		// The padded value shows the default is trimmed. "DEV" still matches dev, while "qa"
		// matches no registration and so resolves to prod.
		System.setProperty("michi.default.env", " prod ");
		try {
			assertEquals("http://dev/orders", new Client(tracking("DEV")).getApiUrl("orders"));
			assertEquals("http://prod/payments", new Client(tracking("qa")).getApiUrl("payments"));
		} finally {
			System.clearProperty("michi.default.env");
		}
		// With the property cleared, prod forms a new cache key and queries again. The second DEV
		// call is answered from the cache, so orders counts 2 queries, one per environment.
		assertEquals("http://prod/orders", new Client(tracking("prod")).getApiUrl("orders"));
		assertEquals("http://dev/orders", new Client(tracking("DEV")).getApiUrl("orders"));
		assertEquals(2, queries.get("orders").intValue());

		System.setProperty("discovery_url", discovery);
		DiscoveryConfig.load();
		// A null TrackingInfo takes the endpoint loaded from discovery_url. With no environment
		// and no michi.default.env set, the dev registration is chosen. The code device is new, so
		// the cache cannot answer it.
		assertEquals("http://dev/device", new Client(null).getApiUrl("device"));
	}

	@Test
	public void unregisteredCodeThrows() {
		// The server answers [] for unknown, and an empty list makes getApiUrl throw rather than
		// return a URL.
		assertThrows(APIClientException.class, () -> new Client(tracking("dev")).getApiUrl("unknown"));
	}
}
