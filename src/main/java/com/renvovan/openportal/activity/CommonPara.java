/*
 * Mutable app-wide settings: a version flag stored as text, and the portal server base address,
 * taken from a system property when one is set.
 */
package com.renvovan.openportal.activity;

public class CommonPara {

	/* 是否郑州移动版本 */
	public static String IS_ZZYD = "false";

	/* 门户服务器地址，系统属性 openportal.api 可改 */
	public static String mApiBaseUrl = System.getProperty("openportal.api",
			"http://localhost:8080");
}
