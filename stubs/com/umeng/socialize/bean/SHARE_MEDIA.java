/*
 * Stand-in for the Umeng share SDK (a share and sign-on service, not rebuilt here):
 * the platforms a share may go to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
