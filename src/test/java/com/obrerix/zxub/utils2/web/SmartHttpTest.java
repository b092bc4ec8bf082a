/*
 * Checks that a SmartHttp proxy of Site sends the request given by RequestConfig before an
 * annotated method runs. The reply is passed in as the ResponseData argument, either as a String,
 * a parsed Document or a file written out. Unannotated methods run unchanged. The local server
 * echoes the request method and body inside a title.
 */
package com.obrerix.zxub.utils2.web;

import static org.junit.Assert.assertEquals;

import com.obrerix.zxub.utils2.LocalServer;
import com.obrerix.zxub.utils2.web.smart.Method;
import com.obrerix.zxub.utils2.web.smart.SmartHttp;
import com.obrerix.zxub.utils2.web.smart.annotation.RequestConfig;
import com.obrerix.zxub.utils2.web.smart.annotation.RequestData;
import com.obrerix.zxub.utils2.web.smart.annotation.ResponseData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Methods marked with RequestConfig run the request before their body. */
public class SmartHttpTest {
	/**
	 * Fixed port, since the URLs in the annotations must be constants.
	 */
	private static final String URL = "http://127.0.0.1:18931/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Site {
		@RequestConfig(method = Method.POST, url = URL + "form")
		public String post(@RequestData Map<String, String> data, @ResponseData String body) {
			return "got " + body;
		}

		@RequestConfig(url = URL + "page")
		public String title(@ResponseData Document doc) {
			return doc.title();
		}

		@RequestConfig(url = URL + "page")
		public File save(@ResponseData File file) {
			return file;
		}

		public String plain(String text) {
			return "plain " + text;
		}
	}

	@Test
	public void annotatedMethodsSeeTheAnswerAndOthersRunUnchanged() throws Exception {
		HttpServer server = LocalServer.start(18931, ex -> LocalServer.reply(ex,
				"<title>" + ex.getRequestMethod() + " " + LocalServer.body(ex) + "</title>"));
		try {
			Site site = SmartHttp.proxy(Site.class);
			// The map is sent as the body user=bob, and the caller's body argument is replaced by
			// the reply.
			assertEquals("got <title>POST user=bob</title>",
					site.post(Collections.singletonMap("user", "bob"), "caller's"));
			// The null Document is replaced by the parsed page, whose title is the request method,
			// trimmed by jsoup.
			assertEquals("GET", site.title(null));
			assertEquals("<title>GET </title>", Files.readString(site.save(tmp.newFile()).toPath()));
			assertEquals("plain x", site.plain("x"));
		} finally {
			server.stop(0);
		}
	}
}
