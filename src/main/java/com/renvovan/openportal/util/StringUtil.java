/*
 * Maps null to an empty string and returns any other value unchanged.
 */
package com.renvovan.openportal.util;

public class StringUtil {

	/** 空值转为空串 */
	public static String isSp(String str) {
		return str == null ? "" : str;
	}
}
