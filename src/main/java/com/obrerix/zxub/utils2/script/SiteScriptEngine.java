/*
 * Keeps one JavaScript engine per site key, taken from the shared ScriptEngineManager in
 * SiteScriptEngineManager. The engine is preloaded with a minimal document object whose write and
 * writeln append to a global string, so browser-style scripts can emit markup that callers read
 * back. Scripts are fetched by URL through ZRequest and evaluated once per URL, or evaluated from
 * raw text; their functions are then called by name. Loading holds the instance lock; reads and
 * calls do not.
 */
package com.obrerix.zxub.utils2.script;

import com.obrerix.zxub.utils2.bean.BeanLoader;
import com.obrerix.zxub.utils2.http.util.ZRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

public class SiteScriptEngine {
	private static final Logger logger = Logger.getLogger(SiteScriptEngine.class);

	/**
	 * URLs already evaluated. A URL is added only after its script evaluates, so a failed fetch or
	 * script error can be loaded again.
	 */
	private List<String> scriptUrls = new ArrayList<String>();

	private String siteKey = null;

	private ScriptEngine engine = null;

	protected SiteScriptEngine(String siteKey) throws ScriptException {
		this.siteKey = siteKey;

		// getEngineByExtension returns null when no "js" engine is registered, and the first eval
		// below then throws NullPointerException.
		engine = BeanLoader.self().singleton(SiteScriptEngineManager.class).getScriptEngineManager().getEngineByExtension("js");

		engine.eval("var _documentWriteContent='';");
		engine.eval("var document={};");
		engine.eval("document.write=function(_str){_documentWriteContent+=_str;}");
		engine.eval("document.writeln=document.write;");
	}

	public String getSiteKey() {
		return siteKey;
	}

	public void load(String uri, String encode) throws ClientProtocolException, IOException, ScriptException, URISyntaxException {
		load(uri, encode, null);
	}

	/**
	 * Checking and adding happen under the same lock, so concurrent loads of one URL fetch and
	 * evaluate it once. A null sslTag sends the request without an SSL tag.
	 */
	public void load(String uri, String encode, String sslTag) throws ClientProtocolException, IOException, ScriptException, URISyntaxException {
		synchronized (this) {
			if (scriptUrls.contains(uri)) {
				logger.debug("js文件已经获取，站点=" + siteKey + "，uri=" + uri);
				return;
			}
			if (sslTag == null) {
				engine.eval(ZRequest.Get(uri).execute().returnContent().asString(encode));
			} else {
				engine.eval(ZRequest.Get(uri).setSslTag(sslTag).execute().returnContent().asString(encode));
			}

			scriptUrls.add(uri);

			logger.debug("js文件获取完成，站点=" + siteKey + "，uri=" + uri);
		}
	}

	/**
	 * Unlike loading by URL, the same content is evaluated again on every call.
	 */
	public void load(String content) throws ScriptException {
		synchronized (this) {
			engine.eval(content);
			logger.debug("js内容已经加载，内容为:\n" + content);
		}
	}

	public ScriptEngine getScriptEngine() throws ScriptException {
		return engine;
	}

	public Object getVariable(String variableName) {
		return engine.get(variableName);
	}

	public String getDocumentWriteContent() {
		// String.valueOf turns a missing variable into "null".
		return String.valueOf(getVariable("_documentWriteContent"));
	}

	public void clearDocumentWriteContent() throws ScriptException {
		engine.eval("_documentWriteContent='';");
	}

	public Object execute(String methodName, Object... params) throws ScriptException, NoSuchMethodException {
		// The cast requires an engine that implements Invocable; invokeFunction throws
		// NoSuchMethodException for an unknown name.
		Invocable inv = (Invocable) engine;
		return inv.invokeFunction(methodName, params);
	}
}
