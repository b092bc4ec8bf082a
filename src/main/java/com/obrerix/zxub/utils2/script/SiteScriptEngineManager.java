/*
 * Owns one ScriptEngineManager and caches one SiteScriptEngine per site key. Each engine is
 * created on its key's first request under the instance lock, so every caller using the same key
 * shares one engine and its script state; entries are never removed.
 */
package com.obrerix.zxub.utils2.script;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class SiteScriptEngineManager {

	private ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

	private Map<String, SiteScriptEngine> cache = new HashMap<String, SiteScriptEngine>();

	public ScriptEngineManager getScriptEngineManager() {
		return scriptEngineManager;
	}

	public SiteScriptEngine getSiteScriptEngine(String siteKey) throws ScriptException {
		synchronized (this) {
			if (!cache.containsKey(siteKey)) {
				cache.put(siteKey, new SiteScriptEngine(siteKey));
			}
			return cache.get(siteKey);
		}
	}
}
