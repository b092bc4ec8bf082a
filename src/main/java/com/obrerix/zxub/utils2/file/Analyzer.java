package com.obrerix.zxub.utils2.file;

/**
 * 一个转换器
 */
public abstract class Analyzer<T> {

	/**
	 * 将一个字符串转换为指定的数据类型
	 * 
	 * @param content
	 *            字符串
	 */
	public abstract T analysis(String content);

}
