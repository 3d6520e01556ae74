package com.melsavik.synchronization;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in of the app's own server for tests: a JDK HttpServer on 127.0.0.1 answering the paths of
 * the Synchronization interface, with the app pointed at it through BaseURLManager.setCustomBaseURL.
 * Unset GET paths answer an empty list, other unset paths an empty object. Licence paths always refuse.
 */
public final class SyncFakeServer implements AutoCloseable {

	/** The path BaseURLManager.setCustomBaseURL puts before every call. */
	public static final String PREFIX = "/sync-cloud/rest/sync/web/v1";

	/** One request as the server received it (path without PREFIX). */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;
		public final String authorization;

		Request(String method, String path, String query, String body, String authorization) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.authorization = authorization;
		}
	}

	private final HttpServer server;
	private final Map<String, Object[]> answers = new HashMap<>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

	public SyncFakeServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		BaseURLManager.setCustomBaseURL("127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Points the app at a loopback port nobody listens on, so calls fail as without a network (the
	 * start-up licence check then leaves the login alone, as it does offline).
	 */
	public static void offline() throws IOException {
		int port;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		BaseURLManager.setCustomBaseURL("127.0.0.1:" + port);
	}

	/** Answers METHOD PATH (PATH without PREFIX) with the given status and JSON body. */
	public SyncFakeServer answer(String method, String path, int status, String body) {
		return answer(method, path, status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers METHOD PATH with the given status and raw body (a zip, say). */
	public SyncFakeServer answer(String method, String path, int status, byte[] body) {
		answers.put(method + " " + path, new Object[]{status, body});
		return this;
	}

	/** The requests received for METHOD PATH, in order. */
	public List<Request> requests(String method, String path) {
		List<Request> found = new ArrayList<>();
		synchronized (requests) {
			for (Request request : requests) {
				if (request.method.equals(method) && request.path.equals(path)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith(PREFIX)) {
			path = path.substring(PREFIX.length());
		}
		String method = exchange.getRequestMethod();
		requests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(),
				read(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("Authorization")));

		int status;
		byte[] bytes;
		Object[] answer = answers.get(method + " " + path);
		if (path.endsWith("/license")) {
			// A licence server stand-in always refuses.
			status = 403;
			bytes = "{\"code\":1,\"message\":\"licence refused\"}".getBytes(StandardCharsets.UTF_8);
		} else if (answer != null) {
			status = (Integer) answer[0];
			bytes = (byte[]) answer[1];
		} else {
			status = 200;
			bytes = (method.equals("GET") ? "[]" : "{}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * A /sync/start or /sync/counters answer: every entity count 0 but those given (e.g. "group", 1),
	 * and the given guids as the groups the account may see.
	 */
	public static String counters(String groupGuids, Object... counts) {
		String[] keys = {"colorRange", "columnValue", "columnConfig", "conditionalValue", "event", "file", "fileRelation",
				"group", "groupLesson", "holiday", "label", "markType", "markTypeValue", "note", "planning",
				"planningSection", "planningSectionActivity", "planningUnit", "rubric", "rubricColumn", "rubricMark",
				"rubricRow", "rubricValue", "seat", "seatingPlan", "student", "studentGroup", "tab", "valueRange",
				"columnValueExt", "skillGroup", "skill", "standardGroup", "standard", "standardSkill", "groupSkill",
				"groupStandard", "columnConfigSkill", "columnConfigStandard", "rubricRowSkill", "rubricRowStandard",
				"workGroup", "workGroupStudentGroup", "studentExternal", "groupExternal", "studentGroupExternal",
				"columnConfigExternal", "folder"};
		Map<String, Object> values = new HashMap<>();
		for (String key : keys) {
			values.put(key, 0);
		}
		for (int i = 0; i + 1 < counts.length; i += 2) {
			values.put((String) counts[i], counts[i + 1]);
		}
		StringBuilder json = new StringBuilder("{\"counters\":{");
		boolean first = true;
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			json.append(first ? "" : ",").append('"').append(entry.getKey()).append("\":").append(entry.getValue());
			first = false;
		}
		json.append("},\"data\":{\"groups\":[").append(groupGuids)
				.append("],\"markTypes\":[],\"rubrics\":[],\"files\":[],\"skillGroups\":[],\"standardGroups\":[]},")
				.append("\"counter_lastupdate\":\"10\",\"status\":1}");
		return json.toString();
	}

	@Override
	public void close() {
		server.stop(0);
		BaseURLManager.initBaseURL();
	}
}
