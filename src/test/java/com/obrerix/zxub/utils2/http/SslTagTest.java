/*
 * Tests HTTPS with the client certificate configured under SSL tag "t1", both through
 * ZRequest.setSslTag and through a SmartHttp proxy whose method takes an @SslTag argument. keytool
 * makes a self-signed RSA key pair in a PKCS12 store; one store serves as the client's
 * certificate, its trust store and the server's own key and trust, so each side accepts the other.
 * The server requires a client certificate and replies with the path, the negotiated protocol and
 * how many certificates the client presented.
 */
package com.obrerix.zxub.utils2.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obrerix.zxub.utils2.LocalServer;
import com.obrerix.zxub.utils2.http.config.Configuration;
import com.obrerix.zxub.utils2.http.util.ZRequest;
import com.obrerix.zxub.utils2.web.smart.SmartHttp;
import com.obrerix.zxub.utils2.web.smart.annotation.RequestConfig;
import com.obrerix.zxub.utils2.web.smart.annotation.ResponseData;
import com.obrerix.zxub.utils2.web.smart.annotation.SslTag;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Client-certificate HTTPS, and the SslTag argument of SmartHttp: a server that asks for the client's
 * certificate.
 */
public class SslTagTest {
	private static final String URL = "https://127.0.0.1:18932/";
	/**
	 * Password of every keystore made here, matching what keytool is given and what tag t1 is
	 * configured with.
	 */
	private static final char[] PASSWORD = "secret".toCharArray();
	private static File client;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	public static class Site {
		@RequestConfig(url = URL + "smart")
		public String fetch(@SslTag String tag, @ResponseData String body) {
			return body;
		}
	}

	private static File keystore(String alias) throws Exception {
		File keystore = new File(tmp.getRoot(), alias + ".p12");
		// The certificate names the loopback address only, so it passes the hostname check for
		// that address but not for localhost.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", alias, "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype",
				"PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return keystore;
	}

	private static KeyStore load(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	/** Serves with the key of the one keystore, asking for a client certificate that the other holds. */
	private static HttpsServer serve(File keys, File trusted, int port) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keys), PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the given store means the server accepts only client certificates that store
		// holds.
		tmf.init(load(trusted));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				// With client authentication required, a handshake without a certificate fails, so
				// any reply shows the tag sent one.
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", ex -> {
			SSLSession session = ((com.sun.net.httpserver.HttpsExchange) ex).getSSLSession();
			// For example, the plain request over TLS 1.3 with one self-signed certificate gives
			// "/plain TLSv1.3 1".
			LocalServer.reply(ex, ex.getRequestURI().getPath() + " " + session.getProtocol() + " "
					+ session.getPeerCertificates().length);
		});
		server.start();
		return server;
	}

	@BeforeClass
	public static void configure() throws Exception {
		client = keystore("client");
		// Tag t1 names the keystore and password to present; the refusal test relies on trust
		// being true to check the server's certificate against that same store.
		Configuration.config.setProperty("ssl.t1.cert.file", client.getPath());
		Configuration.config.setProperty("ssl.t1.cert.password", "secret");
		Configuration.config.setProperty("ssl.t1.cert.trust", true);
	}

	@Test
	public void sslTagPresentsTheConfiguredClientCertificate() throws Exception {
		HttpsServer server = serve(client, client, 18932);
		try {
			// The expected TLSv1.3 assumes the JVM negotiates that version; the count 1 is the
			// single self-signed client certificate.
			assertEquals("/plain TLSv1.3 1", ZRequest.Get(URL + "plain").setSslTag("t1").execute().returnContent()
					.asString("AUTO"));
			assertEquals("/smart TLSv1.3 1", SmartHttp.proxy(Site.class).fetch("t1", null));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusesAServerThatNamesAnotherHostOrThatTheKeystoreDoesNotHold() throws Exception {
		// Port 0 here, since these servers are reached by URLs built at run time.
		HttpsServer own = serve(client, client, 0);
		HttpsServer stranger = serve(keystore("stranger"), client, 0);
		try {
			// The certificate names the loopback address, so reaching the same server as localhost
			// fails the hostname check.
			assertThrows(SSLPeerUnverifiedException.class, () -> ZRequest
					.Get("https://localhost:" + own.getAddress().getPort() + "/").setSslTag("t1").execute());
			// A freshly generated stranger key is not in the client store, so the server's
			// certificate is rejected during the handshake.
			assertThrows(SSLHandshakeException.class, () -> ZRequest
					.Get("https://127.0.0.1:" + stranger.getAddress().getPort() + "/").setSslTag("t1").execute());
		} finally {
			own.stop(0);
			stranger.stop(0);
		}
	}
}
