package com.obrerix.zxub.utils2.file;

/**
 * 本工具会对 一行文本 转换为 一个对象，这个任务就是完成用 工具识别出来的对象可以怎么使用
 */
public interface Task<T> {

	/**
	 * 本工具会对 一行文本 转换为 一个对象，这个任务就是完成用 工具识别出来的对象可以怎么使用
	 * 
	 * @param entry
	 *            一行文本对象
	 */
	public void run(T entry);
}
