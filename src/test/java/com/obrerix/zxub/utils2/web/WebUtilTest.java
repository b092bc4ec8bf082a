/*
 * Checks WebUtil.getFormInputs and how HtmlCleanerUtil cleans and prints HTML.
 */
package com.obrerix.zxub.utils2.web;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;

/** Form inputs and HTML cleaning. */
public class WebUtilTest {

	@Test
	public void formInputsAreTheFormsHiddenAndTextInputs() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("token", "t1");
		expected.put("user", "bob");
		// Only named hidden and text inputs inside a form count, so the outer q, the unnamed input
		// and the password are left out.
		assertEquals(expected, WebUtil.getFormInputs("<input type=text name=q value=search>"
				+ "<form><input type=hidden name=token value=t1><input type=text name=user value=bob>"
				+ "<input type=text value=unnamed><input type=password name=pw value=x></form>"));
	}

	@Test
	public void cleanElementDropsCommentsAndClosesTags() throws Exception {
		Element div = Jsoup.parse("<div><!-- note --><p>a<b>b</div>").selectFirst("div");
		HtmlCleanerUtil util = new HtmlCleanerUtil();
		Element body = util.cleanElement(div);
		assertFalse(body.html().contains("note"));
		// Whitespace is stripped because the layout of the cleaner's output is not under test.
		assertEquals("<p>a<b>b</b></p>", body.html().replaceAll("\\s", ""));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out in UTF-8 because printNode writes there, and restores it even if
		// printing fails.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			util.printNode(util.getCleaner().clean("<p>x"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains("<p>x</p>"));
	}
}
