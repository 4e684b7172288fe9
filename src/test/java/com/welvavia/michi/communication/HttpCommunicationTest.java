/*
 * Each case builds a Request, runs HttpCommunication.perform against a JDK HttpServer on loopback
 * and decodes the echoed JSON into a Map, then asserts on that map or on lastHeaders. The single
 * handler branches on the path prefix, so a case picks its reply through the URL it calls. The
 * server starts once per class, and lastHeaders keeps only the latest call's headers, so each case
 * reads it right after its own call.
 */
package com.welvavia.michi.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.welvavia.michi.bean.ErrorBody;
import com.welvavia.michi.bean.TrackingInfo;
import com.welvavia.michi.exception.APIClientException;
import com.welvavia.michi.exception.APIExceptionType;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sends real calls to a server on loopback that answers with what it saw: method, uri, content
 * type and body. Under /error it answers 400 with an error body, under /empty 204 without one,
 * under /slow it answers late.
 */
public class HttpCommunicationTest {

	private static HttpServer server;
	private static String base;
	/**
	 * Written by the server thread before it replies and read by the test after perform returns;
	 * every call overwrites it.
	 */
	private static Headers lastHeaders;

	/**
	 * Error type with one field that ErrorBody lacks, used to show that perform decodes an error
	 * reply into the class it is given.
	 */
	public static class DetailedError extends ErrorBody {
		private String detail;

		public String getDetail() {
			return detail;
		}

		public void setDetail(String detail) {
			this.detail = detail;
		}
	}

	@BeforeAll
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool rather than the default executor, so a handler asleep on /slow does not
		// hold up replies to other calls.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			String path = exchange.getRequestURI().getPath();
			int status = 200;
			String reply;
			if (path.startsWith("/empty")) {
				// A length of -1 tells HttpServer the reply has no body at all, which perform must
				// turn into ic1001.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			if (path.startsWith("/error")) {
				status = 400;
				// detail is not among ErrorBody's fields. ignoreUnknown lets the plain class skip
				// it, while DetailedError keeps it.
				reply = "{\"code\":\"E400\",\"message\":\"bad input\",\"detail\":\"name is empty\"}";
			} else {
				if (path.startsWith("/slow")) {
					try {
						// 3000 ms is well past the 1-second timeout used in
						// failedConnectionAndTimeoutAreInternal, whose 2500 ms bound fails if
						// perform waits out the sleep.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				Map<String, String> seen = new HashMap<String, String>();
				seen.put("method", exchange.getRequestMethod());
				seen.put("uri", exchange.getRequestURI().toString());
				seen.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
				// The body is read as UTF-8 text so that cases can compare the exact JSON or form
				// string.
				seen.put("body", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
				reply = new ObjectMapper().writeValueAsString(seen);
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsPathParamsQueryAndTrackingHeaders() throws Exception {
		TrackingInfo info = new TrackingInfo();
		info.setCallId("call-1");
		info.setTrackingNo("track-2");
		info.setCustomID03("custom-3");
		// Path params go by index, not by the order they were added: index 1 and then index 0
		// still give /base/a/b. The space in "x y" arrives encoded as +.
		Request request = new Request(info)
				.setUrl(base + "/base")
				.addPathParam(1, "b")
				.addPathParam(0, "a")
				.addParam("q", "x y")
				.addHeader("X-Test", "yes");

		Map<?, ?> seen = HttpCommunication.perform(request, Map.class);

		assertEquals("GET", seen.get("method"));
		assertEquals("/base/a/b?q=x+y", seen.get("uri"));
		assertEquals("yes", lastHeaders.getFirst("X-Test"));
		// Accept is sent although this case never added it, so Request must supply it.
		assertEquals("application/json", lastHeaders.getFirst("Accept"));
		assertEquals("call-1", lastHeaders.getFirst("X-RshkMichi-CallerId"));
		assertEquals("track-2", lastHeaders.getFirst("X-RshkMichi-TrackingNo"));
		assertEquals("custom-3", lastHeaders.getFirst("X-RshkMichi-CustomID03"));
	}

	@Test
	public void postSendsBodyAsJsonAndParamsAsForm() throws Exception {
		// addRequestBody sends only the value as JSON; the name "item" never appears in the body.
		Request json = new Request(null).setUrl(base + "/items").setMethod(Request.Method.POST)
				.addRequestBody("item", Collections.singletonMap("name", "ana"));
		Map<?, ?> seen = HttpCommunication.perform(json, Map.class);
		assertEquals("POST", seen.get("method"));
		assertEquals("{\"name\":\"ana\"}", seen.get("body"));
		assertTrue(((String) seen.get("contentType")).startsWith("application/json"));

		// With params and no body, a POST sends the params as a form body instead of a query
		// string.
		Request form = new Request(null).setUrl(base + "/items").setMethod(Request.Method.POST)
				.addParam("name", "ana maria");
		seen = HttpCommunication.perform(form, Map.class);
		assertEquals("name=ana+maria", seen.get("body"));
		assertTrue(((String) seen.get("contentType")).startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void putSendsQueryAndJsonBody() throws Exception {
		// Unlike the form POST, a PUT puts its params in the query string and still sends its body
		// as JSON.
		Request request = new Request(null).setUrl(base + "/items").setMethod(Request.Method.PUT)
				.addPathParam(0, "7")
				.addParam("force", "true")
				.addRequestBody("item", Collections.singletonMap("name", "ana"));

		Map<?, ?> seen = HttpCommunication.perform(request, Map.class);

		assertEquals("PUT", seen.get("method"));
		assertEquals("/items/7?force=true", seen.get("uri"));
		assertEquals("{\"name\":\"ana\"}", seen.get("body"));
	}

	@Test
	public void deleteSendsQueryAndJsonBody() throws Exception {
		// A DELETE carries a body too; the list arrives as the JSON text [7].
		Request request = new Request(null).setUrl(base + "/items").setMethod(Request.Method.DELETE)
				.addParam("id", "7")
				.addRequestBody("ids", Collections.singletonList(7));

		Map<?, ?> seen = HttpCommunication.perform(request, Map.class);

		assertEquals("DELETE", seen.get("method"));
		assertEquals("/items?id=7", seen.get("uri"));
		assertEquals("[7]", seen.get("body"));
	}

	@Test
	public void errorStatusCarriesDecodedBody() {
		Request request = new Request(null).setUrl(base + "/error");

		// Without an error type, the body decodes to exactly the ErrorBody class, not a subclass.
		APIClientException plain = assertThrows(APIClientException.class,
				() -> HttpCommunication.perform(request, Map.class));
		assertSame(ErrorBody.class, plain.getErrorBody().getClass());
		assertEquals("E400", plain.getErrorBody().getCode());
		assertEquals("bad input", plain.getErrorBody().getMessage());

		// The same request, reused as a POST, shows that error decoding does not depend on the
		// method; the three-argument perform decodes into the subclass it is given.
		request.setMethod(Request.Method.POST);
		APIClientException own = assertThrows(APIClientException.class,
				() -> HttpCommunication.perform(request, Map.class, DetailedError.class));
		assertEquals("name is empty", ((DetailedError) own.getErrorBody()).getDetail());
	}

	@Test
	public void replyWithoutBodyThrows() {
		// Every method treats a 204 reply with no body as failure ic1001.
		for (Request.Method method : Request.Method.values()) {
			Request empty = new Request(null).setUrl(base + "/empty").setMethod(method);
			APIClientException e = assertThrows(APIClientException.class,
					() -> HttpCommunication.perform(empty, Map.class));
			assertEquals("ic1001", e.getCode());
		}
	}

	@Test
	public void failedConnectionAndTimeoutAreInternal() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port that was just freed and has no
		// listener, so the connect is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		Request refused = new Request(null).setUrl("http://127.0.0.1:" + closedPort + "/x");
		APIClientException e = assertThrows(APIClientException.class,
				() -> HttpCommunication.perform(refused, Map.class));
		assertEquals("ic1001", e.getCode());
		assertEquals(APIExceptionType.INTERNAL, e.getType());

		RequestConfig config = new RequestConfig();
		// Counted in seconds, per RequestConfig.
		config.setTimeout(1);
		Request slow = new Request(null).setUrl(base + "/slow");
		slow.setConfig(config);
		long start = System.currentTimeMillis();
		e = assertThrows(APIClientException.class, () -> HttpCommunication.perform(slow, Map.class));
		assertEquals("ic1001", e.getCode());
		assertEquals(APIExceptionType.INTERNAL, e.getType());
		// Elapsed time under 2500 ms shows that the 1-second timeout cut the server's 3000 ms
		// sleep short.
		assertTrue(System.currentTimeMillis() - start < 2500);
	}
}
