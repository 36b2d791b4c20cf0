/*
 * Reads the platform's status_bar_height dimension in pixels and returns 0 when that resource is
 * not found.
 */
package com.renvovan.openportal.util;

import android.content.Context;

public class ImageUtil {

	/** 状态栏高度 */
	public static int statusBarHeights(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
