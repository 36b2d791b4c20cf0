/*
 * Registers QQ and WeChat single-sign-on handlers with the Umeng social SDK, each with its own
 * request code, and sets the share content on a given controller.
 */
package com.renvovan.openportal.util;

import android.app.Activity;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

/** 友盟分享 */
public class UMengShareUtil {

	/* 各平台授权回调的请求码 */
	public static final int QQ_REQUEST_CODE = 7001;
	/**
	 * Each code identifies one platform's authorization result, so it must differ from the other
	 * code and from any request code the host activity already uses.
	 */
	public static final int WX_REQUEST_CODE = 7002;

	/** QQ、QQ空间 */
	public static void addQZoneQQPlatform(Activity activity) {
		new UMSsoHandler(QQ_REQUEST_CODE).addToSocialSDK();
	}

	/** 微信、微信朋友圈 */
	public static void addWXPlatform(Activity activity) {
		new UMSsoHandler(WX_REQUEST_CODE).addToSocialSDK();
	}

	/** 设置分享内容 */
	public static void initialUM(UMSocialService controller, Activity activity,
			String content, String targetUrl, String title, String image) {
		// The SDK call takes title, content, target URL, image, an order that differs from this
		// method's parameters.
		controller.setShareContent(title, content, targetUrl, image);
	}
}
