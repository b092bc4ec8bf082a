/*
 * Reads a text file one line at a time, converts each line with an Analyzer and hands the result
 * to a Task, so large files need not be held in memory.
 */
package com.obrerix.zxub.utils2.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一行一行读取文件
 */
public class LineContentReader {

	private static Logger logger = LoggerFactory
			.getLogger(LineContentReader.class);

	/**
	 * 一行一行提取出文件内容
	 * 
	 * @param file
	 *            要提取内容的文件
	 * @param encoding
	 *            文件编码
	 * @param analyzer
	 *            转换器，将提取到的行文本内容，转换成一个对象(可以是一个OAMessage，也可以是一个User，这都是由分析器的编写者来根据需要定)
	 * @param task
	 *            每当得到一个对象，怎么处理？(入库，还是打印，还是把数据累积，都由这个task的实现者来定)
	 */
	public void read(File file, String encoding, Analyzer<String> analyzer,
			Task<String> task) {
		LineIterator it = null;
		try {
			it = FileUtils.lineIterator(file, encoding);

			// 扫描每一行，转换后交给task处理
			while (it.hasNext()) {
				String content = it.nextLine();
				// Exceptions thrown by the analyzer or the task are not caught here and end the
				// loop, though the finally block still closes the iterator.
				task.run(analyzer.analysis(content));
			}
		} catch (IOException e) {
			logger.error("读取文件{}并处理时发生错误", file.getName(), e);
		} finally {
			if (it != null) {
				LineIterator.closeQuietly(it);
			}
		}
	}
}
