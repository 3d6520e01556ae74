package com.melsavik.testing;

import com.melsavik.synchronization.BaseURLManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on 127.0.0.1 that the app reaches through its own BaseURLManager.setCustomBaseURL.
 * Licence, device and subscription requests are always refused (403, or 503 after
 * refuseLicenceAsUnavailable()); other paths answer what the test set with answer(), or 404.
 * Every request is recorded.
 */
public final class AccountServerStandIn implements AutoCloseable {

	/** Paths whose answers grant or confirm a licence: always refused. */
	private static final String[] LICENCE_PATHS = {
			"/users/me/license", "/premium/license", "/users/me/devices", "/users/me/trial",
			"/users/me/subscriptions", "/users/me/restore"};

	/** One request as received: method, path (after the app's base path), query, Authorization header and body. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String authorization;
		public final String body;

		Request(String method, String path, String query, String authorization, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.authorization = authorization;
			this.body = body;
		}
	}

	private static final String BASE_PATH = "/sync-cloud/rest/sync/web/v1";

	private final HttpServer server;
	private volatile int licenceRefusal = 403;
	private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
	public final List<Request> requests = new CopyOnWriteArrayList<>();

	public AccountServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		BaseURLManager.setCustomBaseURL("127.0.0.1:" + server.getAddress().getPort());
	}

	/** Points the app at a closed local port: every request fails as a network error. */
	public static void unreachable() {
		BaseURLManager.setCustomBaseURL("127.0.0.1:9");
	}

	/** Licence requests are refused as "service unavailable" (503) instead of 403 from now on. */
	public AccountServerStandIn refuseLicenceAsUnavailable() {
		licenceRefusal = 503;
		return this;
	}

	/** Answers METHOD path with the given status and JSON body. */
	public AccountServerStandIn answer(String method, String path, int status, String json) {
		answers.put(method + " " + path, new Object[]{status, json});
		return this;
	}

	/** The first recorded request to the path, or null. */
	public Request first(String path) {
		for (Request request : requests) {
			if (request.path.equals(path)) {
				return request;
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith(BASE_PATH)) {
			path = path.substring(BASE_PATH.length());
		}
		requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
				exchange.getRequestHeaders().getFirst("Authorization"), read(exchange.getRequestBody())));
		int status = 404;
		String json = "{\"code\":-1,\"message\":\"not found\"}";
		boolean licence = false;
		for (String licencePath : LICENCE_PATHS) {
			licence |= path.startsWith(licencePath);
		}
		if (licence) {
			status = licenceRefusal;
			json = "{\"code\":-1,\"message\":\"refused\"}";
		} else if (answers.containsKey(exchange.getRequestMethod() + " " + path)) {
			Object[] answer = answers.get(exchange.getRequestMethod() + " " + path);
			status = (Integer) answer[0];
			json = (String) answer[1];
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	@Override
	public void close() {
		server.stop(0);
		unreachable();
	}
}
