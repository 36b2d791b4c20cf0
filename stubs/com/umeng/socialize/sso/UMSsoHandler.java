/*
 * Stand-in for the Umeng share SDK (a share and sign-on service, not rebuilt here):
 * a platform's sign-on handler, registered under its request code. There is no
 * sign-on service here, so its callback does nothing more.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.controller.SocializeConfig;

public class UMSsoHandler {

	private final int mRequestCode;

	public UMSsoHandler(int requestCode) {
		mRequestCode = requestCode;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public void addToSocialSDK() {
		SocializeConfig.addSsoHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
