/*
 * Tests FileChecker's MD5 of a file, and LineContentReader, which decodes a file in the named
 * charset and hands each line, in order, through an Analyzer to a consumer.
 */
package com.obrerix.zxub.utils2.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File MD5 and line reading. */
public class FileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void md5OfAKnownContent() throws Exception {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), "hello");
		// The expected value is the MD5 of the five bytes of "hello", as lowercase hex.
		assertEquals("5d41402abc4b2a76b9719d911017c592", FileChecker.getMd5(file.getPath()));
	}

	@Test
	public void linesGoThroughTheAnalyzerToTheTaskInOrder() throws Exception {
		File file = tmp.newFile();
		// The first line is Chinese and written as GBK, so it only comes back intact if the reader
		// decodes with the named charset.
		Files.write(file.toPath(), "第一行\nsecond\n".getBytes(Charset.forName("GBK")));
		List<String> lines = new ArrayList<String>();
		new LineContentReader().read(file, "GBK", new Analyzer<String>() {
			@Override
			public String analysis(String content) {
				return "[" + content + "]";
			}
		}, lines::add);
		// Each line arrives bracketed by the analyzer, without its newline, in file order.
		assertEquals(Arrays.asList("[第一行]", "[second]"), lines);
	}
}
