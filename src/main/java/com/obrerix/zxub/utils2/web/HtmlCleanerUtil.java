/*
 * Runs HTML through HtmlCleaner with comments omitted and turns the result back into jsoup, so
 * jsoup code can work on the cleaned markup.
 */
package com.obrerix.zxub.utils2.web;

import java.io.IOException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HtmlCleanerUtil {
	private HtmlCleaner cleaner = null;
	private SimpleHtmlSerializer serializer = null;

	public HtmlCleanerUtil(){
		cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setOmitComments(true);// 清除注释
		serializer = new SimpleHtmlSerializer(cleaner.getProperties());
	}

	public HtmlCleaner getCleaner() {
		return cleaner;
	}

	public SimpleHtmlSerializer getSerializer() {
		return serializer;
	}

	/**
	 * Only the inner HTML is cleaned, so the element's own tag is dropped. The cleaned string is
	 * reparsed with the element's base URI, and the returned body belongs to a new document.
	 */
	public Element cleanElement(Element element) throws IOException{
		TagNode node = this.getCleaner().clean(element.html());
		Document doc = Jsoup.parse(this.getSerializer().getAsString(node), element.baseUri());
		return doc.body();
	}

	public void printNode(TagNode node) throws IOException{
		System.out.println(serializer.getAsString(node));
	}
}
