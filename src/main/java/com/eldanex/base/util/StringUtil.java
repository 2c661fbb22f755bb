/*
 * Null-safe emptiness check: true for null or "", false for any other string, whitespace included.
 */
package com.eldanex.base.util;

/**
 * 字符串工具类。
 */
public class StringUtil {

	/**
	 * @return 为null或""时返回true
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
