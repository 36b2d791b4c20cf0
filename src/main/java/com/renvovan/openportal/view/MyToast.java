/*
 * Builds a short toast centred on screen; the caller still has to call show on it.
 */
package com.renvovan.openportal.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class MyToast {

	/** 屏幕居中的提示 */
	public static Toast toast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
}
