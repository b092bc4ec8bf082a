/*
 * Starts a JDK HttpServer on the loopback address with one handler for every path, and gives tests
 * helpers to build URLs to it, read request bodies as UTF-8 and send replies. Each reply closes
 * the exchange, so it must be the last thing a handler does with it.
 */
package com.obrerix.zxub.utils2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves HTTP on 127.0.0.1 for the tests. */
public class LocalServer {
	public static HttpServer start(int port, HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which url then reads back from the bound
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		// A length of -1 tells HttpServer that no body follows, which an empty body needs;
		// otherwise a fixed Content-Length is sent. For example, an empty 404 goes out as -1 and a
		// five-byte text as 5.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public static void reply(HttpExchange ex, String text) throws IOException {
		reply(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}
}
