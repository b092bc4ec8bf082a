/*
 * Builds one HTTP GET or POST through fluent setters and sends it with Apache HttpClient. Setters
 * only record state or change the wrapped request and its RequestConfig builder. execute() then
 * applies that state, takes a connection manager keyed by the SSL tag and borrows a cookie store
 * keyed by a user token string, unless the caller supplied a store. It returns a Response around
 * the final HttpResponse. A 404 from a host listed in configuration is sent again after timed
 * waits.
 */
package com.obrerix.zxub.utils2.http.util;

import com.obrerix.zxub.utils2.http.client.HttpClientBuilders;
import com.obrerix.zxub.utils2.http.client.HttpConnectionManagerFactory;
import com.obrerix.zxub.utils2.http.client.RequestRetryHandler;
import com.obrerix.zxub.utils2.http.client.UserToken;
import com.obrerix.zxub.utils2.http.client.ZRequestConfig;
import com.obrerix.zxub.utils2.http.client.ZRoutePlanner;
import com.obrerix.zxub.utils2.http.config.Configuration;
import com.obrerix.zxub.utils2.http.cookie.CookieStoreUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZRequest {
	private static final Logger logger = LoggerFactory.getLogger(ZRequest.class);

	/**
	 * Header methods write straight into this object, so headers stay in place for every later
	 * execute() on the same instance.
	 */
	private HttpRequestBase request = null;

	/**
	 * Timeout, proxy and cookie-spec calls only change this builder; it is turned into a
	 * RequestConfig at each execute().
	 */
	private RequestConfig.Builder configBuilder = null;

	/**
	 * When true, execute() sends no Referer header; otherwise it sends referer, or the request's
	 * scheme and host if referer is empty.
	 */
	private boolean disableReferer = false;
	private String referer = null;

	private String ip = null;
	private boolean dnsPolling = false;

	/**
	 * Selects the connection manager and is part of the user token, which keys the borrowed cookie
	 * store.
	 */
	private String sslTag = "";

	private String userIdentity = "";

	/**
	 * Passed unchanged to the retry handler as a context attribute under
	 * RequestRetryHandler.retryKey.
	 */
	private int retryTimes = -1;

	/**
	 * When null, execute() borrows a store from CookieStoreUtil and hands it back afterwards; a
	 * store set here is never handed to CookieStoreUtil.
	 */
	private CookieStore cookieStore = null;

	/**
	 * Instances come only from the Get and Post factories; each starts from
	 * ZRequestConfig.getDefault().
	 */
	private ZRequest(HttpRequestBase request) {
		this.request = request;
		this.configBuilder = ZRequestConfig.getDefault();
	}

	public static URI toURI(String loc) {
		URI uri = null;
		try {
			uri = new URIBuilder(loc).build();
		} catch (URISyntaxException e) { // 有特殊字符需要编码
			try {
				URL url = new URL(loc);
				URIBuilder uribuilder = new URIBuilder();
				uribuilder.setScheme(url.getProtocol()).setHost(url.getHost()).setPort(url.getPort()).setPath(url.getPath()).setCustomQuery(url.getQuery());
				uri = uribuilder.build();
			} catch (Exception e1) {
				throw new IllegalArgumentException(loc, e1);
			}
		}
		return uri;
	}

	public static ZRequest Get(URI uri) {
		return new ZRequest(new HttpGet(uri));
	}

	/**
	 * The String overloads accept unescaped characters through toURI; the URI overloads use the
	 * URI as given.
	 */
	public static ZRequest Get(String uri) {
		return new ZRequest(new HttpGet(toURI(uri)));
	}

	public static ZRequest Post(URI uri) {
		return new ZRequest(new HttpPost(uri));
	}

	public static ZRequest Post(String uri) {
		return new ZRequest(new HttpPost(toURI(uri)));
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest disableReferer() {
		this.disableReferer = true;
		return this;
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest setReferer(String referer) {
		this.referer = referer;
		return this;
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest setIp(String ip) {
		this.ip = ip;
		return this;
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest setDnsPolling(boolean dnsPolling) {
		this.dnsPolling = dnsPolling;
		return this;
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest setSslTag(String sslTag) {
		this.sslTag = sslTag;
		return this;
	}

	public Response execute() throws ClientProtocolException, IOException {

		// Built now, so timeouts, proxy and cookie spec set before this call are sent; later
		// changes only reach a later execute().
		request.setConfig(this.configBuilder.build());

		if (!this.disableReferer) {
			if (StringUtils.isEmpty(this.referer)) {
				URI uri = request.getURI();
				referer = uri.getScheme() + "://" + uri.getHost();
			}
			request.setHeader("Referer", referer);
		}

		// The target IP and DNS-polling flag reach ZRoutePlanner as request headers, not as client
		// settings.
		request.setHeader(ZRoutePlanner.TARGET_IP, ip);
		request.setHeader(ZRoutePlanner.DNS_POLLING, Boolean.toString(dnsPolling));

		// The token string combines URI, SSL tag and identity. It is the key for CookieStoreUtil
		// and also the context user token.
		UserToken token = new UserToken();
		token.setUri(request.getURI());
		token.setSslTag(this.sslTag);
		token.setIdentity(userIdentity);
		String userToken = token.toString();

		// A client is built from a new builder here and again for each 404 retry; its pool is
		// whatever HttpConnectionManagerFactory returns for sslTag.
		HttpClientBuilder builder = HttpClientBuilders.newInstance();
		PoolingHttpClientConnectionManager connectionManager = HttpConnectionManagerFactory.get(this.sslTag);
		builder.setConnectionManager(connectionManager);

		HttpClientContext localContext = HttpClientContext.create();
		localContext.setAttribute(RequestRetryHandler.retryKey, this.getRetryTimes());

		HttpResponse httpResponse = null;
		// A store set by the caller wins; otherwise the store is borrowed under userToken and
		// returned in the finally block.
		CookieStore cookieStore = (this.cookieStore != null) ? this.cookieStore : CookieStoreUtil.get(userToken);
		try {
			localContext.setCookieStore(cookieStore);
			localContext.setUserToken(userToken);

			httpResponse = builder.build().execute(request, localContext);
			StatusLine statusLine = httpResponse.getStatusLine();
			HttpEntity entity = httpResponse.getEntity();

			// Host match is exact and case-sensitive against request.retry.404.host. Each retry
			// first waits request.retry.404.timeout ms (default 3000). It stops at the first
			// non-404 or after request.retry.404.maxTimes retries (default 5). With the defaults,
			// a lasting 404 costs six requests and about 15 seconds, and the last 404 is returned.
			if (statusLine.getStatusCode() == 404) {
				String[] retryHosts = Configuration.config.getStringArray("request.retry.404.host");
				String currentHost = request.getURI().getHost();
				boolean needRetry = false;
				for (String host : retryHosts) {
					if (host.equals(currentHost)) {
						needRetry = true;
						break;
					}
				}

				if (needRetry) {
					int maxExecuteTimes = Configuration.config.getInt("request.retry.404.maxTimes", 5);
					for (int i = 0; i < maxExecuteTimes; i++) {
						logger.warn("404重试等待中, uri={}", request.getURI());
						try {
							Thread.sleep(Configuration.config.getLong("request.retry.404.timeout", 3000));
						} catch (InterruptedException e) {
							// Restores the interrupt flag and returns the current 404 instead of
							// sending again.
							Thread.currentThread().interrupt();
							break;
						}
						logger.warn("404重试进行中, uri={}", request.getURI());
						// Releases the previous response body, so its connection can go back to
						// the pool before the request is sent again.
						EntityUtils.consume(entity);
						httpResponse = builder.build().execute(request, localContext);
						statusLine = httpResponse.getStatusLine();
						entity = httpResponse.getEntity();
						if (statusLine.getStatusCode() != 404) {
							break;
						}
					}
				}
			}
		} finally {
			// Runs even when sending throws, so a borrowed store is always handed back; a
			// caller-supplied store is left alone.
			if (this.cookieStore == null) {
				CookieStoreUtil.returnCookie(userToken, cookieStore);
			}
		}

		// The entity is not read here; consuming it is left to Response.
		return new Response(httpResponse);
	}

	/**
	 * Delegates to HttpRequestBase.abort, which can cancel the request while execute() is running
	 * on another thread.
	 */
	public void abort() throws UnsupportedOperationException {
		request.abort();
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest addHeader(String name, String value) {
		request.addHeader(name, value);
		return this;
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest setHeader(String name, String value) {
		request.setHeader(name, value);
		return this;
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest removeHeaders(String name) {
		request.removeHeaders(name);
		return this;
	}

	/** 需要在其他http执行函数前调用 */
	public ZRequest setHeaders(Header... headers) {
		request.setHeaders(headers);
		return this;
	}

	public ZRequest setCacheControl(String cacheControl) {
		request.setHeader("Cache-Control", cacheControl);

		return this;
	}

	public ZRequest version(HttpVersion version) {
		request.setProtocolVersion(version);
		return this;
	}

	public ZRequest userAgent(String agent) {
		request.setHeader("User-Agent", agent);
		return this;
	}

	/**
	 * Milliseconds, as used by RequestConfig; it takes effect at the next execute().
	 */
	public ZRequest socketTimeout(int timeout) {
		configBuilder.setSocketTimeout(timeout);
		return this;
	}

	public ZRequest connectTimeout(int timeout) {
		configBuilder.setConnectTimeout(timeout);
		return this;
	}

	public ZRequest viaProxy(HttpHost proxy) {
		configBuilder.setProxy(proxy);
		return this;
	}

	public ZRequest enableCookie() {
		configBuilder.setCookieSpec(CookieSpecs.DEFAULT);
		return this;
	}

	/**
	 * A different identity yields a different user token, and therefore a different
	 * CookieStoreUtil key.
	 */
	public ZRequest setUserIdentity(String useridentity) {
		this.userIdentity = useridentity;
		return this;
	}

	public ZRequest setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
		return this;
	}

	public ZRequest send(HttpEntity entity) {

		if (request instanceof HttpEntityEnclosingRequest) {
			((HttpEntityEnclosingRequest) request).setEntity(entity);
		} else if (request instanceof HttpGet) {
			try {
				HttpGet httpGet = (HttpGet) request;
				URIBuilder uribuilder = new URIBuilder(httpGet.getURI());
				uribuilder.addParameters(URLEncodedUtils.parse(entity));
				httpGet.setURI(uribuilder.build());
			} catch (Exception ex) {
				throw new IllegalStateException("request uri parse error");
			}
		} else {
			throw new IllegalStateException(request.getMethod()
					+ " request cannot enclose an entity");
		}

		return this;
	}

	/**
	 * Form-encodes params. With a null charset the bytes use the platform default and the content
	 * type carries no charset.
	 */
	public ZRequest send(Charset charset, List<NameValuePair> params) {
		ContentType contentType = ContentType.create(URLEncodedUtils.CONTENT_TYPE, charset);
		String s = URLEncodedUtils.format(params, charset != null ? charset.name() : null);
		byte[] raw = charset != null ? s.getBytes(charset) : s.getBytes();
		return this.send(new ByteArrayEntity(raw, contentType));
	}

	public ZRequest send(String charset, Map<String, String> params) {
		// A null map gives an empty form. Parameter order follows HashMap iteration, and
		// Charset.forName throws on an unknown or null name.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		logger.debug("send: " + params);
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			paramList.add(new BasicNameValuePair(key, params.get(key)));
		}
		return send(Charset.forName(charset), paramList);
	}

	public ZRequest send(String charset, NameValuePair... params) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for (NameValuePair param : params) {
			paramList.add(param);
		}
		return send(Charset.forName(charset), paramList);
	}

	public ZRequest send(File file, ContentType contentType) {
		return this.send(new FileEntity(file, contentType));
	}

	public ZRequest send(byte[] b) {
		return this.send(new ByteArrayEntity(b));
	}

	public ZRequest send(byte[] b, ContentType contentType) {
		return this.send(new ByteArrayEntity(b, contentType));
	}

	/**
	 * -1 marks the stream length as unknown to InputStreamEntity.
	 */
	public ZRequest send(InputStream instream) {
		return this.send(new InputStreamEntity(instream, -1, null));
	}

	public ZRequest send(InputStream instream, ContentType contentType) {
		return this.send(new InputStreamEntity(instream, -1, contentType));
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public ZRequest setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
		return this;
	}

	@Override
	public String toString() {
		return request.getRequestLine().toString();
	}

	/**
	 * Prints the scheme that toURI parses, "http" for this URL.
	 */
	public static void main(String[] args) {
		System.out.println(toURI("http://www.baidu.com/1.html").getScheme());
	}

}
