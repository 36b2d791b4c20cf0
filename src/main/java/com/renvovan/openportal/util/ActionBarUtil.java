/*
 * Makes the status bar translucent on API 19 (KitKat) and later; on older versions the call does
 * nothing.
 */
package com.renvovan.openportal.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class ActionBarUtil {

	/** 透明状态栏 */
	public static void setTranslucentStatus(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
