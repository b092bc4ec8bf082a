package com.obrerix.zxub.utils2.http.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * The answer of ZRequest.execute(); the body comes back whatever the status.
 */
public class Response {
	private static final Pattern META_CHARSET = Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)",
			Pattern.CASE_INSENSITIVE);

	private HttpResponse response = null;

	public Response(HttpResponse response) {
		this.response = response;
	}

	/** Reads the whole body, releasing the connection. */
	public Content returnContent() throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return new Content(new byte[0], null);
		}
		ContentType contentType = ContentType.get(entity);
		return new Content(EntityUtils.toByteArray(entity), contentType != null ? contentType.getCharset() : null);
	}

	/** Writes the body to the file, releasing the connection. */
	public void saveContent(File file) throws IOException {
		FileUtils.writeByteArrayToFile(file, returnContent().raw);
	}

	public static class Content {
		private byte[] raw = null;
		private Charset charset = null;

		private Content(byte[] raw, Charset charset) {
			this.raw = raw;
			this.charset = charset;
		}

		/**
		 * Decodes the body with the named charset; "AUTO" takes the charset of the Content-Type,
		 * else the one that the HTML declares, else UTF-8.
		 */
		public String asString(String encode) {
			if (!"AUTO".equalsIgnoreCase(encode)) {
				return new String(raw, Charset.forName(encode));
			}
			Charset auto = charset;
			if (auto == null) {
				Matcher matcher = META_CHARSET.matcher(new String(raw, StandardCharsets.ISO_8859_1));
				auto = matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.UTF_8;
			}
			return new String(raw, auto);
		}
	}
}
