package com.melsavik.synchronization;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.melsavik.testing.TestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
 * A stand-in of the S3 buckets for tests: a JDK HttpServer on 127.0.0.1 that AWSUtil's client is
 * pointed at (path-style), so no request leaves the machine. Without credentials S3 refuses, so every
 * request not set with answer() gets 403 AccessDenied.
 */
public final class SyncFakeS3 implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, Object[]> answers = new HashMap<>();
	/** "METHOD /bucket/key" of each request received. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public SyncFakeS3() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		AmazonS3Client client = AWSUtil.getS3Client(TestSupport.app());
		client.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
		client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
	}

	/** Answers METHOD /bucket/key with the status and XML body. */
	public SyncFakeS3 answer(String method, String path, int status, String body) {
		answers.put(method + " " + path, new Object[]{status, body});
		return this;
	}

	public static String error(String code) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
				+ "</Message><RequestId>r1</RequestId><HostId>h1</HostId></Error>";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		requests.add(key);
		exchange.getRequestBody().readAllBytes();
		Object[] answer = answers.get(key);
		int status = answer != null ? (Integer) answer[0] : 403;
		byte[] body = (answer != null ? (String) answer[1] : error("AccessDenied")).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The client keeps pointing at this (then closed) loopback port, never at the real buckets. */
	@Override
	public void close() {
		server.stop(0);
	}
}
