/*
 * Reads the hidden and text input fields of an HTML page into a name-to-value map; the String
 * overload parses the markup with Jsoup, then delegates to the Document overload.
 */
package com.obrerix.zxub.utils2.web;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebUtil {

	public static Map<String, String> getFormInputs(String html) {
		Document doc = Jsoup.parse(html);
		return getFormInputs(doc);
	}

	public static Map<String, String> getFormInputs(Document doc) {
		// Only inputs inside a form match, and fields from every form on the page go into one map;
		// password, checkbox and other input types are left out.
		Elements inputs = doc.select("form input[type=hidden],form input[type=text]");
		Map<String, String> parameters = new HashMap<String, String>();
		for (Element input : inputs) {
			// Inputs without a name are skipped. With duplicate names, the last input wins.
			if (!StringUtils.isEmpty(input.attr("name"))) {
				parameters.put(input.attr("name"), input.val());
			}
		}
		return parameters;
	}
}
