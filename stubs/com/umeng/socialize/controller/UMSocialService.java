/*
 * Stand-in for the Umeng share SDK (a share and sign-on service, not rebuilt here):
 * openShare hands the content that was set to Android's share sheet.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

public class UMSocialService {

	private final SocializeConfig mConfig = new SocializeConfig();
	private String mTitle;
	private String mContent;
	private String mTargetUrl;
	private String mImageUrl;

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setShareContent(String title, String content, String targetUrl,
			String imageUrl) {
		mTitle = title;
		mContent = content;
		mTargetUrl = targetUrl;
		mImageUrl = imageUrl;
	}

	/** the share sheet, when any platform is set */
	public void openShare(Activity activity, boolean forceLogin) {
		if (mConfig.getPlatforms().length == 0) {
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, mContent + "\n" + mTargetUrl + "\n"
				+ mImageUrl);
		activity.startActivity(Intent.createChooser(send, mTitle));
	}
}
