/*
 * Tests ZRequest and its HTTP plumbing against one local server whose handler picks a behaviour by
 * path: echoing the request, serving GBK text or raw bytes, setting a cookie, failing once,
 * answering 404 twice, answering slowly or redirecting. Settings on the shared
 * Configuration.config change client behaviour while running, so tests that turn one on restore it
 * in finally. The calls counter is shared by the flaky and missing paths, and each test using it
 * resets it first.
 */
package com.obrerix.zxub.utils2.http;

import static org.junit.Assert.*;

import com.obrerix.zxub.utils2.LocalServer;
import com.obrerix.zxub.utils2.http.client.HttpConnectionManagerFactory;
import com.obrerix.zxub.utils2.http.client.PoolingConnectionManager;
import com.obrerix.zxub.utils2.http.client.ZRoutePlanner;
import com.obrerix.zxub.utils2.http.config.Configuration;
import com.obrerix.zxub.utils2.http.dns.ZDnsResolver;
import com.obrerix.zxub.utils2.http.util.ZRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Requests, cookies, host resolution, retry and redirect, proxy, pools. */
public class ZRequestTest {
	private static final Charset GBK = Charset.forName("GBK");
	/**
	 * Holds every byte value from 0 to 255 once after serve fills it, so a saved copy must match
	 * byte for byte, including values that would not survive decoding as text.
	 */
	private static final byte[] BYTES = new byte[256];
	/**
	 * Counts requests to the flaky and missing paths, so tests can check how many attempts reached
	 * the server.
	 */
	private static final AtomicInteger calls = new AtomicInteger();
	private static HttpServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void serve() throws IOException {
		for (int i = 0; i < BYTES.length; i++) {
			BYTES[i] = (byte) i;
		}
		// Both retry timeout settings are lowered before any request, so the retry tests do not
		// wait long.
		Configuration.config.setProperty("request.retry.timeout", 10);
		Configuration.config.setProperty("request.retry.404.timeout", 10);
		server = LocalServer.start(0, ZRequestTest::handle);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		switch (path) {
		case "/echo":
			// Space-separated: method, decoded query, decoded body and Referer; the query reads
			// "null" when the URL has none and the body is empty for a GET.
			LocalServer.reply(ex, ex.getRequestMethod() + " " + URLDecoder.decode(ex.getRequestURI().getRawQuery() + " " + LocalServer.body(ex), "UTF-8") + " " + ex.getRequestHeaders().getFirst("Referer"));
			break;
		case "/gbk-header":
			LocalServer.reply(ex, 200, "text/html; charset=GBK", "<p>中文</p>".getBytes(GBK));
			break;
		case "/gbk-meta":
			// The Content-Type carries no charset, so automatic decoding has to fall back to the
			// meta tag.
			LocalServer.reply(ex, 200, "text/html", "<meta charset=\"gbk\"><p>中文</p>".getBytes(GBK));
			break;
		case "/bytes":
			LocalServer.reply(ex, 200, "application/octet-stream", BYTES);
			break;
		case "/set":
			ex.getResponseHeaders().add("Set-Cookie", "sid=v1; Path=/");
			LocalServer.reply(ex, "set");
			break;
		case "/flaky":
			if (calls.getAndIncrement() == 0) {
				// Throwing closes the connection without a response, the I/O failure the retry
				// test needs; only the first call after a reset fails.
				throw new IOException("drop the connection");
			}
			LocalServer.reply(ex, "recovered");
			break;
		case "/missing":
			// The first two calls get an empty 404 and the third gets "found", so success needs
			// two retries.
			if (calls.getAndIncrement() < 2) {
				LocalServer.reply(ex, 404, null, new byte[0]);
			} else {
				LocalServer.reply(ex, "found");
			}
			break;
		case "/slow":
			try {
				// 500 ms outlasts the 100 ms socket timeout of the timeout test.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			LocalServer.reply(ex, "late");
			break;
		case "/moved":
			// A relative Location, which the client resolves against the request URL.
			ex.getResponseHeaders().set("Location", "/target");
			LocalServer.reply(ex, 302, null, new byte[0]);
			break;
		default:
			// Default reply: path, Host header and Cookie header, so tests see which host the
			// client named and which cookies it sent.
			LocalServer.reply(ex, path + " " + ex.getRequestHeaders().getFirst("Host") + " " + cookie);
		}
	}

	private static String get(ZRequest request) throws IOException {
		return request.execute().returnContent().asString("AUTO");
	}

	@Test
	public void requestSendsParametersAsQueryOrFormAndDefaultReferer() throws Exception {
		String url = LocalServer.url(server, "/echo");
		// GET puts the form in the query and sends an empty body, hence the double space; the
		// default Referer is the URL's scheme and host without the port.
		assertEquals("GET q=中 文  http://127.0.0.1",
				get(ZRequest.Get(url).send("UTF-8", Collections.singletonMap("q", "中 文"))));
		// POST sends the form as the body, leaving the query empty.
		assertEquals("POST null q=中 文 http://127.0.0.1",
				get(ZRequest.Post(url).send("UTF-8", Collections.singletonMap("q", "中 文"))));
		// An explicit Referer replaces the default, and the raw bytes arrive as the body
		// unchanged.
		assertEquals("POST null raw http://x", get(ZRequest.Post(url).setReferer("http://x").send("raw".getBytes())));
	}

	@Test
	public void autoDecodingTakesHeaderThenMetaAndANamedCharsetWins() throws Exception {
		// The header's GBK decodes the first page; the second has no header charset, so its meta
		// tag's gbk is used; naming UTF-8 overrides both and garbles the GBK bytes.
		assertEquals("<p>中文</p>", get(ZRequest.Get(LocalServer.url(server, "/gbk-header"))));
		assertEquals("<meta charset=\"gbk\"><p>中文</p>", get(ZRequest.Get(LocalServer.url(server, "/gbk-meta"))));
		assertNotEquals("<p>中文</p>", ZRequest.Get(LocalServer.url(server, "/gbk-header")).execute()
				.returnContent().asString("UTF-8"));
	}

	@Test
	public void saveContentWritesTheExactBytes() throws Exception {
		File file = tmp.newFile();
		// saveContent writes the undecoded body, so the file must match BYTES exactly.
		ZRequest.Get(LocalServer.url(server, "/bytes")).execute().saveContent(file);
		assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
	}

	/**
	 * The server answers after 500 ms, past the 100 ms socket timeout, and zero retries lets the
	 * timeout reach the caller.
	 */
	@Test(expected = SocketTimeoutException.class)
	public void socketTimeoutEndsASlowAnswer() throws Exception {
		get(ZRequest.Get(LocalServer.url(server, "/slow")).socketTimeout(100).setRetryTimes(0));
	}

	@Test
	public void cookiesGoBackToTheSameIdentityOnly() throws Exception {
		get(ZRequest.Get(LocalServer.url(server, "/set")).enableCookie().setUserIdentity("a"));
		// Identity "a" gets back the cookie set on its earlier request to the same host.
		assertEquals("/get 127.0.0.1:" + server.getAddress().getPort() + " sid=v1", get(ZRequest.Get(LocalServer.url(server, "/get")).enableCookie().setUserIdentity("a")));
		// Identity "b" has its own cookie store, so no Cookie header is sent and the reply shows
		// null.
		assertEquals("/get 127.0.0.1:" + server.getAddress().getPort() + " null", get(ZRequest.Get(LocalServer.url(server, "/get")).enableCookie().setUserIdentity("b")));

		// With setCookieStore the cookie set by the response lands in the caller's store.
		BasicCookieStore own = new BasicCookieStore();
		get(ZRequest.Get(LocalServer.url(server, "/set")).enableCookie().setCookieStore(own));
		assertEquals("sid", own.getCookies().get(0).getName());
	}

	@Test
	public void dnsSettingSendsTheHostToTheListedAddresses() throws Exception {
		// Maps this test host to the loopback address, so the request reaches the local server
		// while the Host header keeps the name.
		Configuration.config.setProperty("dns.alpha.test", "127.0.0.1");
		assertEquals("/dns alpha.test:" + server.getAddress().getPort() + " null",
				get(ZRequest.Get("http://alpha.test:" + server.getAddress().getPort() + "/dns")));

		// Three addresses, split on both ',' and '|'. With true the resolver takes them in turn,
		// wrapping from the third back to the first; with false it returns the address at the
		// current position without moving on, here the second, twice.
		Configuration.config.setProperty("dns.beta.test", "127.0.0.1,127.0.0.2|127.0.0.3");
		ZDnsResolver resolver = new ZDnsResolver();
		for (String ip : new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.1" }) {
			assertEquals(ip, resolver.resolve("beta.test", true)[0].getHostAddress());
		}
		assertEquals("127.0.0.2", resolver.resolve("beta.test", false)[0].getHostAddress());
		assertEquals("127.0.0.2", resolver.resolve("beta.test", false)[0].getHostAddress());
	}

	@Test
	public void targetIpRoutesAPortlessHttpUrlAndItsHeadersAreDropped() throws Exception {
		HttpGet request = new HttpGet("http://gamma.test/");
		request.setHeader(ZRoutePlanner.TARGET_IP, "127.0.0.1");
		request.setHeader(ZRoutePlanner.DNS_POLLING, "true");
		HttpClientContext context = HttpClientContext.create();
		context.setRequestConfig(RequestConfig.DEFAULT);
		// The planner routes to the address in TARGET_IP and fills in port 80 for a portless http
		// host.
		HttpRoute route = new ZRoutePlanner(null).determineRoute(new HttpHost("gamma.test"), request, context);
		assertEquals("127.0.0.1", route.getTargetHost().getAddress().getHostAddress());
		assertEquals(80, route.getTargetHost().getPort());
		// Both routing headers are removed from the request, so they are not sent to the server.
		assertEquals(0, request.getAllHeaders().length);
	}

	@Test
	public void ioFailuresAreRetriedUpToTheGivenTimes() throws Exception {
		// With no retries the single dropped connection reaches the caller as an IOException.
		calls.set(0);
		try {
			get(ZRequest.Get(LocalServer.url(server, "/flaky")).setRetryTimes(0));
			fail("no retry expected");
		} catch (IOException expected) {
		}
		calls.set(0);
		// One retry gets past the single failure; calls is 2, the dropped attempt and the retried
		// one.
		assertEquals("recovered", get(ZRequest.Get(LocalServer.url(server, "/flaky")).setRetryTimes(1)));
		assertEquals(2, calls.get());
	}

	@Test
	public void notFoundIsRetriedForListedHostsAndRedirectsAreFollowed() throws Exception {
		calls.set(0);
		// The host is not listed for 404 retry, so the first 404 comes back as is, with its empty
		// body.
		assertEquals("", get(ZRequest.Get(LocalServer.url(server, "/missing"))));
		Configuration.config.setProperty("request.retry.404.host", "127.0.0.1");
		try {
			calls.set(0);
			// Listed now, the two 404s are retried and the third call answers, three calls in all.
			assertEquals("found", get(ZRequest.Get(LocalServer.url(server, "/missing"))));
			assertEquals(3, calls.get());
		} finally {
			// Cleared in finally so later tests see no listed host even if an assertion fails.
			Configuration.config.setProperty("request.retry.404.host", "");
		}
		// The POST gets a 302 and the client follows it to /target, whose default reply shows the
		// redirect arrived.
		assertEquals("/target 127.0.0.1:" + server.getAddress().getPort() + " null", get(ZRequest.Post(LocalServer.url(server, "/moved")).send("UTF-8", new BasicNameValuePair("a", "1"))));
	}

	@Test
	public void proxySettingAndViaProxyGoThroughTheProxy() throws Exception {
		// The local server acts as the proxy; the reply shows the path and the Host header of the
		// original URL, port included.
		assertEquals("/p delta.test:81 null", get(ZRequest.Get("http://delta.test:81/p")
				.viaProxy(new HttpHost("127.0.0.1", server.getAddress().getPort()))));
		Configuration.config.setProperty("request.proxy.enable", true);
		Configuration.config.setProperty("request.proxy.host", "127.0.0.1");
		Configuration.config.setProperty("request.proxy.port", server.getAddress().getPort());
		try {
			// The Host header omits the port because the URL uses the default one.
			assertEquals("/q delta.test null", get(ZRequest.Get("http://delta.test/q")));
		} finally {
			// Turned off in finally, so later requests go direct even if the assertion fails.
			Configuration.config.setProperty("request.proxy.enable", false);
		}
	}

	@Test
	public void poolsAreOnePerTagWithTheirLimitsAndCloseAtExit() throws Exception {
		// An empty and a null tag share one manager; the default limits are 100 in total and 10
		// per route.
		assertSame(HttpConnectionManagerFactory.get(""), HttpConnectionManagerFactory.get(null));
		assertEquals(100, HttpConnectionManagerFactory.get("").getMaxTotal());
		assertEquals(10, HttpConnectionManagerFactory.get("").getDefaultMaxPerRoute());

		// The limit is read when the manager is constructed: the manager built under 7 keeps 7
		// after the setting goes back to 100.
		Configuration.config.setProperty("request.pool.http.maxTotal", 7);
		PoolingConnectionManager manager = new PoolingConnectionManager();
		Configuration.config.setProperty("request.pool.http.maxTotal", 100);
		PoolingHttpClientConnectionManager pcm = manager.getConnectionManager();
		assertEquals(7, pcm.getMaxTotal());
		// doHook shuts the pool, after which a connection request throws IllegalStateException.
		manager.doHook();
		try {
			pcm.requestConnection(new HttpRoute(new HttpHost("127.0.0.1")), null);
			fail("closed pool handed out a connection");
		} catch (IllegalStateException expected) {
		}
	}
}
