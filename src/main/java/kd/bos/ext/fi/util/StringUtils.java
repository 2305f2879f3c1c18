/*
 * Holds static string checks; the private constructor blocks instances.
 */
package kd.bos.ext.fi.util;

/**
 * 字符串工具
 *
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * 非null且非空串
	 */
	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}
}
