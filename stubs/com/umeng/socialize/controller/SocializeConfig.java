/*
 * Stand-in for the Umeng share SDK (a share and sign-on service, not rebuilt here):
 * the platforms a share goes to and the registered sign-on handlers.
 */
package com.umeng.socialize.controller;

import android.util.SparseArray;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private static final SparseArray<UMSsoHandler> sSsoHandlers = new SparseArray<UMSsoHandler>();

	private SHARE_MEDIA[] mPlatforms = new SHARE_MEDIA[0];

	public static void addSsoHandler(UMSsoHandler handler) {
		sSsoHandlers.put(handler.getRequestCode(), handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return sSsoHandlers.get(requestCode);
	}

	public void setPlatforms(SHARE_MEDIA... platforms) {
		mPlatforms = platforms;
	}

	public SHARE_MEDIA[] getPlatforms() {
		return mPlatforms;
	}
}
