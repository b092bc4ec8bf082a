/*
 * Checks that the SiteScriptEngineManager from BeanLoader hands out one engine per site name. A
 * script URL is fetched once however often it is loaded. Its code, variables, functions and
 * document.write output stay within that site.
 */
package com.obrerix.zxub.utils2.script;

import static org.junit.Assert.*;

import com.obrerix.zxub.utils2.LocalServer;
import com.obrerix.zxub.utils2.bean.BeanLoader;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** One script engine per site. */
public class SiteScriptEngineTest {

	@Test
	public void scriptsLoadOnceAndRunInTheSiteEngine() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		// Port 0 lets the system pick a free port, and the counter records each fetch.
		HttpServer server = LocalServer.start(0, ex -> {
			fetches.incrementAndGet();
			LocalServer.reply(ex, "function add(a, b) { return a + b; } document.write('<b>' + add(1, 2) + '</b>');");
		});
		try {
			SiteScriptEngineManager manager = BeanLoader.self().singleton(SiteScriptEngineManager.class);
			SiteScriptEngine engine = manager.getSiteScriptEngine("site");
			assertSame(engine, BeanLoader.self().singleton(SiteScriptEngineManager.class).getSiteScriptEngine("site"));
			engine.load(LocalServer.url(server, "/a.js"), "UTF-8");
			// The second load of the same URL must not fetch again.
			engine.load(LocalServer.url(server, "/a.js"), "UTF-8");
			assertEquals(1, fetches.get());

			engine.load("var total = add(40, 2);");
			assertEquals(42, ((Number) engine.getVariable("total")).intValue());
			assertEquals(7, ((Number) engine.execute("add", 3, 4)).intValue());
			// Only the fetched script wrote, so the buffer holds its single write.
			assertEquals("<b>3</b>", engine.getDocumentWriteContent());
			engine.clearDocumentWriteContent();
			assertEquals("", engine.getDocumentWriteContent());
			assertNull(manager.getSiteScriptEngine("other").getVariable("total"));
		} finally {
			server.stop(0);
		}
	}
}
