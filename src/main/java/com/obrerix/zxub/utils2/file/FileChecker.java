/*
 * Computes a file's MD5 digest as lowercase hex by streaming its bytes through commons-codec.
 */
package com.obrerix.zxub.utils2.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

public class FileChecker {

	/**
	 * 返回指定文件的 md5值
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public static String getMd5(String filePath) throws FileNotFoundException,
			IOException {
		// try-with-resources closes the stream even when reading fails, and a missing file throws
		// FileNotFoundException.
		try (FileInputStream in = new FileInputStream(new File(filePath))) {
			return DigestUtils.md5Hex(in);
		}
	}

	public static void main(String[] args) throws FileNotFoundException,
			IOException {
		System.out.println(getMd5("e:/yzm.rar"));
	}
}
