/*
 * Stand-in for the Umeng share SDK (a share and sign-on service, not rebuilt here).
 */
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
