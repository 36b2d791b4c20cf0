/*
 * Shows a full-screen popup, centred over the given parent, asking the user to turn Bluetooth on.
 * Its open button sends the standard enable-Bluetooth request intent and closes the popup, while
 * the close button only dismisses it. The popup is returned so the caller can dismiss it.
 */
package com.renvovan.openportal.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renvovan.openportal.activity.R;

public class ShowPopwindowUtil {

	/** 蓝牙未打开的提示 */
	public static PopupWindow showHintWindow(final Activity activity,
			View parentView) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.bluetooth_hint, null);
		final PopupWindow pw = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable, even a transparent one, lets outside touches and the back key
		// dismiss the popup on older platforms.
		pw.setBackgroundDrawable(new ColorDrawable(0));
		view.findViewById(R.id.hint_open).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.startActivity(new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE));
						pw.dismiss();
					}
				});
		view.findViewById(R.id.hint_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pw.dismiss();
					}
				});
		pw.showAtLocation(parentView, Gravity.CENTER, 0, 0);
		return pw;
	}
}
