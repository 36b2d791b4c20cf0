package com.renvovan.openportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** 监听软键盘的布局 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
